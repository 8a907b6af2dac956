// Stand-in for androidx.fragment's FragmentManager: its listeners (n) and its state store (R), which
// keeps the state restored into it.
package androidx.fragment.app;

import android.os.Bundle;

import java.util.ArrayList;

public class p0_2 {
    public final ArrayList<Object> n = new ArrayList<>();
    public final Store R = new Store();

    /** Stand-in for the manager's state store. */
    public static final class Store {
        public Bundle restored;

        public void k(Bundle state) {
            restored = state;
        }
    }
}
