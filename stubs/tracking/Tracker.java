// Stand-in for a library tracker that TaskRunnable's kind 17 marks released and updates.
package tracking;

public class Tracker {
    public boolean released;

    public void update() {
    }
}
