// Stand-in for the library's tracing switch that TaskRunnable reads.
package tracing;

public final class TraceState {
    public static int level;
}
