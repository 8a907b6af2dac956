// Stand-in for androidx.core's TypefaceCompat: builds the typeface through the framework.
package typefaces;

import android.content.Context;
import android.graphics.Typeface;

public final class TypefaceSupport {
    public static final TypefaceSupport factory = new TypefaceSupport();

    public Typeface createFromFontInfo(Context context, FontInfo[] fonts, int style) {
        return Typeface.create(Typeface.createFromFile(fonts[0].source), style);
    }
}
