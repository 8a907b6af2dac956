/*
 * Answers the web layer's sync, feedback and update calls; the sync calls only report a
 * disconnected state or reject, while the update path does real work. installUpdate checks the
 * supplied URL, hash, version code and size on the calling thread, and may open the
 * unknown-sources settings screen instead. Otherwise it claims the shared updating flag and starts
 * a worker thread. The worker downloads to a fixed cache file, verifies it, renames it and hands
 * it to the UI thread, where the system installer is opened. The flag is released by the worker's
 * catch on failure, or by the installer step's finally.
 */
package com.elnevio.ballistics;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.elnevio.ballistics.range.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

@CapacitorPlugin(name = "ElneVioSync")
public class ElneVioSyncPlugin extends Plugin {
    /**
     * Claimed when a download is accepted and held until the installer launch was tried or the
     * attempt failed, so only one worker writes the shared .part file.
     */
    private final AtomicBoolean updating = new AtomicBoolean(false);

    /**
     * Shared result for the sync calls that succeed: each reports connected false and nothing
     * more.
     */
    private JSObject disconnected() {
        JSObject result = new JSObject();
        result.put("connected", false);
        return result;
    }

    @PluginMethod public void getConnection(PluginCall call) { call.resolve(disconnected()); }
    @PluginMethod public void beginConnection(PluginCall call) {
        call.reject("Online sync is not enabled in this range test build.", null, (Exception) null);
    }
    @PluginMethod public void pollConnection(PluginCall call) { call.resolve(disconnected()); }
    @PluginMethod public void openConnection(PluginCall call) {
        call.reject("Online sync is not enabled in this range test build.", null, (Exception) null);
    }
    @PluginMethod public void enableAutomatic(PluginCall call) {
        call.reject("Online sync is not enabled in this range test build.", null, (Exception) null);
    }

    @PluginMethod public void disconnect(PluginCall call) { call.resolve(disconnected()); }
    @PluginMethod public void scheduleUpload(PluginCall call) { call.resolve(); }

    @PluginMethod
    public void feedbackDevice(PluginCall call) {
        JSObject result = new JSObject();
        result.put("model", Build.MANUFACTURER + " " + Build.MODEL);
        result.put("system", "Android " + Build.VERSION.RELEASE);
        call.resolve(result);
    }

    @PluginMethod
    public void openFreeDownload(PluginCall call) {
        call.reject("Use Check for Updates to verify the current installer first.", null, (Exception) null);
    }

