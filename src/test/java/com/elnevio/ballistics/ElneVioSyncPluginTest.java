/*
 * Drives the ElneVioSync plug-in through Calls against a MainActivity built under Robolectric.
 * Each test then checks the resolved data or the rejection message, and the intent the activity
 * started, if there was one. The install-update tests share one flow. request builds the call's
 * JSON with a real SHA-256 of chosen bytes, and allowInstallsOfArchiveSignedBy grants the install
 * permission and tells the shadow package manager what the downloaded archive holds. An UpdateHost
 * opened for PATH with INSTALLER is closed when its try block ends. Tests that end with a null
 * getNextStartedActivity prove that a refused call opened nothing.
 */
package com.elnevio.ballistics;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.provider.Settings;

import com.getcapacitor.JSObject;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import updates.UpdateHost;

@RunWith(RobolectricTestRunner.class)
public class ElneVioSyncPluginTest {
    /** The example from installUpdate's own comment, which its path check must accept. */
    private static final String PATH = "/downloads/ElneVio-1.2.3-range-test4.apk";
    /**
     * These bytes are served by UpdateHost and hashed by request; the success test expects the
     * cached installer to equal them exactly.
     */
    private static final byte[] INSTALLER = "installer bytes".getBytes();
    /**
     * JUnit makes a new test instance for each test method, so every test starts with its own
     * activity and its own queue of started activities.
     */
    private final MainActivity activity = Robolectric.setupActivity(MainActivity.class);

    /**
     * Calls the named method of the plug-in registered as ElneVioSync with the given JSON; callers
     * pass the result to Calls.resolved or Calls.rejected to get the answer.
     */
    private JSObject sync(String method, String json) throws Exception {
        return Calls.call(activity, "ElneVioSync", method, json);
    }

    @Test
    public void connectionCallsReportNotConnectedOrReject() throws Exception {
        // These three calls must resolve with connected set to false rather than reject.
        for (String method : new String[] {"getConnection", "pollConnection", "disconnect"}) {
            assertEquals(false, Calls.resolved(sync(method, "{}")).getBoolean("connected"));
        }
        // These three must reject with the single message for builds without online sync, while
        // scheduleUpload below only has to resolve.
        for (String method : new String[] {"beginConnection", "openConnection", "enableAutomatic"}) {
            assertEquals("Online sync is not enabled in this range test build.", Calls.rejected(sync(method, "{}")));
        }
        Calls.resolved(sync("scheduleUpload", "{}"));
    }

    @Test
    public void feedbackDeviceGivesModelAndAndroidVersion() throws Exception {
        // The expected model joins manufacturer and model with one space, and the system prefixes
        // the release with Android.
        ShadowBuild.setManufacturer("Google");
        ShadowBuild.setModel("Pixel 8");
        ShadowBuild.setVersionRelease("15");
        assertEquals("{\"model\":\"Google Pixel 8\",\"system\":\"Android 15\"}",
            Calls.resolved(sync("feedbackDevice", "{}")).toString());
    }

