/*
 * Bridges a ballistics app's WebView to its private files. Backups stream the stored gun/ammo
 * profiles, every verified saved target and the newest valid draft into one JSON file in the
 * cache, and inline each hash-checked photo reference as photo data. Restores copy a user-picked
 * file into a cache staging folder and return a token plus a manifest URI; finishRestore later
 * removes that folder. One worker thread and the busy flag let only one backup or staged restore
 * run at a time, and a separate smallIo thread serves profile reads, profile commits and small
 * reads. Profile commits compare a SHA-256 revision of the stored text, under profileLock, before
 * writing.
 */
package com.elnevio.ballistics;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.AtomicFile;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.JsonWriter;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.capture.BackupRestorer;
import app.capture.LocaleDateFormat;
import app.capture.PluginFileFilter;
import app.capture.StoragePluginTask;
import app.capture.StringNumber;
import app.dispatch.PluginHost;

@CapacitorPlugin(name = "ElneVioStorage")
public class ElneVioStoragePlugin extends Plugin {
    /**
     * A single thread, so backup, restore staging and finishRestore tasks run one after another in
     * the order they are submitted.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Claimed with compareAndSet by createBackup and prepareRestore. A successful staging leaves
     * it set until runFinishRestore finds that token, so no backup can start while a restore is
     * pending.
     */
    private final AtomicBoolean busy = new AtomicBoolean(false);
    /**
     * A separate thread, so profile and small-file requests are not queued behind a long backup on
     * worker.
     */
    private final ExecutorService smallIo = Executors.newSingleThreadExecutor();
    /**
     * Guards the profile file across runGetProfiles, runCommitProfiles and the backup's profile
     * read, which run on two different threads.
     */
    private final Object profileLock = new Object();

    /**
     * Maps each restore token to its staging folder. It is a plain HashMap, so every access is
     * made inside synchronized(restoreJobs).
     */
    private final Map<String, File> restoreJobs = new HashMap<>();

    @PluginMethod
    public void chooseRestore(PluginCall call) {
        // Restores come from the user-selected Android file; the plugin returns only a
        // staging token and internal JSON URI, never the backup itself through the WebView bridge.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        // Limits the picker to documents that can be opened as a stream, which runPrepareRestore
        // needs.
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // Accepts any MIME type, so the picker does not filter by type.
        intent.setType("*/*");
        // The result is delivered to restorePicked by this exact string, so renaming that method
        // breaks the callback.
        startActivityForResult(call, intent, "restorePicked");
    }

    @ActivityCallback
    private void restorePicked(PluginCall call, ActivityResult result) {
        // With no call there is nothing to resolve, so the result is dropped.
        if (call == null) return;

        Intent data = result.getData();
        // A cancelled pick or a result without a URI resolves with cancelled: true instead of
        // rejecting, so the caller can tell a user cancel from a failure.
        if (result.getResultCode() != Activity.RESULT_OK || data == null || data.getData() == null) {
            JSObject response = new JSObject();
            response.put("cancelled", true);
            call.resolve(response);
            return;
        }

        prepareRestore(call, data.getData());
    }

    @PluginMethod
    public void stageRestore(PluginCall call) {
        try {
            // The empty default parses to a URI with no scheme, which falls through to "Invalid
            // restore source".
            Uri uri = Uri.parse(call.getString("uri", ""));
            if ("file".equals(uri.getScheme())) {
                // Canonicalizing resolves ".." and symlinks before the prefix test, so a path like
                // <cache>/../files/x becomes <files>/x and is refused.
                File selected = new File(uri.getPath()).getCanonicalFile();
                // The trailing separator keeps a sibling folder that shares the prefix, such as
                // one named "cache2", from passing as "cache".
                String appBase = getContext().getExternalFilesDir(null).getCanonicalPath() + java.io.File.separator;
                String cacheBase = getContext().getCacheDir().getCanonicalPath() + java.io.File.separator;
                if (!selected.getPath().startsWith(appBase) && !selected.getPath().startsWith(cacheBase)) {
                    throw new IOException("Restore file must come from the Android file picker");
                }
            } else if (!"content".equals(uri.getScheme())) {
                throw new IOException("Invalid restore source");
            }
            prepareRestore(call, uri);
        } catch (Exception e) {
            call.reject(e.getMessage(), e);
        }
    }

