package com.elnevio.ballistics;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import camera.SceneCamera;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import updates.UpdateHost;

/**
 * Starts MainActivity under Robolectric and plays the web layer's part: runs the actions file
 * named by -Dactions, one action a line, printing each answer, event and opened screen as a line
 * of JSON. Actions:
 *   Plugin.method {json}            a plug-in call; ${key} takes that key of the last resolved data,
 *                                    ${files.0.id} a dotted path through its objects and arrays
 *   put files|cache|external/PATH TEXT   puts a file into the app's storage
 *   share NAME=TEXT [NAME=TEXT ...]  another app shares files (before the first call: at launch)
 *   pick NAME=TEXT | pick file PATH | pick cancel   answers the file picker a plug-in opened
 *   camera SCENE.png [CONTROL ...]   runs the camera screen on a scene picture and taps the
 *                                    controls (close, capture, auto, light, fallback) once it
 *                                    streams; an open screen is left with back after 5 s
 *   install PACKAGE                  another app with a launcher screen is installed
 *   allow installs                   the user allows this app to install updates in settings
 *   serve PATH VERSION TEXT          the update server stand-in serves TEXT at PATH of
 *                                    https://updates.example until the end of the run; Android
 *                                    reads it as this app at VERSION, signed like the installed app
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    private static final Map<String, String> CONTROLS = Map.of(
            "close", "Close", "capture", "Capture", "auto", "Auto", "light", "Light", "fallback", "Standard");
    private static final Pattern VARIABLE = Pattern.compile("\\$\\{([\\w.]+)}");
    /** The single certificate that signs the installed app and every installer that is served. */
    private static final String CERTIFICATE = "30820101ff";
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private JSONObject lastData = new JSONObject();
    private PluginCall waiting;
    private ShadowActivity.IntentForResult forResult;
    private UpdateHost updateHost;

    @Test
    public void run() throws Exception {
        File actions = new File(System.getProperty("actions", "examples/actions.txt"));
        SharingApp.install(new File(System.getProperty("java.io.tmpdir"), "sharing-app-" + System.nanoTime()));
        for (String line : Files.readAllLines(actions.toPath(), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            try {
                act(substitute(line));
            } catch (Exception e) {
                print("error", e.toString());
            }
            showOpened();
        }
        if (controller != null) controller.pause().stop().destroy();
        if (updateHost != null) updateHost.close();
    }

    private void act(String line) throws Exception {
        String[] words = line.split(" ", 2);
        String rest = words.length > 1 ? words[1] : "";
        switch (words[0]) {
            case "put": put(rest); break;
            case "share": share(rest); break;
            case "pick": pick(rest); break;
            case "camera": camera(rest); break;
            case "install": install(rest); break;
            case "allow": allowInstalls(); break;
            case "serve": serve(rest); break;
            default: call(words[0], rest.isEmpty() ? "{}" : rest);
        }
    }

    private void start(Intent launch) {
        controller = Robolectric.buildActivity(MainActivity.class, launch);
        activity = controller.setup().get();
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).signingInfo = ElneVioSyncPluginTest.signedBy(CERTIFICATE);
        // Long base64 data is cut short in print.
        activity.getBridge().setListener(answer -> System.out.println(answer.toString().replaceAll("([A-Za-z0-9+/\\\\]{60})[A-Za-z0-9+/=\\\\]{20,}", "$1...")));
    }

    private MainActivity activity() {
        if (activity == null) start(new Intent(Intent.ACTION_MAIN));
        return activity;
    }

    private void call(String target, String json) throws Exception {
        activity();
        int dot = target.indexOf('.');
        waiting = activity.getBridge().call(target.substring(0, dot), target.substring(dot + 1), new JSObject(json));
        settle(true);
    }

    /** Runs the app until the waiting call is answered or it opened a screen for a result. */
    private void settle(boolean mayOpen) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (waiting != null && !waiting.await(5) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            // Plain startActivity calls are listed here too, with request code -1.
            for (ShadowActivity.IntentForResult next; mayOpen && (next = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
                if (next.requestCode >= 0) forResult = next;
            }
            if (forResult != null) return;
        }
        // Workers answer first and then clear their busy flags; let them finish before the next action, as Calls.waitFor does.
        if (waiting != null && waiting.getAnswer() != null) Thread.sleep(20);
        shadowOf(Looper.getMainLooper()).idle();
        if (waiting != null && waiting.getAnswer() == null) print("timeout", waiting.getPluginId() + "." + waiting.getMethodName());
        else if (waiting != null && waiting.getAnswer().has("resolved")) lastData = waiting.getAnswer().optJSONObject("resolved");
    }

    private void put(String rest) throws Exception {
        activity();
        String[] parts = rest.split(" ", 2);
        String[] place = parts[0].split("/", 2);
        File base = place[0].equals("cache") ? activity.getCacheDir()
                : place[0].equals("external") ? activity.getExternalFilesDir(null) : activity.getFilesDir();
        File file = new File(base, place[1]);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), (parts.length > 1 ? parts[1] : "").getBytes(StandardCharsets.UTF_8));
        print("put", file.getPath());
    }

    private void share(String rest) throws Exception {
        ArrayList<Uri> uris = new ArrayList<>();
        for (String item : rest.split(" ")) {
            String[] file = item.split("=", 2);
            uris.add(SharingApp.offer(file[0], file.length > 1 ? file[1] : ""));
        }
        Intent intent = new Intent(uris.size() == 1 ? Intent.ACTION_SEND : Intent.ACTION_SEND_MULTIPLE).setType("text/csv");
        if (uris.size() == 1) intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
        else intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        if (activity == null) start(intent);
        else controller.newIntent(intent);
        // The plug-in copies shared files on its own worker; give it time to finish.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void pick(String rest) throws Exception {
        if (forResult == null) throw new IllegalStateException("No file picker is open");
        if (rest.equals("cancel")) {
            deliver(Activity.RESULT_CANCELED, null);
            return;
        }
        Uri uri;
        if (rest.startsWith("file ")) {
            uri = Uri.fromFile(new File(rest.substring(5)));
        } else {
            String[] file = rest.split("=", 2);
            uri = SharingApp.offer(file[0], file.length > 1 ? file[1] : "");
        }
        deliver(Activity.RESULT_OK, new Intent().setData(uri));
    }

    private void camera(String rest) throws Exception {
        if (forResult == null) throw new IllegalStateException("No camera screen is open");
        String[] parts = rest.split(" ");
        SceneCamera.scene = BitmapFactory.decodeFile(parts[0]);
        ActivityController<ElneVioCameraActivity> screen = Robolectric.buildActivity(ElneVioCameraActivity.class, forResult.intent).setup();
        ElneVioCameraActivity camera = screen.get();
        int next = 1;
        long end = System.currentTimeMillis() + 5000;
        while (!camera.isFinishing() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SceneCamera.FRAME_MILLIS));
            Thread.sleep(SceneCamera.FRAME_MILLIS);
            if (next < parts.length && camera.captureButton.isEnabled()) {
                Button button = find(camera.findViewById(android.R.id.content), CONTROLS.get(parts[next++]));
                print("screen", camera.statusText.getText() + " | tap " + button.getText());
                button.performClick();
            }
        }
        print("screen", camera.statusText.getText() + " | light " + (camera.camera.torch ? "on" : "off"));
        // A screen still open at the end is left with the back key.
        if (!camera.isFinishing()) camera.onBackPressed();
        ShadowActivity shadow = shadowOf(camera);
        screen.pause().stop().destroy();
        deliver(shadow.getResultCode(), shadow.getResultIntent());
    }

    private void install(String packageName) {
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        GarminSharePluginTest.installWithLauncher(activity().getPackageManager(), main);
        print("installed", main.flattenToString());
    }

    private void allowInstalls() {
        shadowOf(activity().getPackageManager()).setCanRequestPackageInstalls(true);
        print("allowed", "installs");
    }

    /**
     * Robolectric's package manager can't read an installer's manifest or signer, so it is told
     * what Android would read from the downloaded file.
     */
    private void serve(String rest) throws Exception {
        String[] parts = rest.split(" ", 3);
        if (updateHost != null) updateHost.close();
        updateHost = new UpdateHost(parts[0], (parts.length > 2 ? parts[2] : "").getBytes(StandardCharsets.UTF_8));
        PackageInfo archive = new PackageInfo();
        archive.packageName = activity().getPackageName();
        archive.setLongVersionCode(Long.parseLong(parts[1]));
        archive.signingInfo = ElneVioSyncPluginTest.signedBy(CERTIFICATE);
        shadowOf(activity.getPackageManager()).setPackageArchiveInfo(new File(activity.getCacheDir(), "elnevio-update.part").getAbsolutePath(), archive);
        print("serving", "https://updates.example" + parts[0]);
    }

    private static Button find(View view, String label) {
        if (view instanceof Button && ((Button) view).getText().toString().startsWith(label)) return (Button) view;
        if (!(view instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            Button found = find(((ViewGroup) view).getChildAt(i), label);
            if (found != null) return found;
        }
        return null;
    }

    private void deliver(int resultCode, Intent data) throws InterruptedException {
        shadowOf(activity).receiveResult(forResult.intent, resultCode, data);
        forResult = null;
        settle(false);
    }

    private void showOpened() {
        if (activity == null) return;
        for (Intent opened; (opened = shadowOf(activity).getNextStartedActivity()) != null; ) {
            print("opened", opened.toUri(0));
        }
    }

    private String substitute(String line) {
        Matcher matcher = VARIABLE.matcher(line);
        StringBuffer out = new StringBuffer();
        while (matcher.find()) matcher.appendReplacement(out, Matcher.quoteReplacement(JSONObject.quote(lookup(matcher.group(1))).replaceAll("^\"|\"$", "")));
        matcher.appendTail(out);
        return out.toString();
    }

    /** Follows a dotted path (files.0.id) through the last resolved data; "" where it leads nowhere. */
    private String lookup(String path) {
        Object value = lastData;
        for (String key : path.split("\\.")) {
            if (value instanceof JSONArray) value = key.matches("\\d+") ? ((JSONArray) value).opt(Integer.parseInt(key)) : null;
            else value = value instanceof JSONObject ? ((JSONObject) value).opt(key) : null;
        }
        return value == null ? "" : value.toString();
    }

    private static void print(String key, String value) {
        JSObject line = new JSObject();
        line.put(key, value);
        System.out.println(line);
    }
}