    @Test
    public void feedbackDraftKeepsAmpersandQuestionMarkAndHash() throws Exception {
        // Subject and body carry the ampersand, question mark and hash that would break the
        // address URI if left unencoded.
        Calls.resolved(sync("openFeedback", "{subject: 'A&B? #1', body: 'x=1&y=2?#z'}"));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, intent.getAction());
        // A null fragment shows the hash signs were encoded instead of starting a fragment.
        assertNull(intent.getData().getFragment());
        // Splitting on the question mark must yield just the address and the query, which holds
        // only if question marks inside the values were encoded.
        String[] address = intent.getData().getEncodedSchemeSpecificPart().split("\\?");
        assertEquals("support@mail.example", address[0]);
        Map<String, String> fields = new HashMap<>();
        // Each field is cut at its first equals sign and its value decoded; an unencoded ampersand
        // in a value would split it into extra fields and fail the map comparison.
        for (String field : address[1].split("&")) {
            fields.put(field.substring(0, field.indexOf('=')), Uri.decode(field.substring(field.indexOf('=') + 1)));
        }
        assertEquals(Map.of("subject", "A&B? #1", "body", "x=1&y=2?#z"), fields);
    }

    @Test
    public void installerLinkAndUpdateFolderOpen() throws Exception {
        // An ID of letters, digits, underscore and hyphen is accepted and placed in a file view
        // link whose authuser parameter has the at sign encoded as %40.
        Calls.resolved(sync("openPrivateInstaller", "{fileId: '1AbC_de-F234'}"));
        assertEquals("https://drive.google.com/file/d/1AbC_de-F234/view?authuser=support%40mail.example",
            shadowOf(activity).getNextStartedActivity().getDataString());
        Calls.resolved(sync("openPlayStore", "{}"));
        // Only the folders prefix is checked, so this test does not fix the folder ID itself.
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().startsWith("https://drive.google.com/drive/folders/"));
    }

    @Test
    public void badInstallerLinkAndFreeDownloadAreRefused() throws Exception {
        // A dot-dot prefix makes the ID invalid, and the free download is refused until an update
        // check has run; neither call may start an activity.
        assertEquals("Invalid installer link.", Calls.rejected(sync("openPrivateInstaller", "{fileId: '../1AbC_de-F234'}")));
        assertEquals("Use Check for Updates to verify the current installer first.", Calls.rejected(sync("openFreeDownload", "{}")));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void installUpdateRefusesUnrecognizedUpdateInformation() throws Exception {
        // A well-formed value of 64 lowercase hex digits, so each request below differs from a
        // valid shape in one field only.
        String hash = "0".repeat(64);
        // In order, the variants are a URL that does not parse, another host, an explicit port
        // 443, a query string, a dot-dot path segment, an uppercase digest, a size of 200000001
        // bytes and a version code of 0.
        String[] requests = {
            "url: 'not a url', sha256: '" + hash + "', sizeBytes: 10, versionCode: 2",
            "url: 'https://updates.example.org" + PATH + "', sha256: '" + hash + "', sizeBytes: 10, versionCode: 2",
            "url: 'https://updates.example:443" + PATH + "', sha256: '" + hash + "', sizeBytes: 10, versionCode: 2",
            "url: 'https://updates.example" + PATH + "?v=2', sha256: '" + hash + "', sizeBytes: 10, versionCode: 2",
            "url: 'https://updates.example/downloads/../ElneVio-1.2.3-range-test4.apk', sha256: '" + hash + "', sizeBytes: 10, versionCode: 2",
            "url: 'https://updates.example" + PATH + "', sha256: '" + hash.toUpperCase().replace('0', 'A') + "', sizeBytes: 10, versionCode: 2",
            "url: 'https://updates.example" + PATH + "', sha256: '" + hash + "', sizeBytes: 200000001, versionCode: 2",
            "url: 'https://updates.example" + PATH + "', sha256: '" + hash + "', sizeBytes: 10, versionCode: 0",
        };
        for (String request : requests) {
            // The request text is the assertion message, so a failure names the variant that got
            // through.
            assertEquals(request, "Unrecognized update information. Check for updates again.",
                Calls.rejected(sync("installUpdate", "{" + request + "}")));
        }
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void installUpdateWithoutPermissionOpensUnknownSourcesSettings() throws Exception {
        // The install permission was never granted here and no UpdateHost is open, yet the call
        // resolves with state permission instead of rejecting.
        assertEquals("permission", Calls.resolved(sync("installUpdate", request(2, INSTALLER.length, INSTALLER))).getString("state"));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // The settings screen is opened for this app's own package, given as a package: URI.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, intent.getAction());
        assertEquals("package:com.elnevio.ballistics.range", intent.getDataString());
    }

    // androidx's FileProvider keeps the first roots it reads for the whole sandbox, and Robolectric
    // gives each test another cache folder, so this is the only test that may reach the installer.
    @Test
    public void installUpdateDownloadsChecksAndOpensTheInstaller() throws Exception {
        // The installed app and the archive description share one signer, and the archive reports
        // version 2, matching versionCode 2 in the request.
        allowInstallsOfArchiveSignedBy("01ff");
        try (UpdateHost host = new UpdateHost(PATH, INSTALLER)) {
            // Resolving with state installer needs the download to match both the size and the
            // SHA-256 that request computed from INSTALLER.
            assertEquals("installer", Calls.resolved(sync("installUpdate", request(2, INSTALLER.length, INSTALLER))).getString("state"));
        }
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        // The installer is offered through the app's FileProvider under the updates path, with a
        // name carrying version 2; the last assertion finds that name in the cache folder holding
        // exactly INSTALLER.
        assertEquals("content://com.elnevio.ballistics.range.fileprovider/updates/ElneVio-Range-2.apk", intent.getDataString());
        // The read grant lets the opened installer read the content URI, which the FileProvider
        // otherwise withholds.
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertArrayEquals(INSTALLER, Files.readAllBytes(new File(activity.getCacheDir(), "ElneVio-Range-2.apk").toPath()));
    }

    @Test
    public void installUpdateRefusesWrongOrOversizedOrForeignInstallersAndLeavesNoFile() throws Exception {
        // The installed app and the archive are both signed by 02ff here, until the app is
        // re-signed further down.
        allowInstallsOfArchiveSignedBy("02ff");
        try (UpdateHost host = new UpdateHost(PATH, INSTALLER)) {
            // Each refusal breaks one condition in turn: bytes whose hash differs from the
            // requested digest, a requested size one byte short, a requested version 3 against the
            // archive's 2, and last a signer mismatch made by re-signing the installed app with
            // 01ff while the archive keeps 02ff.
            assertEquals("Installer verification failed. Check for updates again.", Calls.rejected(sync("installUpdate", request(2, INSTALLER.length, "other".getBytes()))));
            assertEquals("Installer size mismatch.", Calls.rejected(sync("installUpdate", request(2, INSTALLER.length - 1, INSTALLER))));
            assertEquals("Installer is not a compatible newer ElneVio update.", Calls.rejected(sync("installUpdate", request(3, INSTALLER.length, INSTALLER))));
            shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).signingInfo = signedBy("01ff");
            assertEquals("Installer is not a compatible newer ElneVio update.", Calls.rejected(sync("installUpdate", request(2, INSTALLER.length, INSTALLER))));
        }
        // An empty cache folder shows that no refused download, partial file included, was left
        // behind.
        assertEquals(0, activity.getCacheDir().list().length);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /**
     * Builds installUpdate's JSON for PATH on the update host, using the digest of hashed, which
     * callers can make differ from the served bytes to force a mismatch; %02x prints each of the
     * 32 digest bytes as two lowercase hex digits, negative bytes included, giving 64 characters.
     */
    private static String request(int versionCode, int sizeBytes, byte[] hashed) throws Exception {
        StringBuilder hash = new StringBuilder();
        for (byte value : MessageDigest.getInstance("SHA-256").digest(hashed)) hash.append(String.format("%02x", value));
        return "{url: 'https://updates.example" + PATH + "', sha256: '" + hash + "', sizeBytes: " + sizeBytes + ", versionCode: " + versionCode + "}";
    }

    /**
     * Grants the install permission and signs the installed app with the given certificate. Under
     * Robolectric getPackageArchiveInfo cannot read an archive's signer, so the downloaded file is
     * described to the package manager as version 2 of this app, signed with that certificate.
     */
    private void allowInstallsOfArchiveSignedBy(String certificate) {
        PackageManager packageManager = activity.getPackageManager();
        shadowOf(packageManager).setCanRequestPackageInstalls(true);
        shadowOf(packageManager).getInternalMutablePackageInfo(activity.getPackageName()).signingInfo = signedBy(certificate);
        PackageInfo archive = new PackageInfo();
        archive.packageName = activity.getPackageName();
        archive.setLongVersionCode(2);
        archive.signingInfo = signedBy(certificate);
        // The description is keyed by the absolute path of elnevio-update.part in the cache
        // folder, so the package manager returns it only when that exact file is queried.
        shadowOf(packageManager).setPackageArchiveInfo(new File(activity.getCacheDir(), "elnevio-update.part").getAbsolutePath(), archive);
    }

    /** A signer with one certificate; the start gives it to the installed app too. */
    static SigningInfo signedBy(String certificate) {
        SigningInfo signingInfo = new SigningInfo();
        // Signature(String) reads its text as pairs of hex digits, so the certificate strings must
        // have an even number of them.
        shadowOf(signingInfo).setSignatures(new Signature[] {new Signature(certificate)});
        return signingInfo;
    }
}
