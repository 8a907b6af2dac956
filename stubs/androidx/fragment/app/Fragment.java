// Stand-in for androidx.fragment's Fragment: its child manager and the saved child state.
package androidx.fragment.app;

import android.os.Bundle;

public class Fragment {
    public final FragmentManager childFragmentManager = new FragmentManager();
    public Bundle savedFragmentState;
}
