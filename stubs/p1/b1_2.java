// Stand-in for androidx.core's WindowInsetsCompat implementation: reads insets by type mask.
package p1;

import android.graphics.Insets;
import android.view.WindowInsets;

import h1.c_2;

public final class b1_2 {
    final WindowInsets insets;

    b1_2(WindowInsets insets) {
        this.insets = insets;
    }

    /** The insets of the types in the mask (framework WindowInsets.Type values). */
    public c_2 f(int typeMask) {
        Insets value = insets.getInsets(typeMask);
        return new c_2(value.left, value.top, value.right, value.bottom);
    }
}
