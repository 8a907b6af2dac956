// Stand-in for a library worker that is told its data changed.
package workers;

public interface Worker {
    void notifyChanged();
}
