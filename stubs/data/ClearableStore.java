// Stand-in for a library store that TaskRunnable's kind 26 clears.
package data;

public interface ClearableStore {
    void clear();
}
