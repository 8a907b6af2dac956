// Stand-in for CameraX's Futures.immediateFuture: a future already done with the value.
package e0;

import java.util.concurrent.CompletableFuture;

public final class k_2 {
    public static v3.a_2 c(Object value) {
        Done future = new Done();
        future.complete(value);
        return future;
    }

    private static final class Done extends CompletableFuture<Object> implements v3.a_2 {
    }
}
