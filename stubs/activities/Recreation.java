// Stand-in for androidx.core's ActivityRecreator hooks: the main-thread handler; the reflective
// hooks of older Android versions are not found, so those fall back to recreate().
package activities;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public final class Recreation {
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    public static final Method relaunchMethod = null;
    public static final Method stopMethod = null;
    public static final Method legacyStopMethod = null;
    public static final Field tokenField = null;
    public static final Field mainThreadField = null;
}
