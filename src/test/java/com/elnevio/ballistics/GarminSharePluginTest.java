/*
 * Tests the GarminShare plug-in's inbox for files that other apps share to MainActivity. Before
 * each test a SharingApp provider is installed over a cache subfolder, SharingApp.offer turns text
 * or bytes into content URIs, and share wraps those URIs in send intents. start builds the
 * activity with a launch intent and keeps its controller, so later shares can arrive through
 * newIntent while the app runs. pending reads the inbox back through the plug-in, and the tests
 * assert names, decoded data, error messages and order.
 */
package com.elnevio.ballistics;

import static com.elnevio.ballistics.Calls.call;
import static com.elnevio.ballistics.Calls.rejected;
import static com.elnevio.ballistics.Calls.resolved;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Base64;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class GarminSharePluginTest {
    /**
     * Set by start; the tests that deliver newIntent need it, so start must run first.
     */
    ActivityController<MainActivity> controller;

    @Before
    public void installSharingApp() {
        SharingApp.install(new File(RuntimeEnvironment.getApplication().getCacheDir(), "sharing"));
    }

    /**
     * One URI gives ACTION_SEND with a single stream extra; any other count, zero included, gives
     * ACTION_SEND_MULTIPLE with a list of streams.
     */
    static Intent share(Uri... uris) {
        if (uris.length == 1) return new Intent(Intent.ACTION_SEND).setType("text/csv").putExtra(Intent.EXTRA_STREAM, uris[0]);
        return new Intent(Intent.ACTION_SEND_MULTIPLE).setType("text/csv").putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(uris)));
    }

    MainActivity start(Intent launch) {
        controller = Robolectric.buildActivity(MainActivity.class, launch);
        return controller.setup().get();
    }

    JSONArray pending(MainActivity activity) throws Exception {
        return resolved(call(activity, "GarminShare", "pending", "{}")).getJSONArray("files");
    }

    @Test
    public void aShareThatLaunchesTheAppLandsInTheInboxAndFiresSharedFiles() throws Exception {
        // The share is the launch intent itself, so it is handled during activity setup, before
        // any plug-in call.
        MainActivity activity = start(share(SharingApp.offer("session.csv", "Shot,Speed\n1,2650")));
        List<JSONObject> events = Calls.events(activity);
        JSONObject entry = pending(activity).getJSONObject(0);
        assertEquals("session.csv", entry.getString("name"));
        // The entry's data is the shared bytes in base64, so decoding gives back the CSV text.
        assertEquals("Shot,Speed\n1,2650", new String(Base64.decode(entry.getString("data"), Base64.DEFAULT)));
        assertEquals("sharedFiles", events.get(0).getString("event"));
    }

    @Test
    public void aShareOfSeveralFilesToTheRunningAppLandsOneEntryPerDistinctFile() throws Exception {
        MainActivity activity = start(new Intent(Intent.ACTION_MAIN));
        Uri csv = SharingApp.offer("a.csv", "1,2650");
        // The same CSV URI appears twice in one share, and two entries show it was kept once;
        // entry order is not asserted, so the names are compared as a set.
        controller.newIntent(share(csv, SharingApp.offer("b.xlsx", "PK"), csv));
        JSONArray files = pending(activity);
        assertEquals(2, files.length());
        Set<String> names = new HashSet<>(Arrays.asList(files.getJSONObject(0).getString("name"), files.getJSONObject(1).getString("name")));
        assertEquals(new HashSet<>(Arrays.asList("a.csv", "b.xlsx")), names);
    }

    @Test
    public void failedSharesLeaveErrorEntriesUntilTheInboxIsFull() throws Exception {
        MainActivity activity = start(new Intent(Intent.ACTION_MAIN));
        Uri[] six = new Uri[6];
        // Six files, one more than the five a share may carry.
        for (int i = 0; i < 6; i++) six[i] = SharingApp.offer(i + ".csv", "1");
        // A send with no stream extra at all.
        controller.newIntent(new Intent(Intent.ACTION_SEND));
        controller.newIntent(share(six));
        // A file URI into this app's own files folder instead of a content URI.
        controller.newIntent(share(Uri.fromFile(new File(activity.getFilesDir(), "a.csv"))));
        controller.newIntent(share(SharingApp.offer("empty.csv", "")));
        // 5000001 bytes, one byte past five million.
        controller.newIntent(share(SharingApp.offer("big.csv", new byte[5000001])));
        // These last two shares are valid files, yet every entry must carry an error and the total
        // must stop at six, so they add no file entries.
        controller.newIntent(share(six[0]));
        controller.newIntent(share(six[1]));
        Set<String> errors = new HashSet<>();
        JSONArray files = pending(activity);
        // Only the text before the first period is kept, so each message is compared by its lead
        // sentence.
        for (int i = 0; i < files.length(); i++) errors.add(files.getJSONObject(i).getString("error").split("[.]")[0]);
        assertEquals(new HashSet<>(Arrays.asList("No file received", "Share up to 5 Garmin files at a time",
                "Export and share a CSV or Excel file from ShotView", "The shared file is empty",
                "File exceeds 5 MB", "Shared-file inbox is full")), errors);
        assertEquals(6, files.length());
    }

    @Test
    public void pendingListsOldestFirstAndAcknowledgeRemovesAnEntry() throws Exception {
        MainActivity activity = start(share(SharingApp.offer("first.csv", "1")));
        assertEquals(1, pending(activity).length());
        // Backdating the single file in garmin-shares by a minute makes the two entries' times
        // differ, so oldest-first order is decided.
        new File(activity.getFilesDir(), "garmin-shares").listFiles()[0].setLastModified(System.currentTimeMillis() - 60000);
        controller.newIntent(share(SharingApp.offer("second.csv", "2")));
        JSONArray files = pending(activity);
        assertEquals("first.csv", files.getJSONObject(0).getString("name"));
        String acknowledge = "{\"id\":\"" + files.getJSONObject(0).getString("id") + "\"}";
        resolved(call(activity, "GarminShare", "acknowledge", acknowledge));
        // A second acknowledge for an ID that is already removed must still resolve.
        resolved(call(activity, "GarminShare", "acknowledge", acknowledge));
        assertEquals("second.csv", pending(activity).getJSONObject(0).getString("name"));
        assertEquals(1, pending(activity).length());
        // An ID holding a path segment is rejected.
        assertEquals("Invalid import ID", rejected(call(activity, "GarminShare", "acknowledge", "{\"id\":\"../x\"}")));
    }

    @Test
    public void openShotViewOpensTheInstalledAppOrRejects() throws Exception {
        MainActivity activity = start(new Intent(Intent.ACTION_MAIN));
        // With no such app installed, the call rejects and starts nothing.
        assertTrue(rejected(call(activity, "GarminShare", "openShotView", "{}")).startsWith("ShotView was not found"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        ComponentName shotView = new ComponentName("com.garmin.android.apps.shotview", "com.garmin.android.apps.shotview.Main");
        // Once the screen and a launcher filter are registered, the call resolves and starts that
        // exact component.
        installWithLauncher(activity.getPackageManager(), shotView);
        resolved(call(activity, "GarminShare", "openShotView", "{}"));
        assertEquals(shotView, shadowOf(activity).getNextStartedActivity().getComponent());
    }

    /** Installs another app whose screen is its launcher screen; the start does this too. */
    static void installWithLauncher(PackageManager packageManager, ComponentName screen) {
        // Both the activity and an intent filter with ACTION_MAIN and CATEGORY_LAUNCHER go into
        // the shadow package manager, so a search for the package's launcher screen can match it.
        shadowOf(packageManager).addActivityIfNotPresent(screen);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(packageManager).addIntentFilterForActivity(screen, launcher);
    }
}
