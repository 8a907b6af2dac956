// Stand-in for androidx.lifecycle's Lifecycle.Event: the two events TaskRunnable sends.
package androidx.lifecycle;

public enum m_2 {
    ON_PAUSE,
    ON_STOP
}
