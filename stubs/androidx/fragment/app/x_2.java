// Stand-in for androidx.fragment's Fragment: its child manager (C0) and the saved child state (Q).
package androidx.fragment.app;

import android.os.Bundle;

public class x_2 {
    public final p0_2 C0 = new p0_2();
    public Bundle Q;
}
