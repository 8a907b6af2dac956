// Stand-in for androidx.loader's LoaderViewModel: a ViewModel.
package c2;

import androidx.lifecycle.ViewModel;

public final class a_2 extends ViewModel {
}