    @PluginMethod
    public void openPlayStore(PluginCall call) {
        try {
            // Opens the private update folder rather than a Play Store listing.
            getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                "https://drive.google.com/drive/folders/YOUR_FOLDER_ID?authuser=support%40mail.example")));
            call.resolve();
        } catch (Exception e) {
            call.reject("Could not open the private update.", null, (Exception) null);
        }
    }

    @PluginMethod
    public void openPrivateInstaller(PluginCall call) {
        String fileId = call.getString("fileId", "");
        // The default empty string fails this pattern, so a missing fileId is rejected like a
        // malformed one. Only 10 to 100 letters, digits, underscores or hyphens pass, which keeps
        // the value a single path segment.
        if (!fileId.matches("[a-zA-Z0-9_-]{10,100}")) {
            call.reject("Invalid installer link.", null, (Exception) null);
            return;
        }
        // Uri.Builder encodes each path part and the query value, rather than joining strings by
        // hand.
        Uri uri = Uri.parse("https://drive.google.com").buildUpon()
            .appendPath("file").appendPath("d").appendPath(fileId).appendPath("view")
            .appendQueryParameter("authuser", "support@mail.example").build();
        try {
            getActivity().startActivity(new Intent(Intent.ACTION_VIEW, uri));
            call.resolve();
        } catch (Exception e) {
            call.reject("Could not open the private installer.", null, (Exception) null);
        }
    }

    @PluginMethod
    public void openFeedback(PluginCall call) {
        try {
            // Percent-encoding keeps characters such as & or ? in user text from splitting the
            // mailto query.
            Uri uri = Uri.parse("mailto:support@mail.example" +
                "?subject=" + Uri.encode(call.getString("subject", "ElneVio feedback")) +
                "&body=" + Uri.encode(call.getString("body", "")));
            getActivity().startActivity(new Intent(Intent.ACTION_SENDTO, uri));
            call.resolve();
        } catch (Exception e) {
            call.reject("No email app could open the draft.", null, (Exception) null);
        }
    }

    @PluginMethod
    public void installUpdate(PluginCall call) {
        // Builds with elnevio_play_store set never reach the download path.
        if (getContext().getResources().getBoolean(R.bool.elnevio_play_store)) {
            // openPlayStore settles this same call, so returning at once avoids a second resolve
            // or reject.
            openPlayStore(call);
            return;
        }
        String url = call.getString("url", "");
        String sha256 = call.getString("sha256", "");
        // Missing numbers default to 0, which the checks below reject.
        Integer versionCode = call.getInt("versionCode", 0);
        Integer sizeBytes = call.getInt("sizeBytes", 0);
        // Only accept an HTTPS installer from the update host with a known version, size and SHA-256.
        try {
            // A malformed URL throws and gets the same rejection. A path that passes looks like
            // "/downloads/ElneVio-1.2.3-range-test4.apk". An explicit port, user info, query or
            // fragment is refused.
            URL parsed = new URL(url);
            // Each test fails closed. For example, sha256 must be exactly 64 lowercase hex
            // characters, the same form hex produces, so an uppercase hash is refused even for the
            // right file.
            if (!parsed.getProtocol().equals("https") ||
                !parsed.getHost().equals("updates.example") ||
                parsed.getPort() != -1 || parsed.getUserInfo() != null ||
                parsed.getQuery() != null || parsed.getRef() != null ||
                !parsed.getPath().matches("/downloads/ElneVio-\\d+(?:\\.\\d+){1,3}-range-test\\d+\\.apk") ||
                versionCode <= 0 || sha256 == null ||
                !sha256.matches("[a-f0-9]{64}") ||
                sizeBytes <= 0 || sizeBytes > 200000000) {
                call.reject("Unrecognized update information. Check for updates again.", null, (Exception) null);
                return;
            }
        } catch (Exception e) {
            call.reject("Unrecognized update information. Check for updates again.", null, (Exception) null);
            return;
        }
        // canRequestPackageInstalls exists from API 26. This branch runs before the updating flag
        // is claimed, and nothing resumes the download afterwards, so the caller has to call
        // installUpdate again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            !getContext().getPackageManager().canRequestPackageInstalls()) {
            getActivity().runOnUiThread(() -> runOpenUnknownSourcesSettings(call));
            return;
        }
        // compareAndSet claims the flag atomically, so of two overlapping calls only one starts a
        // worker and the other is rejected at once.
        if (!updating.compareAndSet(false, true)) {
            call.reject("An update is already downloading.", null, (Exception) null);
            return;
        }

        new Thread(() -> runDownloadUpdate(url, sizeBytes, sha256, versionCode, call), "elnevio-update").start();
    }

    private void runOpenUnknownSourcesSettings(PluginCall call) {
        try {
            getActivity().startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + getContext().getPackageName())));
            JSObject result = new JSObject();
            result.put("state", "permission");
            call.resolve(result);
        } catch (Exception e) {
            call.reject("Open Android settings and allow ElneVio Range to install updates.", null, (Exception) null);
        }
    }

    // Downloads the installer, then checks size, hash, package name, version and signing certificate.
    private void runDownloadUpdate(String url, Integer sizeBytes, String sha256, Integer versionCode, PluginCall call) {
        HttpURLConnection connection = null;
        // A fixed name works because only one worker runs at a time; FileOutputStream truncates
        // any leftover from an earlier attempt.
        File temporaryFile = new File(getContext().getCacheDir(), "elnevio-update.part");
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // With redirects off, a 3xx answer fails the HTTP_OK check, so bytes can only come
            // from the URL that passed validation.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("Download unavailable. Try again.");
            }
            MessageDigest hash = MessageDigest.getInstance("SHA-256");
            int totalBytes = 0;
            try (InputStream input = connection.getInputStream();
                 FileOutputStream output = new FileOutputStream(temporaryFile)) {
                byte[] buffer = new byte[65536];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    totalBytes += count;
                    // Checked per chunk, so an oversized or endless body stops as soon as it
                    // passes the promised size, before that chunk is written.
                    if (totalBytes > sizeBytes) throw new IOException("Installer size mismatch.");
                    hash.update(buffer, 0, count);
                    output.write(buffer, 0, count);
                }
                // Flushes the file to storage before the package manager parses it.
                output.getFD().sync();
            }
            // A short body gets through the loop but fails here, so the file must match the
            // promised size exactly.
            if (totalBytes != sizeBytes || !hex(hash.digest()).equals(sha256)) {
                throw new IOException("Installer verification failed. Check for updates again.");
            }

            PackageManager packageManager = getContext().getPackageManager();
            int signatureFlags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
            PackageInfo installed = packageManager.getPackageInfo(getContext().getPackageName(), signatureFlags);
            PackageInfo candidate = packageManager.getPackageArchiveInfo(temporaryFile.getAbsolutePath(), signatureFlags);
            // A null candidate means the file could not be parsed. Otherwise it must carry this
            // app's package name and exactly the promised version code. Its version must be
            // strictly above the installed one, and it needs the same single signing certificate.
            // With 41 installed and 42 promised, it passes only if the file itself says 42.
            if (candidate == null ||
                !installed.packageName.equals(candidate.packageName) ||
                code(candidate) != versionCode ||
                code(candidate) <= code(installed) ||
                !Arrays.equals(certificate(installed), certificate(candidate))) {
                throw new IOException("Installer is not a compatible newer ElneVio update.");
            }

            // versionCode 42 gives ElneVio-Range-42.apk; an existing file of that name is deleted
            // first so renameTo can succeed.
            File installerFile = new File(getContext().getCacheDir(), "ElneVio-Range-" + versionCode + ".apk");
            if (installerFile.exists() && !installerFile.delete()) {
                throw new IOException("Could not replace temporary installer.");
            }
            if (!temporaryFile.renameTo(installerFile)) {
                throw new IOException("Could not prepare installer.");
            }

            getActivity().runOnUiThread(() -> runOpenInstaller(installerFile, call));
        } catch (Exception e) {
            //noinspection ResultOfMethodCallIgnored
            temporaryFile.delete();
            updating.set(false);
            // The IOExceptions above carry user-facing text that is passed straight through. Other
            // exceptions pass their own message, and only a null message falls back to the generic
            // text.
            call.reject(e.getMessage() == null ? "Update failed. Try again." : e.getMessage(), null, (Exception) null);
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private void runOpenInstaller(File installerFile, PluginCall call) {
        try {
            // getUriForFile throws if no FileProvider with this authority covers the cache
            // directory. That error, like a missing installer app, ends in the rejection below.
            Uri uri = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".fileprovider", installerFile);
            Intent install = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            getActivity().startActivity(install);
            JSObject result = new JSObject();
            result.put("state", "installer");
            call.resolve(result);
        } catch (Exception e) {
            call.reject("Android could not open the installer. Try again.", null, (Exception) null);
        } finally {
            // Cleared whether or not the installer opened, so a later call can start a fresh
            // download.
            updating.set(false);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        // Masking with 255 turns negative bytes into 0 to 255, so -1 prints as ff; a 32-byte
        // SHA-256 digest gives 64 characters.
        for (byte value : bytes) text.append(String.format("%02x", value & 255));
        return text.toString();
    }

    /**
     * Throws unless there is exactly one signer, so an APK with several signers or none fails the
     * comparison instead of comparing only its first key.
     */
    private static byte[] certificate(PackageInfo packageInfo) throws IOException {
        Signature[] signatures = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
            ? packageInfo.signingInfo.getApkContentsSigners()
            : packageInfo.signatures;
        if (signatures == null || signatures.length != 1) {
            throw new IOException("Invalid signing identity.");
        }
        return signatures[0].toByteArray();
    }

    /**
     * From API 28 the long code also holds the major version in its upper 32 bits; older releases
     * give only the int versionCode.
     */
    private static long code(PackageInfo packageInfo) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
            ? packageInfo.getLongVersionCode()
            : packageInfo.versionCode;
    }
}
