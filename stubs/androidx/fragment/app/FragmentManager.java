// Stand-in for androidx.fragment's FragmentManager: its listeners and its state store, which keeps
// the state restored into it.
package androidx.fragment.app;

import android.os.Bundle;

import java.util.ArrayList;

public class FragmentManager {
    public final ArrayList<Object> listeners = new ArrayList<>();
    public final Store fragmentStore = new Store();

    /** Stand-in for the manager's state store. */
    public static final class Store {
        public Bundle restored;

        public void restoreSaveState(Bundle state) {
            restored = state;
        }
    }
}
