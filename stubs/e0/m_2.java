// Stand-in for CameraX's immediate null future.
package e0;

import com.google.common.util.concurrent.ListenableFuture;

public final class m_2 {
    public static final ListenableFuture<Object> P = k_2.immediateFuture(null);
}
