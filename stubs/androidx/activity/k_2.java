// Stand-in for androidx.activity's executor that holds one pending task.
package androidx.activity;

public class k_2 {
    public Runnable pendingTask;
}
