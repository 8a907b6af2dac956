// Stand-in for a library loop that TaskRunnable's kind 14 marks released and updates.
package workers;

public class WorkerLoop {
    public boolean released;

    public void update() {
    }
}
