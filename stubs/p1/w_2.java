// Stand-in for androidx.core's ViewCompat.requestApplyInsets.
package p1;

import android.view.View;

public final class w_2 {
    public static void c(View view) {
        view.requestApplyInsets();
    }
}
