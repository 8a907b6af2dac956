// Stand-in for androidx.core's ViewCompat.setOnApplyWindowInsetsListener.
package p1;

import android.view.View;

public final class y_2 {
    public static void l(View view, m_2 listener) {
        view.setOnApplyWindowInsetsListener((v, insets) -> listener.U(v, new d1_2(insets)).a.insets);
    }
}
