// Stand-in for CameraX's CameraXExecutors.directExecutor and material's MaterialResources.getColorStateList.
package c0;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;

import java.util.concurrent.Executor;

public final class p_2 {
    public static Executor directExecutor() {
        return Runnable::run;
    }

    /**
     * Ignores context; material resolves color resources through it first.
     */
    public static ColorStateList w(Context context, TypedArray attributes, int index) {
        return attributes.getColorStateList(index);
    }
}
