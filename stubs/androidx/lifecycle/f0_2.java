// Stand-in for androidx.lifecycle's ProcessLifecycleOwner: started (N) and resumed (O) counts, the
// pause (P) and stop (Q) flags and its registry (S), which keeps the last event handled.
package androidx.lifecycle;

public class f0_2 {
    public int N;
    public int O;
    public boolean P;
    public boolean Q;
    public final Registry S = new Registry();

    /** Stand-in for LifecycleRegistry. */
    public static final class Registry {
        public Lifecycle.Event last;

        public void handleLifecycleEvent(Lifecycle.Event event) {
            last = event;
        }
    }
}
