// Stand-in for Guava's ListenableFuture.
package v3;

import java.util.concurrent.Future;

public interface a_2 extends Future<Object> {
}
