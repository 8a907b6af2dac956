package app.dispatch;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.emoji2.text.FontRequestMetadataLoader;
import androidx.emoji2.text.MetadataRepo;

import camera.CameraController;
import camera.CaptureSessionState;

import com.google.android.material.sidesheet.SideSheetBehavior;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import typefaces.FontInfo;
import workers.WorkerMap;

@RunWith(RobolectricTestRunner.class)
public class TaskRunnableTest {
    private final List<Object> log = new ArrayList<>();

    private static void run(int kind, Object target) {
        new TaskRunnable(kind, target).run();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void eachKindRunsItsTaskOnItsTarget() throws Exception {
        var app = RuntimeEnvironment.getApplication();
        var container = new Container();
        container.controller = new Controller();
        run(0, new Holder(container));
        assertTrue(((Controller) container.controller).state.scheduled);
        var executor = new androidx.activity.k_2();
        executor.pendingTask = () -> log.add("pending");
        run(1, executor);
        assertNull(executor.pendingTask);
        var q = new androidx.activity.q_2();
        run(2, q);
        assertTrue(q.done);

        run(3, new FontRequestMetadataLoader(app, new FontInfo(0, File.createTempFile("emoji", null, app.getCacheDir())), new FontRequestMetadataLoader.Callback() {
            public void complete(MetadataRepo repo) { log.add("font " + ((java.nio.ByteBuffer) repo.metadata).capacity() + (repo.typeface != null)); }
            public void fail(Throwable error) { log.add(error); }
        }));

        var fragment = new androidx.fragment.app.Fragment();
        Bundle state = fragment.savedFragmentState = new Bundle();
        run(4, fragment);
        assertSame(state, fragment.childFragmentManager.fragmentStore.restored);
        assertNull(fragment.savedFragmentState);
        var manager = new androidx.fragment.app.FragmentManager();
        manager.listeners.add("listener");
        assertThrows(ClassCastException.class, () -> run(5, manager));
        var owner = new androidx.lifecycle.ProcessLifecycleOwner();
        run(6, owner);
        assertEquals(androidx.lifecycle.Lifecycle.Event.ON_STOP, owner.registry.last);
        assertTrue(owner.pauseSent && owner.stopSent);

        var camera = new CameraController() {
            public void tryOpen(boolean scheduled) { log.add("open " + scheduled); }
            public void resume() { log.add("resume"); }
            public void finishClose() { log.add("finish"); }
        };
        camera.state = 4;
        run(7, new camera.CameraCloseTask(camera));
        camera.state = 9;
        run(8, new camera.CameraResumeTask(camera));
        run(9, (concurrent.PendingResult) interrupt -> log.add("cancel " + interrupt));
        run(10, new com.google.android.material.carousel.CarouselLayoutManager() { public void l0() { log.add("carousel"); } });
        run(11, new com.google.android.material.timepicker.e_2() { public void e() { log.add("clock"); } });
        var screen = Robolectric.setupActivity(Activity.class);
        run(12, screen);
        assertTrue(screen.isDestroyed());

        run(13, (workers.WorkerHandle) () -> log.add("handle"));
        var loop = new workers.WorkerLoop();
        run(14, loop);
        var workers = new WorkerMap();
        workers.put("a", (workers.Worker) () -> log.add("changed"));
        var emoji = new androidx.emoji2.text.u_2();
        emoji.Q = workers;
        run(15, emoji);
        run(16, new View(app));
        assertTrue(shadowOf(app.getSystemService(InputMethodManager.class)).isSoftInputVisible());
        var tracker = new tracking.Tracker();
        run(17, tracker);
        assertTrue(loop.released && tracker.released);
        container.registry = workers;
        run(18, container);
        run(19, (jobs.Job) () -> log.add("job"));
        run(20, (ops.Operation) () -> log.add("op"));

        SideSheetBehavior<View> behavior = new SideSheetBehavior<>() { public void setStateInternal(int s) { log.add("settled " + s); } };
        behavior.viewDragHelper = () -> false;
        behavior.state = 2;
        var settle = new sheets.SettleTask(behavior, 3);
        settle.posted = true;
        run(21, settle);
        assertFalse(settle.posted);

        camera.configAndCloseRequested = camera.configAndCloseActive = true;
        camera.state = 1;
        run(22, camera);
        assertFalse(camera.configAndCloseRequested || camera.configAndCloseActive);

        var cameras = app.getSystemService(CameraManager.class);
        shadowOf(cameras).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        cameras.openCamera("0", Runnable::run, new CameraDevice.StateCallback() {
            public void onOpened(CameraDevice device) { run(23, device); }
            public void onDisconnected(CameraDevice device) {}
            public void onError(CameraDevice device, int error) {}
            public void onClosed(CameraDevice device) { log.add("device"); }
        });

        camera.state = 7;
        run(24, new camera.ReopenTask(new camera.ReopenTask.Reopener(camera)));
        run(25, new camera.SessionHolder(() -> log.add("drain")));
        run(26, (data.ClearableStore) () -> log.add("clear"));
        var queue = new camera.PendingQueue() { public void dispatch(List<Object> items) { log.addAll(items); } };
        queue.pending.add("queued");
        run(27, queue);
        assertTrue(queue.pending.isEmpty());
        run(28, new LinkedHashSet<>(List.of((CaptureSessionState) session -> log.add("session"))));
        run(29, (loaders.Refresher) force -> log.add("refresh " + force));

        assertEquals(List.of("pending", "font 0true", "open false", "resume",
            "cancel true", "carousel", "clock", "handle", "changed", "changed", "job", "op", "settled 3",
            "finish", "device", "open true", "drain", "clear", "queued", "session",
            "refresh true"), log);
    }
}
