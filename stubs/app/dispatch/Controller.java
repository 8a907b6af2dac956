// Stand-in for the library controller of TaskRunnable's kind 0: a state that is done or scheduled.
package app.dispatch;

public final class Controller {
    public final State state = new State();

    /** Stand-in for the controller's state. */
    public static final class State {
        public boolean done;
        public boolean scheduled;
    }
}
