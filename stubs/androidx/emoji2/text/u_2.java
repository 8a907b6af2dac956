// Stand-in for an emoji2 object whose Q holds a WorkerMap (TaskRunnable's kind 15).
package androidx.emoji2.text;

public final class u_2 {
    public Object Q;
}
