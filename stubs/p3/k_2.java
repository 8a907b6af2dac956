// Stand-in for material's ShapeAppearanceModel builder: a() builds the shape; nothing here draws it.
package p3;

import android.content.Context;

public final class k_2 {
    public static k_2 a(Context context, int shapeAppearanceResId, int overlayResId, a_2 defaultCornerSize) {
        return new k_2();
    }

    public k_2 a() {
        return this;
    }
}
