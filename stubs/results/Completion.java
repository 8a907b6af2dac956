// Stand-in for the library's Preconditions.checkState.
package results;

public final class Completion {
    public static void checkState(String message, boolean expression) {
        if (!expression) {
            throw new IllegalStateException(message);
        }
    }
}
