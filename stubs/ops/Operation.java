// Stand-in for a library operation that TaskRunnable's kind 20 performs.
package ops;

public interface Operation {
    void perform();
}
