// Stand-in for material's side-sheet settling tracker: settle() takes the target state and marks the
// task posted again.
package sheets;

public class SettleTask {
    public final Object behavior;
    public int targetState;
    public boolean posted;

    public SettleTask(Object behavior, int targetState) {
        this.behavior = behavior;
        this.targetState = targetState;
    }

    public void settle(int state) {
        targetState = state;
        posted = true;
    }
}
