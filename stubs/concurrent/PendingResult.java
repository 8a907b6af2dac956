// Stand-in for a library future that TaskRunnable's kind 9 cancels.
package concurrent;

public interface PendingResult {
    boolean cancel(boolean mayInterruptIfRunning);
}
