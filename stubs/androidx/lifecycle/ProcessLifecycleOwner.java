// Stand-in for androidx.lifecycle's ProcessLifecycleOwner: started and resumed counts, the pause
// and stop flags and its registry, which keeps the last event handled.
package androidx.lifecycle;

public class ProcessLifecycleOwner {
    public int startedCounter;
    public int resumedCounter;
    public boolean pauseSent;
    public boolean stopSent;
    public final Registry registry = new Registry();

    /** Stand-in for LifecycleRegistry. */
    public static final class Registry {
        public Lifecycle.Event last;

        public void handleLifecycleEvent(Lifecycle.Event event) {
            last = event;
        }
    }
}
