// Stand-in for androidx.fragment's FragmentManagerViewModel: a ViewModel with its state-saving flag.
package androidx.fragment.app;

import androidx.lifecycle.ViewModel;

public final class r0_2 extends ViewModel {
    public final boolean a;

    public r0_2(boolean stateAutomaticallySaved) {
        this.a = stateAutomaticallySaved;
    }
}