    @PluginMethod
    public void createBackup(PluginCall call) {
        // The browser supplies only the small current gun/ammo object. Every saved
        // target and optional current draft is streamed from Android storage into the backup.
        if (!busy.compareAndSet(false, true)) {
            call.reject("A backup is already being created.");
            return;
        }
        // Read on the calling thread and used only when no stored profile file exists.
        JSObject profiles = call.getObject("profiles");
        worker.execute(() -> runCreateBackup(profiles, call));
    }

    /**
     * Writes {format, savedAt, profiles, targets: [{id, data}], draft} to a .tmp file and then
     * renames it. The busy flag is released in every outcome.
     */
    private void runCreateBackup(JSObject profiles, PluginCall call) {
        File temporary = null;
        try {
            String profileJson;
            synchronized (profileLock) {
                // A stored profile file always wins over the copy the browser sent. Reading under
                // profileLock keeps this read from interleaving with a commit.
                profileJson = readProfiles();
                if (profileJson != null) profiles = new JSObject(profileJson);
            }
            // Both the rifles and loads arrays must be present, whichever source supplied them.
            if (profiles == null || profiles.optJSONArray("rifles") == null || profiles.optJSONArray("loads") == null) {
                throw new IOException("Gun/ammo profiles unavailable");
            }
            // records() throws when any live target id cannot be verified, so the backup aborts
            // instead of silently leaving a target out.
            List<JSONObject> targets = records();
            // The limit is applied to the count of verified, non-deleted targets before any file
            // is written.
            if (targets.size() > 1000) throw new IOException("Backup supports up to 1000 targets");

            File directory = new File(getContext().getCacheDir(), "exports");
            //noinspection ResultOfMethodCallIgnored
            directory.mkdirs();
            // The millisecond timestamp keeps names distinct between runs, and the .tmp sibling
            // shares the name.
            String name = "ElneVio-Everything-" + System.currentTimeMillis() + ".json";
            File exportFile = new File(directory, name);
            temporary = new File(directory, name + ".tmp");

            try (FileOutputStream stream = new FileOutputStream(temporary);
                 JsonWriter json = new JsonWriter(new BufferedWriter(new OutputStreamWriter(stream, StandardCharsets.UTF_8)))) {
                json.beginObject();
                json.name("format").value("ElneVio full backup v1");
                // name() returns the same writer, so savedAt is just json positioned at the
                // "savedAt" member.
                JsonWriter savedAt = json.name("savedAt");
                // The literal 'Z' is only correct because the next line forces the formatter into
                // UTC.
                DateFormat format = new LocaleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                savedAt.value(format.format(new Date()));
                json.name("profiles");
                // Profiles are streamed through copy rather than written raw, so the output stays
                // well-formed and any photoRef inside is expanded too.
                try (JsonReader reader = new JsonReader(new StringReader(profiles.toString()))) {
                    copy(reader, json);
                }
                json.name("targets").beginArray();
                int current = 0;
                for (JSONObject target : targets) {
                    // Each target becomes {id, data}. The record path is resolved again through
                    // safe, so it cannot leave the files directory.
                    json.beginObject().name("id").value(target.getString("id")).name("data");
                    try (JsonReader reader = new JsonReader(new InputStreamReader(new FileInputStream(safe(target.getString("record"))), StandardCharsets.UTF_8))) {
                        reader.beginObject();
                        boolean found = false;
                        while (reader.hasNext()) {
                            // Only the record's "data" member is copied, and every other top-level
                            // member is skipped.
                            if (reader.nextName().equals("data")) { copy(reader, json); found = true; } else reader.skipValue();
                        }
                        reader.endObject();
                        // A record without a data member aborts the whole backup.
                        if (!found) throw new IOException("Missing saved target");
                    }
                    json.endObject();
                    JSObject event = new JSObject();
                    event.put("current", ++current);
                    event.put("total", targets.size());
                    // One event per target, with current running 1, 2, … up to total.
                    notifyListeners("backupProgress", event);
                }
                json.endArray();
                json.name("draft");
                File draft = draft();
                // When no draft slot or legacy draft verifies, the backup stores draft: null.
                if (draft == null) json.nullValue();
                else try (JsonReader reader = new JsonReader(new InputStreamReader(new FileInputStream(draft), StandardCharsets.UTF_8))) {
                    copy(reader, json);
                }
                json.endObject();
                // The flush pushes buffered text into the stream, and sync forces it to storage
                // before the rename at the end exposes the file.
                json.flush();
                stream.getFD().sync();
            }
            // The backup is built in a temporary cache file; only the finished file is renamed into place.
            if (!temporary.renameTo(exportFile)) throw new IOException("Could not finish backup file");
            JSObject result = new JSObject();
            result.put("uri", exportFile.toURI().toString());
            result.put("name", name);
            result.put("sizeBytes", exportFile.length());
            result.put("targetCount", targets.size());
            call.resolve(result);
        } catch (OutOfMemoryError e) {
            // Reject instead of leaving the WebView's promise pending when memory runs out.
            if (temporary != null) temporary.delete();
            call.reject("Not enough memory for backup. Your saved targets remain unchanged.");
        } catch (Exception e) {
            // The partial .tmp file is removed, and the export name is never created.
            if (temporary != null) temporary.delete();
            call.reject("Backup could not finish. Your targets remain unchanged. " + e.getMessage(), e);
        } finally {
            // Unlike restore staging, a backup never holds the flag after returning.
            busy.set(false);
        }
    }

