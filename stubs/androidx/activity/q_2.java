// Stand-in for an androidx.activity object whose static b() TaskRunnable's kind 2 calls; b() marks it done.
package androidx.activity;

public class q_2 {
    public boolean done;

    public static void b(q_2 target) {
        target.done = true;
    }
}
