// Stand-in for androidx.core's ActivityRecreator lifecycle watcher of the recreated activity.
package activities;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

public final class RecreationWatcher implements Application.ActivityLifecycleCallbacks {
    public final Activity activity;

    public RecreationWatcher(Activity activity) {
        this.activity = activity;
    }

    /**
     * Empty callbacks record nothing; androidx.core's watcher notes its activity's start, pause
     * and destruction.
     */
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
