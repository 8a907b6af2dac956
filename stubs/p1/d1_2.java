// Stand-in for androidx.core's WindowInsetsCompat: wraps the framework insets; b is the consumed state.
package p1;

import android.view.WindowInsets;

public final class d1_2 {
    public static final d1_2 b = new d1_2(WindowInsets.CONSUMED);
    public final b1_2 a;

    public d1_2(WindowInsets insets) {
        a = new b1_2(insets);
    }
}
