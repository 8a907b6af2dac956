// Stand-in for the library's thread check and trace section names.
package common;

import android.os.Looper;

public final class Support {
    public static void checkThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Not in application's main thread");
        }
    }

    public static String sectionName(String name) {
        return name;
    }
}
