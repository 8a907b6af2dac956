/*
 * Drives the ElneVioCamera plugin from end to end. A bridge getPhoto call makes MainActivity start
 * ElneVioCameraActivity for a result, and the test builds that screen from the recorded intent.
 * The screen's camera draws its frames from the static SceneCamera.scene bitmap, and run() streams
 * those frames until the screen finishes. Then answer() hands the screen's result back to
 * MainActivity and waits for the plugin's reply. Every screen a test builds is stopped afterwards.
 */
package com.elnevio.ballistics;

import static com.elnevio.ballistics.Calls.rejected;
import static com.elnevio.ballistics.Calls.resolved;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.os.Looper;
import android.util.Base64;
import android.view.View;

import camera.SceneCamera;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ElneVioCameraTest {
    /**
     * The host activity whose bridge receives each call. It is rebuilt before every test.
     */
    MainActivity activity;
    /**
     * The pending getPhoto call. It stays unanswered until a result is delivered back to the
     * activity.
     */
    PluginCall call;
    /**
     * The most recent start for a result. Its intent is used both to build the screen and to
     * deliver the result back.
     */
    ShadowActivity.IntentForResult opened;
    /**
     * Every screen built here, so that closeScreens can stop each one's camera.
     */
    final List<ElneVioCameraActivity> screens = new ArrayList<>();

    @Before
    public void start() {
        activity = Robolectric.setupActivity(MainActivity.class);
        // Each test starts with the marked sheet as the scene. Screens built later pick up
        // whatever scene is set when they are created, which is why the auto capture test swaps it
        // between screens.
        SceneCamera.scene = BitmapFactory.decodeFile("examples/sheet.png");
    }

    /**
     * The plugin starts the screen asynchronously, so this polls every 5 ms until a start for a
     * result is recorded.
     */
    ShadowActivity.IntentForResult getPhoto(String options) throws Exception {
        call = activity.getBridge().call("ElneVioCamera", "getPhoto", new JSObject(options));
        while ((opened = shadowOf(activity).getNextStartedActivityForResult()) == null) Thread.sleep(5);
        return opened;
    }

    ElneVioCameraActivity screen() {
        // setup() takes the screen through create, start, resume and visible in one step.
        ElneVioCameraActivity screen = Robolectric.buildActivity(ElneVioCameraActivity.class, opened.intent).setup().get();
        screens.add(screen);
        return screen;
    }

    @After
    public void closeScreens() {
        // This runs even when a test fails, so no screen's camera keeps feeding frames into the
        // next test.
        for (ElneVioCameraActivity screen : screens) screen.camera.stop();
    }

    /** Streams frames for up to the given time, until the screen finishes. */
    static void run(ElneVioCameraActivity screen, long millis) throws InterruptedException {
        // Each pass moves the paused main looper on by one frame period and also sleeps that long
        // in real time, so the camera's own thread can make the next frame. The loop makes at most
        // millis / FRAME_MILLIS passes and stops early once the screen finishes.
        for (long waited = 0; waited < millis && !screen.isFinishing(); waited += SceneCamera.FRAME_MILLIS) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SceneCamera.FRAME_MILLIS));
            Thread.sleep(SceneCamera.FRAME_MILLIS);
        }
    }

    JSObject answer(int resultCode, Intent data) throws InterruptedException {
        // The result reaches MainActivity as if the screen had returned it, which is what lets the
        // plugin answer the pending call.
        shadowOf(activity).receiveResult(opened.intent, resultCode, data);
        return Calls.waitFor(call);
    }

    JSObject answer(ElneVioCameraActivity screen) throws InterruptedException {
        return answer(shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    @Test
    public void getPhotoOpensTheCameraScreenAndReturnsTheCapturedJpeg() throws Exception {
        assertTrue(getPhoto("{\"guide\":true}").intent.getBooleanExtra("guide", false));
        ActivityController<ElneVioCameraActivity> controller = Robolectric.buildActivity(ElneVioCameraActivity.class, opened.intent).create();
        ElneVioCameraActivity screen = controller.get();
        screens.add(screen);
        // The capture button must stay disabled between create and resume. A controller is used
        // here instead of screen() so that state can be seen between those steps.
        assertFalse(screen.captureButton.isEnabled());
        controller.start().resume().visible();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.captureButton.isEnabled());
        assertEquals(View.VISIBLE, screen.frameView.getVisibility());
        screen.captureButton.performClick();
        run(screen, 5000);
        File photo = new File(shadowOf(screen).getResultIntent().getStringExtra("path"));
        assertEquals(activity.getCacheDir(), photo.getParentFile());
        assertTrue(photo.getName().matches("elnevio-capture-\\d+\\.jpg"));
        JSONObject result = resolved(answer(screen));
        // "/9j/" is how a JPEG's start marker reads in base64. The photo file must be gone once
        // the plugin has answered.
        assertTrue(result.getString("dataUrl").startsWith("data:image/jpeg;base64,/9j/"));
        assertFalse(photo.exists());
    }

    @Test
    public void autoCaptureAndLightAreKeptAcrossOpeningsAndTheLightReachesTheCamera() throws Exception {
        getPhoto("{}");
        ElneVioCameraActivity first = screen();
        assertEquals(View.GONE, first.frameView.getVisibility());
        first.autoCaptureButton.performClick();
        first.torchButton.performClick();
        assertTrue(first.camera.torch);
        first.finish();
        // The second screen is built from the same intent, so the auto capture and light settings
        // it shows must come from what the first screen stored.
        ElneVioCameraActivity second = screen();
        assertTrue(second.autoCaptureEnabled);
        assertEquals("Light: On", second.torchButton.getText().toString());
        assertTrue(second.camera.torch);
    }

    @Test
    public void autoCaptureFiresOnASteadyMarkedSheetAndNeverOnABlankOne() throws Exception {
        // Auto capture is switched on through the same preferences file the screen reads, before
        // the screen opens.
        activity.getSharedPreferences("elnevio-camera", Activity.MODE_PRIVATE).edit().putBoolean("auto", true).commit();
        getPhoto("{\"guide\":true}");
        SceneCamera.scene = BitmapFactory.decodeFile("examples/blank.png");
        ElneVioCameraActivity blank = screen();
        run(blank, 2500);
        assertFalse(blank.isFinishing());
        // A blank scene must give no capture within 2.5 s and must leave the frame inactive. The
        // marked sheet must then capture by itself within 5 s.
        assertFalse(blank.frameView.active);
        SceneCamera.scene = BitmapFactory.decodeFile("examples/sheet.png");
        ElneVioCameraActivity sheet = screen();
        run(sheet, 5000);
        assertTrue(sheet.frameView.active);
        assertEquals(Activity.RESULT_OK, shadowOf(sheet).getResultCode());
        assertTrue(resolved(answer(sheet)).has("dataUrl"));
    }

    @Test
    public void thePhotoIsTurnedByItsExifOrientationAndScaledDown() throws Exception {
        getPhoto("{}");
        File photo = new File(activity.getCacheDir(), "elnevio-capture-1.jpg");
        try (FileOutputStream output = new FileOutputStream(photo)) {
            Bitmap.createBitmap(3000, 2000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, output);
        }
        ExifInterface exif = new ExifInterface(photo.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "6");
        exif.saveAttributes();
        // The test skips the screen and answers directly with a photo path, so only the plugin's
        // reading of the file is exercised.
        String dataUrl = resolved(answer(Activity.RESULT_OK, new Intent().putExtra("path", photo.getPath()))).getString("dataUrl");
        byte[] jpeg = Base64.decode(dataUrl.substring(dataUrl.indexOf(',') + 1), Base64.DEFAULT);
        Bitmap turned = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        // Orientation 6 turns the 3000x2000 image to 2000x3000. Scaling the long side down to 2200
        // gives a width of 2000 * 2200 / 3000 = 1466.67, which rounds to 1467.
        assertEquals(1467, turned.getWidth());
        assertEquals(2200, turned.getHeight());
    }

    @Test
    public void fallbackResolvesAndCloseBackOrAForeignPathDoNot() throws Exception {
        getPhoto("{}");
        ElneVioCameraActivity screen = screen();
        clickLabel(screen, "Standard camera");
        assertTrue(resolved(answer(screen)).getBoolean("fallback"));
        getPhoto("{}");
        screen = screen();
        clickLabel(screen, "Close");
        assertEquals("CANCELLED", answer(screen).getJSONObject("rejected").getString("code"));
        getPhoto("{}");
        screen = screen();
        screen.onBackPressed();
        assertEquals("CANCELLED", answer(screen).getJSONObject("rejected").getString("code"));
        // A file with the capture name but in the files directory, and a cache file with another
        // name, must both be refused.
        for (File foreign : new File[] {new File(activity.getFilesDir(), "elnevio-capture-1.jpg"), new File(activity.getCacheDir(), "other.jpg")}) {
            getPhoto("{}");
            assertTrue(rejected(answer(Activity.RESULT_OK, new Intent().putExtra("path", foreign.getPath()))).startsWith("Could not read captured photo"));
        }
    }

    static void clickLabel(ElneVioCameraActivity screen, String label) {
        ArrayList<View> found = new ArrayList<>();
        screen.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        // The first view whose text matches is clicked. If none matches, get(0) throws.
        found.get(0).performClick();
    }
}
