// Stand-in for androidx.core's OnApplyWindowInsetsListener.
package p1;

import android.view.View;

public interface m_2 {
    d1_2 U(View view, d1_2 windowInsets);
}
