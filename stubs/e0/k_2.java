// Stand-in for CameraX's Futures.immediateFuture: a future already done with the value.
package e0;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

public final class k_2 {
    public static ListenableFuture<Object> immediateFuture(Object value) {
        Done future = new Done();
        future.complete(value);
        return future;
    }

    private static final class Done extends CompletableFuture<Object> implements ListenableFuture<Object> {
        @Override
        public void addListener(Runnable listener, Executor executor) {
            whenComplete((value, error) -> executor.execute(listener));
        }
    }
}