    /**
     * Shares the busy flag with createBackup, so a restore cannot be staged while a backup is
     * running.
     */
    private void prepareRestore(PluginCall call, Uri uri) {
        // Staging runs off the UI thread, one backup or restore at a time.
        if (!busy.compareAndSet(false, true)) {
            call.reject("Wait for the current backup or restore to finish.");
            return;
        }
        worker.execute(() -> runPrepareRestore(uri, call));
    }

    private void runPrepareRestore(Uri uri, PluginCall call) {
        // Copy the selected backup into private staging before the existing records are touched.
        // On success the busy flag stays set until finishRestore.
        File staging = null;
        try {
            // Every staging folder lives under cache/elnevio-restores.
            File restoresDirectory = new File(getContext().getCacheDir(), "elnevio-restores");
            if (!restoresDirectory.isDirectory() && !restoresDirectory.mkdirs()) {
                throw new IOException("Could not create restore staging space");
            }
            File[] leftovers = restoresDirectory.listFiles();
            // Leftover stages are deleted first, so only the stage created below remains on disk.
            if (leftovers != null) for (File old : leftovers) removeStage(old);
            // The random UUID is both the folder name and the key the caller must later send to
            // finishRestore.
            String token = UUID.randomUUID().toString();
            staging = new File(restoresDirectory, token);
            // File URIs were already confined to app folders by stageRestore. Content URIs go
            // through the resolver, which may return null, and that case is checked below.
            InputStream input = "file".equals(uri.getScheme())
                    ? new FileInputStream(new File(uri.getPath()))
                    : getContext().getContentResolver().openInputStream(uri);
            // Java skips closing a null resource, so the null check inside still runs and reports
            // the failure.
            try (InputStream selected = input) {
                if (selected == null) throw new IOException("The backup file could not be opened");
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(selected, StandardCharsets.UTF_8), 64 * 1024)) {
                    // Parsing and writing the staged files is done by BackupRestorer.restore,
                    // given the reader, the staging folder and a PluginHost built from this
                    // plugin.
                    BackupRestorer.restore(reader, staging, new PluginHost(0, this));
                }
            }
            long usable = getContext().getFilesDir().getUsableSpace();
            // Needs the staged size plus 32 MiB of headroom. For example, 200 MiB staged requires
            // 232 MiB usable in the files directory.
            if (usable < stageBytes(staging) + 32L * 1024 * 1024) {
                throw new IOException("Free more phone storage before restoring this backup");
            }

