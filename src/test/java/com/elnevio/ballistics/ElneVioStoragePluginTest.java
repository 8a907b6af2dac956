/*
 * Exercises the ElneVioStorage plugin through the bridge: profile commits guarded by revisions,
 * bounded reads of small files, full backups with progress events, and staging a restore from a
 * backup file or a picked document. Helpers write the saved layout straight into the app's files
 * directory. Photos sit under their SHA-256 name in elnevio-photos, each target has a .json record
 * and a .meta journal entry in elnevio-targets, and drafts sit in elnevio-drafts. Restores are
 * staged under a token in the cache directory until finishRestore removes them.
 */
package com.elnevio.ballistics;

import static com.elnevio.ballistics.Calls.call;
import static com.elnevio.ballistics.Calls.rejected;
import static com.elnevio.ballistics.Calls.resolved;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ElneVioStoragePluginTest {
    /**
     * One rifle and one load pointing at it, so the profiles are valid as written.
     */
    static final String PROFILES = "{\"rifles\":[{\"id\":\"r1\",\"name\":\"Rifle\"}],\"loads\":[{\"id\":\"l1\",\"name\":\"Load\",\"rifleId\":\"r1\",\"fields\":{\"v\":\"2650\"}}]}";
    /**
     * The session fields with no surrounding braces, so a record or draft can add its own fields
     * next to them.
     */
    static final String SESSION = "\"format\":\"ElneVio prototype v1\",\"fields\":{},\"bulls\":[],\"corners\":[],\"dimensions\":{}";
    MainActivity activity;

    @Before
    public void start() {
        activity = Robolectric.setupActivity(MainActivity.class);
    }

    /**
     * Lowercase hex SHA-256 of the UTF-8 text. It gives both the expected profile revision and the
     * photo file names.
     */
    static String sha256(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    File write(String path, String text) throws Exception {
        // Paths are relative to the files directory. Missing parent folders are made, and an
        // existing file is overwritten.
        File file = new File(activity.getFilesDir(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** A saved target: its photo, its record with a photoRef, and the journal entry naming it. */
    void target(String id, String photo) throws Exception {
        // The photo text is stored under its own hash. Its ref records that path, the hash and
        // photo.length(), and length() equals the byte count because these photo strings are
        // ASCII.
        String hash = sha256(photo);
        write("elnevio-photos/" + hash + ".txt", photo);
        String ref = "{\"format\":\"elnevio-photo-ref-v1\",\"path\":\"elnevio-photos/" + hash + ".txt\",\"sha256\":\"" + hash + "\",\"length\":" + photo.length() + "}";
        write("elnevio-targets/" + id + "--1.json", "{\"id\":\"" + id + "\",\"data\":{" + SESSION + ",\"recordId\":\"" + id + "\",\"photoRef\":" + ref + "}}");
        // The journal entry names the record file. This is what makes a target count as saved.
        write("elnevio-targets/" + id + "--1.meta", "{\"id\":\"" + id + "\",\"record\":\"elnevio-targets/" + id + "--1.json\",\"stamp\":\"1\"}");
    }

    /** Two saved targets and a draft, backed up; returns the export file. */
    File backup(List<JSONObject> events) throws Exception {
        // The first commit sends no expected revision.
        resolved(call(activity, "ElneVioStorage", "commitProfiles", new JSObject().put("json", PROFILES).toString()));
        target("a", "data:image/png;base64,QUFBQUFBQUFBQQ==");
        target("b", "data:image/jpeg;base64,QkJCQkJCQkJCQg==");
        write("elnevio-drafts/1.json", "{" + SESSION + ",\"photoData\":\"data:image/png;base64,RFJBRlQ=\"}");
        JSONObject result = resolved(call(activity, "ElneVioStorage", "createBackup", "{}"));
        // Only the two targets are counted, not the draft. The returned uri is a file URI for the
        // exported backup.
        assertEquals(2, result.getInt("targetCount"));
        return new File(URI.create(result.getString("uri")));
    }

    File stage(String token) {
        // The directory a stageRestore token maps to.
        return new File(activity.getCacheDir(), "elnevio-restores/" + token);
    }

    @Test
    public void profilesCommitWithRevisionsAndAreValidated() throws Exception {
        // Before any commit, the profiles report that they do not exist.
        assertFalse(resolved(call(activity, "ElneVioStorage", "getProfiles", "{}")).getBoolean("exists"));
        String commit = new JSObject().put("json", PROFILES).put("expectedRevision", "").toString();
        // An empty expected revision is accepted for the first commit, and the new revision is the
        // SHA-256 of the committed text.
        assertEquals(sha256(PROFILES), resolved(call(activity, "ElneVioStorage", "commitProfiles", commit)).getString("revision"));
        // The same text again succeeds whatever revision is sent.
        String again = new JSObject().put("json", PROFILES).put("expectedRevision", "stale").toString();
        assertEquals(sha256(PROFILES), resolved(call(activity, "ElneVioStorage", "commitProfiles", again)).getString("revision"));
        String changed = PROFILES.replace("Rifle", "Other");
        // Different text with a stale revision is refused as changed.
        assertTrue(rejected(call(activity, "ElneVioStorage", "commitProfiles", new JSObject().put("json", changed).put("expectedRevision", "stale").toString())).contains("changed"));
        // A fragment ending with the current revision and the closing brace. It completes the raw
        // JSON bodies below.
        String current = "\"expectedRevision\":\"" + sha256(PROFILES) + "\"}";
        // replace hits both closing brackets, so each list gains an r1 entry. The rifle list then
        // holds r1 twice.
        String duplicateGun = PROFILES.replace("]", ",{\"id\":\"r1\",\"name\":\"Twin\"}]");
        assertTrue(rejected(call(activity, "ElneVioStorage", "commitProfiles", "{\"json\":" + JSONObject.quote(duplicateGun) + "," + current)).contains("duplicate gun"));
        String unknownGun = PROFILES.replace("\"rifleId\":\"r1\"", "\"rifleId\":\"r9\"");
        assertTrue(rejected(call(activity, "ElneVioStorage", "commitProfiles", "{\"json\":" + JSONObject.quote(unknownGun) + "," + current)).contains("Invalid ammo"));
        // None of the refused commits changed the stored text.
        assertEquals(PROFILES, resolved(call(activity, "ElneVioStorage", "getProfiles", "{}")).getString("json"));
        write("elnevio-profiles/current.json", "{\"rifles\":[],\"loads\":[{\"id\":\"l1\",\"name\":\"x\",\"rifleId\":\"r1\",\"fields\":{}}]}");
        // A load that points at a missing rifle, written straight to disk, makes reading fail too,
        // so stored profiles are checked again when they are read.
        assertTrue(rejected(call(activity, "ElneVioStorage", "getProfiles", "{}")).startsWith("Could not verify"));
    }

    @Test
    public void readSmallReturnsSmallFilesInsideAppStorageOnly() throws Exception {
        write("notes/a.json", "{\"wind\":3}");
        assertEquals("{\"wind\":3}", resolved(call(activity, "ElneVioStorage", "readSmall", "{\"path\":\"notes/a.json\"}")).getString("data"));
        write("notes/big.json", "x".repeat(64 * 1024 + 1));
        // 64 * 1024 + 1 = 65537 bytes, one over 64 KiB, gives the LARGE_JSON code instead of the
        // data.
        assertEquals("LARGE_JSON", call(activity, "ElneVioStorage", "readSmall", "{\"path\":\"notes/big.json\"}").getJSONObject("rejected").getString("code"));
        // A path that climbs out of the files directory is refused.
        assertTrue(rejected(call(activity, "ElneVioStorage", "readSmall", "{\"path\":\"../shared_prefs/x.json\"}")).contains("Invalid saved file path"));
    }

    @Test
    public void createBackupInlinesPhotosAndCountsProgress() throws Exception {
        // The listener is set before the backup runs, so the progress events of every target are
        // caught.
        List<JSONObject> events = Calls.events(activity);
        JSONObject backup = new JSONObject(new String(Files.readAllBytes(backup(events).toPath()), StandardCharsets.UTF_8));
        assertEquals("r1", backup.getJSONObject("profiles").getJSONArray("rifles").getJSONObject(0).getString("id"));
        assertEquals("data:image/png;base64,QUFBQUFBQUFBQQ==", backup.getJSONArray("targets").getJSONObject(0).getJSONObject("data").getString("photoData"));
        assertEquals("b", backup.getJSONArray("targets").getJSONObject(1).getString("id"));
        // Target a's photo comes back inline from its ref, and target b keeps its place as the
        // second entry with photoRef replaced by photoData.
        assertFalse(backup.getJSONArray("targets").getJSONObject(1).getJSONObject("data").has("photoRef"));
        assertEquals("data:image/png;base64,RFJBRlQ=", backup.getJSONObject("draft").getString("photoData"));
        // One progress event per target, counting up from 1.
        assertEquals(2, events.size());
        assertEquals(1, events.get(0).getJSONObject("data").getInt("current"));
        assertEquals(2, events.get(1).getJSONObject("data").getInt("current"));
    }

    @Test
    public void createBackupRefusesASecondRunAndAnUnverifiableTarget() throws Exception {
        resolved(call(activity, "ElneVioStorage", "commitProfiles", new JSObject().put("json", PROFILES).toString()));
        // A large photo keeps the first backup busy hashing and copying while the second one comes.
        String photo = "data:image/png;base64," + "A".repeat(20_000_000);
        target("a", photo);
        // Both calls are sent without waiting, so the second arrives while the first is still
        // working.
        PluginCall first = activity.getBridge().call("ElneVioStorage", "createBackup", new JSObject());
        PluginCall second = activity.getBridge().call("ElneVioStorage", "createBackup", new JSObject());
        assertEquals("A backup is already being created.", rejected(Calls.waitFor(second)));
        assertEquals(1, resolved(Calls.waitFor(first)).getInt("targetCount"));
        // Replacing the photo's content makes it disagree with the hash and length in its ref, so
        // the next backup is refused.
        write("elnevio-photos/" + sha256(photo) + ".txt", "data:image/png;base64,Q0NDQ0NDQ0NDQw==");
        assertTrue(rejected(call(activity, "ElneVioStorage", "createBackup", "{}")).contains("Could not verify every saved target"));
    }

    @Test
    public void stageRestoreStagesABackupThatRoundTripsAndFinishRestoreRemovesIt() throws Exception {
        File exported = backup(null);
        // The events are collected only after the backup has finished, so the two counted here
        // come from staging.
        List<JSONObject> events = Calls.events(activity);
        JSONObject staged = resolved(call(activity, "ElneVioStorage", "stageRestore", new JSObject().put("uri", Uri.fromFile(exported).toString()).toString()));
        File stage = stage(staged.getString("token"));
        assertEquals(Uri.fromFile(new File(stage, "manifest.json")).toString(), staged.getString("manifestUri"));
        JSONObject manifest = new JSONObject(new String(Files.readAllBytes(new File(stage, "manifest.json").toPath()), StandardCharsets.UTF_8));
        // The manifest lists target files by index, with the second target staged as
        // target-1.json.
        assertEquals("target-1.json", manifest.getJSONArray("targets").getJSONObject(1).getString("metadata"));
        // The profiles are staged as the exact text that was committed.
        assertEquals(PROFILES, new String(Files.readAllBytes(new File(stage, "profiles.json").toPath()), StandardCharsets.UTF_8));
        assertEquals(2, events.size());
        // A staged target, put back into storage as the web layer does, backs up again.
        String targetData = new String(Files.readAllBytes(new File(stage, "target-0.json").toPath()), StandardCharsets.UTF_8);
        // Staged photos keep their hash names, so copying them back makes the staged record's
        // photo ref valid again.
        for (File photo : new File(stage, "photos").listFiles()) write("elnevio-photos/" + photo.getName(), new String(Files.readAllBytes(photo.toPath()), StandardCharsets.UTF_8));
        write("elnevio-targets/c--1.json", "{\"id\":\"c\",\"data\":" + targetData.replace("\"recordId\":\"a\"", "\"recordId\":\"c\"") + "}");
        write("elnevio-targets/c--1.meta", "{\"id\":\"c\",\"record\":\"elnevio-targets/c--1.json\",\"stamp\":\"1\"}");

        // An unknown token still resolves and leaves the real stage in place.
        resolved(call(activity, "ElneVioStorage", "finishRestore", "{\"token\":\"unknown\"}"));
        assertTrue(stage.isDirectory());
        resolved(call(activity, "ElneVioStorage", "finishRestore", new JSObject().put("token", staged.getString("token")).toString()));
        assertFalse(stage.exists());
        // The restored copy c is counted with a and b, which shows a staged target survives a
        // further backup.
        assertEquals(3, resolved(call(activity, "ElneVioStorage", "createBackup", "{}")).getInt("targetCount"));
    }

    @Test
    public void chooseRestoreStagesThePickedFileOrResolvesCancelled() throws Exception {
        // Sets up another app in a sibling of the app's data directory that offers the backup as a
        // document to pick.
        SharingApp.install(new File(activity.getCacheDir().getParentFile(), "sharing"));
        Uri picked = SharingApp.offer("backup.json", Files.readAllBytes(backup(null).toPath()));
        // A cancelled pick runs first and an accepted one second, both against the same offered
        // document.
        for (int resultCode : new int[] {Activity.RESULT_CANCELED, Activity.RESULT_OK}) {
            PluginCall call = activity.getBridge().call("ElneVioStorage", "chooseRestore", new JSObject());
            ShadowActivity.IntentForResult picker;
            while ((picker = shadowOf(activity).getNextStartedActivityForResult()) == null) Thread.sleep(5);
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
            shadowOf(activity).receiveResult(picker.intent, resultCode, new Intent().setData(picked));
            JSONObject result = resolved(Calls.waitFor(call));
            if (resultCode == Activity.RESULT_CANCELED) assertTrue(result.getBoolean("cancelled"));
            else assertTrue(new File(stage(result.getString("token")), "target-1.json").isFile());
        }
    }

    @Test
    public void stageRestoreRefusesOtherPlacesAndBadBackupsLeavingNothingStaged() throws Exception {
        File outside = write("backup.json", "{}");
        // A file URI in the app's own files directory is refused in favour of the file picker, and
        // a web URL is not a restore source at all.
        assertTrue(rejected(call(activity, "ElneVioStorage", "stageRestore", new JSObject().put("uri", Uri.fromFile(outside).toString()).toString())).contains("file picker"));
        assertTrue(rejected(call(activity, "ElneVioStorage", "stageRestore", "{\"uri\":\"https://example.com/b.json\"}")).contains("Invalid restore source"));
        String target = "{\"id\":\"a\",\"data\":{" + SESSION + ",\"photoData\":\"data:image/png;base64,QQ==\"}}";
        // One backup repeats the target id a, and the other is cut short before its closing brace.
        for (String bad : new String[] {
                "{\"format\":\"ElneVio full backup v1\",\"profiles\":{},\"targets\":[" + target + "," + target + "]}",
                "{\"format\":\"ElneVio full backup v1\",\"profiles\":{},\"targets\":[" + target + "]"}) {
            File file = new File(activity.getCacheDir(), "bad.json");
            Files.write(file.toPath(), bad.getBytes(StandardCharsets.UTF_8));
            assertTrue(rejected(call(activity, "ElneVioStorage", "stageRestore", new JSObject().put("uri", Uri.fromFile(file).toString()).toString())).startsWith("Restore could not be prepared"));
            // The restores directory must exist yet be empty after each refusal, so a failed
            // restore leaves nothing partly staged.
            assertEquals(0, new File(activity.getCacheDir(), "elnevio-restores").list().length);
        }
    }
}
