// Stand-in for material's R.styleable.MaterialCalendarItem: the four insets as the framework names
// them (indices 0-3, in material's order); vector-path attributes of the framework hold the six
// places of material's own item attributes (fill, shapes, stroke, text color), which it lacks.
package v2;

public final class a_2 {
    public static final int[] m = {
        android.R.attr.insetLeft,
        android.R.attr.insetRight,
        android.R.attr.insetTop,
        android.R.attr.insetBottom,
        android.R.attr.fillColor,
        android.R.attr.pathData,
        android.R.attr.strokeColor,
        android.R.attr.strokeWidth,
        android.R.attr.trimPathStart,
        android.R.attr.trimPathEnd,
    };
}