            // Registered only after every check passes, so finishRestore can find only fully
            // staged jobs.
            synchronized (restoreJobs) { restoreJobs.put(token, staging); }
            JSObject result = new JSObject();
            result.put("token", token);
            result.put("manifestUri", Uri.fromFile(new File(staging, "manifest.json")).toString());
            call.resolve(result);
        } catch (Exception e) {
            // A cleanup failure is swallowed so that the rejection below still reaches the caller.
            if (staging != null) try { removeStage(staging); } catch (Exception ignored) {}
            // Releases the flag only on failure. On success it stays set for finishRestore.
            busy.set(false);
            call.reject("Restore could not be prepared. Existing records are unchanged. " + e.getMessage(), e);
        } catch (OutOfMemoryError e) {
            // If the heap limit is reached, fail recoverably instead of leaving the busy flag set.
            if (staging != null) try { removeStage(staging); } catch (Exception ignored) {}
            busy.set(false);
            call.reject("Restore could not be prepared on this phone. Existing records are unchanged.");
        }
    }

    /**
     * Adds up file lengths recursively and ignores the sizes of directory entries themselves. For
     * example, two files of 10 and 30 bytes in nested folders total 40. A directory that cannot be
     * listed throws instead of being counted as 0.
     */
    private long stageBytes(File file) throws IOException {
        if (!file.isDirectory()) return file.length();
        File[] children = file.listFiles();
        if (children == null) throw new IOException("Could not inspect restore staging space");
        long total = 0;
        for (File child : children) total += stageBytes(child);
        return total;
    }

    @PluginMethod
    public void finishRestore(PluginCall call) {
        // The empty default matches no staged job.
        String token = call.getString("token", "");
        // Queued on worker, so it runs after any staging or backup already in progress.
        worker.execute(new StoragePluginTask(this, token, call, 0));
    }

    /**
     * Removing the token first makes each token usable once. A repeated or unknown token resolves
     * without cleaning anything.
     */
    private void runFinishRestore(String token, PluginCall call) {
        File staging;
        synchronized (restoreJobs) { staging = restoreJobs.remove(token); }
        try {
            if (staging != null) removeStage(staging);
            call.resolve();
        } catch (Exception e) {
            // Rejects even though the staged restore itself is complete.
            call.reject("Restore is finished but temporary files could not be cleaned up.", null, e);
        } finally {
            // The flag is released only when the token matched a staged job. An unknown token
            // leaves it untouched.
            if (staging != null) busy.set(false);
        }
    }

    @PluginMethod
    public void getProfiles(PluginCall call) {
        smallIo.execute(() -> runGetProfiles(call));
    }

    @PluginMethod
    public void commitProfiles(PluginCall call) {
        // A missing json stays null, and validateProfiles rejects null.
        String json = call.getString("json", null);
        // The empty default is also the revision reported for a missing profile file, so it
        // expresses "no file exists yet".
        String expectedRevision = call.getString("expectedRevision", "");
        smallIo.execute(() -> runCommitProfiles(json, expectedRevision, call));
    }

    private void runGetProfiles(PluginCall call) {
        // The read and the hash happen under one lock, so the revision always matches the returned
        // text.
        synchronized (profileLock) {
            try {
                String json = readProfiles();
                JSObject result = new JSObject();
                result.put("exists", json != null);
                // JSONObject.NULL reaches JavaScript as null when no file exists.
                result.put("json", json == null ? JSONObject.NULL : json);
                // The revision is the lowercase hex SHA-256 of the exact stored text, so any byte
                // change produces a new revision.
                result.put("revision", json == null ? "" : hash(json));
                call.resolve(result);
            } catch (Exception e) {
                call.reject("Could not verify gun/ammo storage: " + e.getMessage(), null, e);
            }
        }
    }

    /**
     * Compare-and-swap commit. The write happens only when the text differs and the caller's
     * expected revision equals the revision currently stored.
     */
    private void runCommitProfiles(String json, String expectedRevision, PluginCall call) {
        synchronized (profileLock) {
            AtomicFile file = new AtomicFile(profileFile());
            FileOutputStream output = null;
            try {
                // Validation comes first, so invalid JSON never replaces the file.
                validateProfiles(json);
                String current = readProfiles();
                String currentRevision = current == null ? "" : hash(current);
                // Identical text succeeds as a no-op and returns the current revision, even when
                // expectedRevision is stale.
                if (!json.equals(current)) {
                    // For example, a caller read revision A, another commit then stored B; A ≠ B,
                    // so this write is refused.
                    if (!expectedRevision.equals(currentRevision)) {
                        throw new IOException("Gun/ammo data changed. Reopen the app before retrying.");
                    }
                    File directory = profileFile().getParentFile();
                    if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("Could not open gun/ammo storage");
                    // AtomicFile writes aside and swaps the file in at finishWrite. Syncing first
                    // puts the bytes on storage before the swap.
                    output = file.startWrite();
                    output.write(json.getBytes(StandardCharsets.UTF_8));
                    output.getFD().sync();
                    file.finishWrite(output);
                    // Clearing output stops the catch below from calling failWrite on a write that
                    // has already finished.
                    output = null;
                    // Reading back through readProfiles also re-validates what was actually
                    // stored.
                    if (!json.equals(readProfiles())) throw new IOException("Gun/ammo save could not be verified");
                    currentRevision = hash(json);
                }
                JSObject result = new JSObject();
                result.put("revision", currentRevision);
                call.resolve(result);
            } catch (Exception e) {
                // failWrite discards the unfinished write and leaves the previous profile file in
                // place.
                if (output != null) file.failWrite(output);
                call.reject("Gun/ammo changes were not confirmed saved. " + e.getMessage(), null, e);
            }
        }
    }

    @PluginMethod
    public void readSmall(PluginCall call) {
        String relativePath = call.getString("path", "");
        // Runs on smallIo, so it is not delayed behind a long backup.
        smallIo.execute(new StoragePluginTask(this, relativePath, call, 1));
    }

    private void runReadSmall(String relativePath, PluginCall call) {
        try {
            File file = safe(relativePath);
            if (!file.isFile()) throw new FileNotFoundException("File not found");
            // Files over 64 KiB are refused with code LARGE_JSON, so the caller can tell an
            // oversized file apart from a read failure.
            if (file.length() > 64L * 1024) {
                call.reject("Use streamed file read", "LARGE_JSON");
                return;
            }
            JSObject result = new JSObject();
            // text enforces the same 64 KiB cap while it reads, in case the file grows after the
            // length check.
            result.put("data", text(file, 64 * 1024));
            call.resolve(result);
        } catch (Exception e) {
            call.reject("Could not read saved metadata: " + e.getMessage(), null, e);
        }
    }


    /**
     * Public static bridge that emits "restoreProgress" with a current count from this instance.
     */
    public static void notifyRestoreProgress(ElneVioStoragePlugin plugin, int current) {
        JSObject progress = new JSObject();
        progress.put("current", current);
        plugin.notifyListeners("restoreProgress", progress);
    }

    /**
     * Static access to the private runFinishRestore.
     */
    public static void runFinishRestore(ElneVioStoragePlugin plugin, String token, PluginCall call) {
        plugin.runFinishRestore(token, call);
    }

    /**
     * Static access to the private runReadSmall.
     */
    public static void runReadSmall(ElneVioStoragePlugin plugin, String relativePath, PluginCall call) {
        plugin.runReadSmall(relativePath, call);
    }

    /**
     * Ignores id and returns a fresh list, serving as the computeIfAbsent mapping function for
     * valid commits in records().
     */
    public static List<JSONObject> createRecordList(String id) {
        return new ArrayList<>();
    }

    /**
     * Also ignores id. In records() it leaves an empty list for an id whose commit was unreadable,
     * which later fails verification.
     */
    public static List<JSONObject> createTargetList(String id) {
        return new ArrayList<>();
    }

    /**
     * Tests only the name suffix, and dir is unused.
     */
    public static boolean isMetaFile(File dir, String name) {
        return name.endsWith(".meta");
    }

    /**
     * Tests only the name suffix, and dir is unused.
     */
    public static boolean isJsonFile(File dir, String name) {
        return name.endsWith(".json");
    }

    /** Deletes a staging folder with everything in it; throws if any part stays. */
    private static void removeStage(File file) throws IOException {
        // listFiles returns null for a plain file or a missing path, so recursion stops at files.
        File[] children = file.listFiles();
        if (children != null) for (File child : children) removeStage(child);
        // The exists check lets an already missing path count as removed.
        if (file.exists() && !file.delete()) throw new IOException("Could not remove restore staging space");
    }
    /**
     * Reads a flat object and keeps only string, integer and null members, skipping nested values.
     * A fractional number makes nextLong throw, so such a reference fails.
     */
    private JSONObject smallObject(JsonReader reader) throws IOException, JSONException {
        JSONObject result = new JSONObject();
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            switch (reader.peek()) {
                case STRING: result.put(name, reader.nextString()); break;
                case NUMBER: result.put(name, reader.nextLong()); break;
                case NULL: reader.nextNull(); result.put(name, JSONObject.NULL); break;
                default: reader.skipValue(); break;
            }
        }
        reader.endObject();
        return result;
    }

    /**
     * Returns the first draft slot, by descending name, that verifies as a complete session;
     * otherwise the legacy single draft if it verifies; otherwise null.
     */
    private File draft() throws IOException {
        File directory = safe("elnevio-drafts");
        // listFiles returns null when the folder does not exist, which skips straight to the
        // legacy file.
        File[] slots = directory.listFiles(new PluginFileFilter(4));
        if (slots != null) {
            // Newest slot name first.
            Arrays.sort(slots, (first, second) -> second.getName().compareTo(first.getName()));
            for (File candidate : slots) {
                // An invalid slot is skipped silently in favour of the next older one.
                try { verify(candidate, null, false); return candidate; } catch (Exception ignored) {}
            }
        }
        File legacy = safe("elnevio-draft.json");
        if (!legacy.isFile()) return null;
        try { verify(legacy, null, false); return legacy; } catch (Exception e) { return null; }
    }

    /**
     * Groups journal commits by target id and picks, for each id, the newest commit whose record
     * verifies. Ids with a tombstone in elnevio-deleted are skipped.
     */
    private List<JSONObject> records() throws IOException {
        File directory = safe("elnevio-targets");
        File[] journals = directory.listFiles(new PluginFileFilter(3));
        // A TreeMap sorts ids, so backup targets appear in id order.
        Map<String, List<JSONObject>> commits = new TreeMap<>();
        if (journals == null) return new ArrayList<>();
        for (File entry : journals) {
            String name = entry.getName();
            // The text before the first "--" is taken as the id, so for example "abc--7" yields
            // "abc". With no "--" the id is empty, which fails the pattern at the catch.
            String candidateId = name.contains("--") ? name.substring(0, name.indexOf("--")) : "";
            try {
                // Each commit file may be at most 1 MiB.
                JSONObject commit = new JSONObject(text(entry, 1024 * 1024));
                String id = commit.getString("id");
                // The id must be 1–64 characters of letters, digits or hyphens, the file name must
                // start with "<id>--", and record must equal "elnevio-targets/" plus the file name
                // minus its last five characters plus ".json".
                if (!id.matches("[a-zA-Z0-9-]{1,64}")
                        || !commit.getString("record").equals("elnevio-targets/" + name.substring(0, name.length() - 5) + ".json")
                        || !name.startsWith(id + "--")) throw new IOException("Invalid commit");
                commits.computeIfAbsent(id, ElneVioStoragePlugin::createRecordList).add(commit);
            } catch (Exception e) {
                // Remember the id so an unreadable commit fails verification unless the target was deleted.
                if (candidateId.matches("[a-zA-Z0-9-]{1,64}")) commits.computeIfAbsent(candidateId, ElneVioStoragePlugin::createTargetList);
            }
        }
        List<JSONObject> result = new ArrayList<>();
        for (Map.Entry<String, List<JSONObject>> item : commits.entrySet()) {
            String id = item.getKey();
            // The tombstone check comes first, so a deleted target passes even when all its
            // commits were unreadable.
            if (safe("elnevio-deleted/" + id + ".json").exists()) continue;
            List<JSONObject> records = item.getValue();
            // Newest stamp first.
            records.sort((first, second) -> second.optString("stamp").compareTo(first.optString("stamp")));
            JSONObject chosen = null;
            for (JSONObject record : records) {
                // A commit whose record fails verification falls through to the next older one.
                try { verify(safe(record.getString("record")), id, true); chosen = record; break; } catch (Exception e) {}
            }
            // An id with no verifiable commit, including the empty list left by an unreadable
            // commit, aborts the listing.
            if (chosen == null) {
                throw new IOException("Could not verify every saved target. Existing files are unchanged.");
            }
            result.add(chosen);
        }
        return result;
    }

    private String hash(String value) throws NoSuchAlgorithmException {
        // The digest covers the UTF-8 bytes and is rendered as 64 lowercase hex characters.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder();
        for (byte b : digest) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    /**
     * In target mode the file must hold one object whose "id" equals expectedId and whose "data"
     * passes verifySession. In draft mode the file is first checked for a single well-formed
     * object, then read again and checked as a session.
     */
    private void verify(File file, String expectedId, boolean targetRecord) throws IOException, NoSuchAlgorithmException, JSONException {
        boolean completeSession = !targetRecord;
        try (JsonReader top = new JsonReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            top.beginObject();
            while (top.hasNext()) {
                String name = top.nextName();
                if (targetRecord && name.equals("id")) {
                    if (!expectedId.equals(top.nextString())) throw new IOException("Target identity mismatch");
                } else if (targetRecord && name.equals("data")) {
                    verifySession(top, expectedId); completeSession = true;
                } else top.skipValue();
            }
            top.endObject();
            // Any content after the single top-level value rejects the file.
            if (top.peek() != JsonToken.END_DOCUMENT) throw new IOException("Invalid saved file");
        }
        // In target mode this fails when the "data" member never appeared.
        if (!completeSession) throw new IOException("Saved target is incomplete");
        if (!targetRecord) {
            try (JsonReader session = new JsonReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
                verifySession(session, null);
            }
        }
    }

    /**
     * A session needs a photo (inline data or a verified reference), a fields object, a bulls
     * array, a corners array, a dimensions object and format "ElneVio prototype v1". When
     * expectedId is given, recordId must also match it.
     */
    private void verifySession(JsonReader reader, String expectedId) throws IOException, NoSuchAlgorithmException, JSONException {
        boolean photo = false, fields = false, bulls = false, corners = false, dimensions = false;
        String format = null, recordId = null;
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            switch (name) {
                case "photoData":
                    if (reader.peek() != JsonToken.STRING) throw new IOException("Invalid saved photo");
                    String data = reader.nextString();
                    // Only PNG or JPEG base64 data URLs up to 45,000,000 characters are accepted.
                    if ((!data.startsWith("data:image/png;base64,") && !data.startsWith("data:image/jpeg;base64,")) || data.length() > 45_000_000) {
                        throw new IOException("Invalid saved photo");
                    }
                    photo = true;
                    break;
                // The reference is checked against the photo file on disk, including its hash.
                case "photoRef": photo(smallObject(reader)); photo = true; break;
                // Only the JSON type of these values is checked, and their contents are skipped.
                case "fields": fields = reader.peek() == JsonToken.BEGIN_OBJECT; reader.skipValue(); break;
                case "bulls": bulls = reader.peek() == JsonToken.BEGIN_ARRAY; reader.skipValue(); break;
                case "corners": corners = reader.peek() == JsonToken.BEGIN_ARRAY; reader.skipValue(); break;
                case "dimensions": dimensions = reader.peek() == JsonToken.BEGIN_OBJECT; reader.skipValue(); break;
                case "format": format = reader.nextString(); break;
                case "recordId": recordId = reader.nextString(); break;
                default: reader.skipValue(); break;
            }
        }
        reader.endObject();
        if (!photo || !fields || !bulls || !corners || !dimensions || !"ElneVio prototype v1".equals(format)
                || (expectedId != null && !expectedId.equals(recordId))) {
            throw new IOException("Saved target could not be verified");
        }
    }

    /**
     * Recursively re-emits one JSON value from reader to writer. Each photoRef member is replaced
     * by a photoData member holding the verified photo file's text.
     */
    private void copy(JsonReader reader, JsonWriter writer) throws IOException, NoSuchAlgorithmException, JSONException {
        switch (reader.peek()) {
            case STRING: writer.value(reader.nextString()); break;
            // The number is read as its literal text rather than parsed as a double, and written
            // wrapped in StringNumber.
            case NUMBER: writer.value(new StringNumber(reader.nextString())); break;
            case BOOLEAN: writer.value(reader.nextBoolean()); break;
            case NULL: reader.nextNull(); writer.nullValue(); break;
            case BEGIN_ARRAY:
                reader.beginArray(); writer.beginArray();
                while (reader.hasNext()) copy(reader, writer);
                reader.endArray(); writer.endArray(); break;
            case BEGIN_OBJECT:
                reader.beginObject(); writer.beginObject();
                while (reader.hasNext()) {
                    String name = reader.nextName();
                    if (name.equals("photoRef")) {
                        JSONObject reference = smallObject(reader);
                        File photo = photo(reference);
                        // The reference's format, path, length and hash are all checked by photo()
                        // before the text is inlined, so the backup does not depend on the photo
                        // files.
                        writer.name("photoData").value(text(photo, 100_000_000));
                    } else { writer.name(name); copy(reader, writer); }
                }
                reader.endObject(); writer.endObject(); break;
            // Reached when no value can start here, for example at the end of an empty document.
            default: throw new IOException("Invalid saved JSON");
        }
    }

    private File profileFile() { return new File(root(), "elnevio-profiles/current.json"); }

    private String readProfiles() throws IOException, JSONException {
        File file = profileFile();
        File backup = new File(file.getPath() + ".bak");
        // AtomicFile.openRead can recover from the .bak file, so either file counts as existing.
        if (!file.exists() && !backup.exists()) return null;
        AtomicFile atomic = new AtomicFile(file);
        try (InputStream input = atomic.openRead(); java.io.ByteArrayOutputStream output = new java.io.ByteArrayOutputStream()) {
            byte[] chunk = new byte[16384]; int count;
            while ((count = input.read(chunk)) != -1) {
                output.write(chunk, 0, count);
                // The cap is checked after each 16 KiB chunk, so at most one chunk past 4 MiB is
                // buffered before the read fails.
                if (output.size() > 4 * 1024 * 1024) throw new IOException("Gun/ammo storage is too large");
            }
            String json = output.toString("UTF-8");
            // Stored text that fails validation throws instead of being returned, which also
            // blocks commits and backups.
            validateProfiles(json);
            return json;
        }
    }

    private void validateProfiles(String json) throws IOException, JSONException {
        // The size limit counts UTF-8 bytes, not characters.
        if (json == null || json.getBytes(StandardCharsets.UTF_8).length > 4*1024*1024) throw new IOException("Gun/ammo profiles exceed the supported size");
        JSONObject profiles = new JSONObject(json);
        JSONArray rifles = profiles.getJSONArray("rifles"), loads = profiles.getJSONArray("loads");
        Set<String> rifleIds = new HashSet<>();
        for (int i = 0; i < rifles.length(); i++) {
            JSONObject r = rifles.getJSONObject(i);
            // id and name must be JSON strings, and a false return from add means a duplicate
            // rifle id.
            if (!(r.get("id") instanceof String) || !(r.get("name") instanceof String) || !rifleIds.add(r.getString("id"))) throw new IOException("Invalid or duplicate gun profile");
        }
        Set<String> loadIds = new HashSet<>();
        for (int i = 0; i < loads.length(); i++) {
            JSONObject l = loads.getJSONObject(i);
            // All rifles are collected first, so a load may reference any rifle. A missing rifleId
            // throws from getString.
            if (!(l.get("id") instanceof String) || !(l.get("name") instanceof String) || !loadIds.add(l.getString("id")) || !rifleIds.contains(l.getString("rifleId"))) throw new IOException("Invalid ammo profile");
            JSONObject fields = l.getJSONObject("fields");
            Iterator<String> keys = fields.keys();
            while (keys.hasNext()) if (!(fields.get(keys.next()) instanceof String)) throw new IOException("Invalid ammo detail");
        }
    }

    private File root() { return getContext().getFilesDir(); }

    private File photo(JSONObject reference) throws IOException, NoSuchAlgorithmException {
        String hash = reference.optString("sha256");
        String path = reference.optString("path");
        // The path must be derived from the hash, so a reference cannot name any file outside
        // "elnevio-photos/<64 hex>.txt".
        if (!"elnevio-photo-ref-v1".equals(reference.optString("format")) || !hash.matches("[a-f0-9]{64}") || !path.equals("elnevio-photos/" + hash + ".txt")) {
            throw new IOException("Invalid saved photo reference");
        }
        File file = safe(path);
        // A missing length defaults to -1 and fails. The file's size must equal the recorded
        // length, between 20 and 100,000,000 bytes.
        long length = reference.optLong("length", -1);
        if (length < 20 || length > 100_000_000L || !file.isFile() || file.length() != length) throw new IOException("Saved photo could not be verified");
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            byte[] chunk = new byte[64 * 1024]; int count;
            while ((count = input.read(chunk)) != -1) digest.update(chunk, 0, count);
        }
        StringBuilder actual = new StringBuilder();
        for (byte item : digest.digest()) actual.append(String.format("%02x", item));
        // The hash is computed over the file's bytes in 64 KiB chunks and compared as lowercase
        // hex.
        if (!hash.equals(actual.toString())) throw new IOException("Saved photo hash does not match");
        return file;
    }

    /**
     * Resolves relative inside the files directory and throws when the canonical result leaves it.
     * For example, "../cache/x" is refused, and "" is refused too, because the root itself lacks
     * the trailing separator.
     */
    private File safe(String relative) throws IOException {
        File file = new File(root(), relative).getCanonicalFile();
        if (!file.getPath().startsWith(root().getCanonicalPath() + File.separator)) throw new IOException("Invalid saved file path");
        return file;
    }

    private String text(File file, int limit) throws IOException {
        // The byte length is checked up front, and the character count is checked again while
        // reading in case the file grows.
        if (!file.isFile() || file.length() > limit) throw new IOException("Saved file is missing or too large");
        try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            // The initial capacity is capped at 64 K characters, so a large limit does not
            // pre-allocate the whole file.
            StringBuilder output = new StringBuilder((int)Math.min(file.length(), 64 * 1024));
            char[] chunk = new char[64 * 1024]; int count;
            while ((count = reader.read(chunk)) != -1) {
                output.append(chunk, 0, count);
                if (output.length() > limit) throw new IOException("Saved file is too large");
            }
            return output.toString();
        }
    }
}
