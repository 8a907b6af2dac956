// Stand-in for a library handle that TaskRunnable's kind 13 closes.
package workers;

public interface WorkerHandle {
    void close();
}
