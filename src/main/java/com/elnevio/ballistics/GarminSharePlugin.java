/*
 * Receives files shared to the app through Android send intents and copies each one into a private
 * inbox directory as a JSON entry. Each entry holds the file's name and its Base64 bytes, or an
 * error message in place of the bytes. load and handleOnNewIntent feed receive, which gathers URIs
 * on the calling thread and hands them to a single-thread executor; copy, storeError and write
 * build and save the entries there, then a sharedFiles event is sent. The web layer calls pending
 * to read the queued entries, acknowledge with an entry's id to delete it, and openShotView to
 * launch the Garmin app. The inbox directory is the state these paths share.
 */
package com.elnevio.ballistics;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Base64;

import app.capture.FileModifiedTimeFunction;
import app.capture.GarminShareTask;
import app.capture.PluginFileFilter;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

@CapacitorPlugin(name = "GarminShare")
public class GarminSharePlugin extends Plugin {

    // runs on one background thread only so received files are processed one at a time
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    @Override
    public void load() {
        // Handles the intent that started the activity; receive clears that intent's action, so if
        // the same intent object arrives again it stops at the action check.
        receive(getActivity().getIntent());
    }

    @Override
    public void handleOnNewIntent(Intent intent) {
        receive(intent);
    }

    // collects the shared URIs here and copies them on the worker thread
    private void receive(Intent incoming) {
        if (incoming == null) return;
        final String action = incoming.getAction();
        // Only the two send actions carry EXTRA_STREAM; any other intent, including one already
        // handled and cleared, returns here without queueing an entry or sending the event.
        if (!Intent.ACTION_SEND.equals(action) && !Intent.ACTION_SEND_MULTIPLE.equals(action)) return;
        final ArrayList<Uri> uris = new ArrayList<>();
        // If reading the extras throws, the URIs gathered before the failure are kept; an empty
        // list still reaches the worker and becomes an error entry.
        try {
            // SEND_MULTIPLE stores a list of URIs under EXTRA_STREAM, while SEND stores a single
            // URI there.
            if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
                ArrayList<Uri> streams = incoming.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                if (streams != null) uris.addAll(streams);
            } else {
                Uri one = incoming.getParcelableExtra(Intent.EXTRA_STREAM);
                if (one != null) uris.add(one);
            }
            // Clip data is read only when EXTRA_STREAM gave nothing, so the same file is not
            // collected from both places.
            if (uris.isEmpty() && incoming.getClipData() != null) {
                for (int i = 0; i < incoming.getClipData().getItemCount(); i++) {
                    Uri one = incoming.getClipData().getItemAt(i).getUri();
                    if (one != null) uris.add(one);
                }
            }
        } catch (Exception ignored) {}
        // clear the action so the same intent is not handled again
        incoming.setAction(null);
        // The list waits behind any earlier share, since the single worker runs its tasks in the
        // order they were submitted.
        worker.execute(() -> receive(uris));
    }

    private void receive(ArrayList<Uri> uris) {
        if (uris.isEmpty()) {
            storeError("No file received. In ShotView, export CSV or Excel, then share that file to ElneVio.");
        } else if (uris.size() > 5) {
            storeError("Share up to 5 Garmin files at a time.");
        } else {
            // LinkedHashSet drops repeated URIs but keeps the share order, so each distinct file
            // is copied once, in order.
            Set<Uri> unique = new LinkedHashSet<>(uris);
            for (Uri uri : unique) copy(uri);
        }
        // The event is sent whether files or only errors were stored; the true flag keeps it until
        // a listener consumes it, so a web layer that registers later still receives it.
        notifyListeners("sharedFiles", new JSObject(), true);
    }

    private void copy(Uri uri) {
        try {
            // The inbox is listed again for each URI, so entries written earlier in the same batch
            // are included in this listing.
            File[] pending = directory().listFiles(new PluginFileFilter(2));
            if (pending != null && pending.length >= 5) {
                throw new IOException("Shared-file inbox is full. Open ElneVio and finish or dismiss pending imports, then share again.");
            }
            // Only content URIs are read; a null URI or any other scheme, file included, becomes
            // an error entry through the catch below.
            if (uri == null || !"content".equals(uri.getScheme())) {
                throw new IOException("Export and share a CSV or Excel file from ShotView.");
            }

            String originalName = "Garmin export";
            // DISPLAY_NAME is the only column requested, so column 0 is that name; a null or empty
            // cursor leaves the default name, and a null column value is handled where the name is
            // stored.
            try (Cursor cursor = getContext().getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) originalName = cursor.getString(0);
            }
            byte[] data;
            try (InputStream input = getContext().getContentResolver().openInputStream(uri)) {
                if (input == null) throw new IOException("File permission unavailable. Share the file again.");
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int total = 0;
                // The size is counted as bytes arrive: exactly 5,000,000 bytes pass, while a
                // 5,000,001-byte file fails on the read that crosses the limit, before that chunk
                // is buffered.
                for (int read; (read = input.read(buffer)) != -1; ) {
                    total += read;
                    if (total > 5000000) throw new IOException("File exceeds 5 MB. Export one Garmin session at a time.");
                    output.write(buffer, 0, read);
                }
                // A stream that ends at once leaves total at 0 and is stored as an error, not as
                // an empty file.
                if (total == 0) throw new IOException("The shared file is empty.");
                data = output.toByteArray();
            }
            JSObject result = new JSObject();
            // The name is cut to its first 180 chars. A file at the 5,000,000-byte limit encodes
            // to 6,666,668 Base64 characters, which with the name and id still fits under
            // readQueueFile's 7,000,000-byte cap.
            result.put("name", originalName == null ? "Garmin export" : originalName.substring(0, Math.min(originalName.length(), 180)));
            result.put("data", Base64.encodeToString(data, Base64.NO_WRAP));
            write(result);
        } catch (Exception error) {
            // Every failure, including the size and scheme checks above, is queued as an error
            // entry that the web layer reads through pending like a file entry, and nothing is
            // thrown out of copy.
            storeError(error.getMessage() == null ? "Could not read the shared file. Share it again from ShotView." : error.getMessage());
        }
    }

    private void storeError(String message) {
        try {
            File[] pending = directory().listFiles(new PluginFileFilter(0));
            // When this listing returns six or more files, the message is dropped and nothing is
            // written; any exception in this method is swallowed as well.
            if (pending != null && pending.length >= 6) return;
            JSObject error = new JSObject();
            error.put("name", "Shared Garmin file");
            error.put("error", message);
            write(error);
        } catch (Exception ignored) {}
    }

    private void write(JSObject payload) throws IOException {
        // The random UUID names both the file and the payload's id field, and acknowledge needs
        // that id to delete the entry.
        String id = UUID.randomUUID().toString();
        payload.put("id", id);
        File temp = new File(directory(), id + ".tmp");
        File pending = new File(directory(), id + ".json");
        try (FileOutputStream output = new FileOutputStream(temp)) {
            output.write(payload.toString().getBytes(StandardCharsets.UTF_8));
            // The bytes are synced to storage before the rename, so a .json name appears only once
            // its entry is fully written.
            output.getFD().sync();
        }
        // write to a temporary file first, then rename it into place
        if (!temp.renameTo(pending)) {
            // After a failed rename the temp file is deleted and the exception goes to the caller:
            // copy's catch turns it into an error entry, and storeError's catch drops it.
            temp.delete();
            throw new IOException("Could not save shared file.");
        }
    }

    // file IO runs on the worker thread
    @PluginMethod
    public void pending(PluginCall call) {
        // GarminShareTask receives this plugin, the call and the value 1 and runs on the same
        // single worker that writes entries, so it cannot run at the same time as a copy.
        worker.execute(new GarminShareTask(this, call, 1));
    }

    private void runPending(PluginCall call) {
        try {
            JSONArray files = new JSArray();
            File[] pending = directory().listFiles(new PluginFileFilter(1));
            // A null listing, as when the directory cannot be read, resolves with an empty files
            // array.
            if (pending != null) {
                // Files are ordered by the long key FileModifiedTimeFunction gives each one, then
                // each is parsed as a JSON object; one unreadable or malformed entry fails the
                // whole call through the reject below.
                Arrays.sort(pending, java.util.Comparator.comparingLong(new FileModifiedTimeFunction()));
                for (File file : pending) files.put(new JSONObject(readQueueFile(file)));
            }
            JSObject result = new JSObject();
            result.put("files", files);
            call.resolve(result);
        } catch (Exception error) {
            call.reject("Could not read shared files. Reopen ElneVio.", null, error);
        }
    }

    private String readQueueFile(File file) throws IOException {
        try (InputStream input = new FileInputStream(file); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int total = 0;
            for (int read; (read = input.read(buffer)) != -1; ) {
                total += read;
                // Files over 7,000,000 bytes are refused; that cap is above the largest entry copy
                // can produce from a 5,000,000-byte file.
                if (total > 7_000_000) throw new IOException("Invalid shared-file size");
                output.write(buffer, 0, read);
            }
            return new String(output.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    // only UUID-shaped ids are accepted, so the file name stays inside the inbox directory
    @PluginMethod
    public void acknowledge(PluginCall call) {
        String id = call.getString("id", "");
        // UUID.toString yields 36 characters of lowercase hex digits and hyphens, which this
        // pattern accepts; a missing id defaults to the empty string and is rejected here, before
        // any work reaches the worker.
        if (!id.matches("[a-f0-9-]{36}")) { call.reject("Invalid import ID", null, null); return; }
        worker.execute(() -> runAcknowledge(id, call));
    }

    private void runAcknowledge(String id, PluginCall call) {
        File file = new File(directory(), id + ".json");
        // A file that is already gone still resolves, so acknowledging the same id twice succeeds.
        if (file.exists() && !file.delete()) { call.reject("Could not clear received file", null, null); return; }
        call.resolve();
    }

    @PluginMethod
    public void openShotView(PluginCall call) {
        // Starting the other app goes through the UI thread, while the file methods use the
        // worker.
        getActivity().runOnUiThread(new GarminShareTask(this, call, 0));
    }

    private void runOpenShotView(PluginCall call) {
        try {
            // getLaunchIntentForPackage returns null when the package is not installed or has no
            // launch activity, and the next check reports that case.
            Intent shotView = getContext().getPackageManager().getLaunchIntentForPackage("com.garmin.android.apps.shotview");
            if (shotView == null) {
                call.reject("ShotView was not found. Open Garmin ShotView from your phone's apps.", null, null);
                return;
            }
            getActivity().startActivity(shotView);
            call.resolve();
        } catch (Exception error) {
            call.reject("Could not open ShotView. Open it from your phone's apps.", null, error);
        }
    }

    public static boolean acceptJsonFile(File dir, String name) {
        // write gives finished entries the .json suffix, so a .tmp file that is still being
        // written never matches.
        return name.endsWith(".json");
    }

    public static boolean acceptJsonFileForCopy(File dir, String name) {
        return name.endsWith(".json");
    }

    public static boolean acceptJsonFileForError(File dir, String name) {
        return name.endsWith(".json");
    }

    public static void invokePending(GarminSharePlugin plugin, PluginCall call) {
        // Static entry point that lets code outside this class run the private runPending.
        plugin.runPending(call);
    }

    public static void invokeOpenShotView(GarminSharePlugin plugin, PluginCall call) {
        plugin.runOpenShotView(call);
    }

    private File directory() {
        File dir = new File(getContext().getFilesDir(), "garmin-shares");
        // The directory is created if it is missing, and mkdirs's result is not checked, so a
        // failure shows up later as a null listing or a write that throws.
        dir.mkdirs();
        return dir;
    }
}
