// Stand-in for a library loader that TaskRunnable's last kind refreshes.
package loaders;

public interface Refresher {
    void refresh(boolean force);
}
