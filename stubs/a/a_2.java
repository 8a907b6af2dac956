// Stand-in for androidx.activity's edge-to-edge helper: lays the window behind the system bars.
package a;

import android.app.Activity;
import android.graphics.Color;
import android.view.Window;

public final class a_2 {
    public static void j(Activity activity) {
        Window window = activity.getWindow();
        window.setDecorFitsSystemWindows(false);
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(Color.TRANSPARENT);
    }
}
