// Stand-in for a library job that TaskRunnable's kind 19 executes.
package jobs;

public interface Job {
    void execute();
}
