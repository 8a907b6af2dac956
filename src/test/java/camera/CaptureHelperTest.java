/*
 * Checks CaptureHelper's separate behaviours under Robolectric, each reached through a static call
 * or through the kind number given to its constructor: logging gated by the config, plugin lookup
 * by a loose alias, file overwrite, style creation, profile installer logging, view model creation
 * and image conversion. Logged output is read back from ShadowLog, and the image tests build their
 * JPEG input in memory.
 */
package camera;

import static org.junit.Assert.*;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.net.Uri;
import android.util.Size;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelStore;

import com.getcapacitor.CapConfig;

import filesystem.PluginInfo;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import z.s0_2;

@RunWith(RobolectricTestRunner.class)
public class CaptureHelperTest {
    private final Context app = RuntimeEnvironment.getApplication();

    private static List<String> logs(String tag) {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            // Each entry is the Log priority number, then the message, then "!" if a throwable was
            // logged, so "6failed!" is an error with an exception and "3on" a debug line.
            lines.add(item.type + item.msg + (item.throwable == null ? "" : "!"));
        }
        return lines;
    }

    /** A 40x30 JPEG whose Exif orientation says 90 degrees. */
    private static ByteBuffer jpeg() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", out);
        byte[] image = out.toByteArray();
        byte[] exif = {-1, -31, 0, 34, 'E', 'x', 'i', 'f', 0, 0, 'M', 'M', 0, 42, 0, 0, 0, 8,
            0, 1, 1, 18, 0, 3, 0, 0, 0, 1, 0, 6, 0, 0, 0, 0, 0, 0};
        // The segment goes in right after the JPEG's two-byte start marker, so it becomes the
        // first segment that an Exif reader finds, ahead of what ImageIO wrote.
        return ByteBuffer.allocate(image.length + exif.length).put(image, 0, 2).put(exif).put(image, 2, image.length - 2);
    }

    @Test
    public void loggingFollowsTheConfigFlag() {
        CaptureHelper.error("no config");
        CaptureHelper.config = new CapConfig(false);
        CaptureHelper.warn("off");
        CaptureHelper.debug("off");
        CaptureHelper.error("off", new Exception());
        CaptureHelper.config = new CapConfig(true);
        CaptureHelper.logDebug("Capacitor", "on");
        CaptureHelper.error("Capacitor", "failed", new Exception());
        CaptureHelper.config = null;
        // With no config the error still shows, with a false flag warn, debug and error log
        // nothing, and with a true flag debug and error both log. The config is reset to null
        // first so the static state does not leak into other tests.
        assertEquals(List.of("6no config", "3on", "6failed!"), logs("Capacitor"));
        assertEquals("Capacitor/Camera/Photo", CaptureHelper.buildTag("Camera", "Photo"));
        assertEquals("Capacitor", CaptureHelper.buildTag());
    }

    @Test
    public void findsPluginsByNameOrAliasLoosely() {
        assertNull(CaptureHelper.findByAlias(" "));
        assertSame(PluginInfo.SHARE, CaptureHelper.findByAlias("Share"));
        assertSame(PluginInfo.FILESYSTEM, CaptureHelper.findByAlias("com.capacitorjs.plugins.FileSystem.filesystemPlugin"));
        assertEquals("filesystem", CaptureHelper.normalizeAlias("File_System-2"));
    }

    @Test
    public void overwriteFileReplacesTheTarget() throws Exception {
        File out = new File(app.getCacheDir(), "out");
        File dst = new File(app.getCacheDir(), "dst");
        Files.writeString(out.toPath(), "new");
        Files.writeString(dst.toPath(), "old");
        assertEquals(Uri.fromFile(dst), CaptureHelper.overwriteFile(out, dst));
        assertEquals("new", Files.readString(dst.toPath()));
        // A second call with the same pair is expected to throw z.p0_2 naming the destination, and
        // to leave no destination file behind.
        assertEquals("Failed to overwrite the file: " + dst.getAbsolutePath(),
            assertThrows(z.p0_2.class, () -> CaptureHelper.overwriteFile(out, dst)).getMessage());
        assertFalse(dst.exists());
    }

    @Test
    public void createsCalendarItemStyleFromAStyleOnly() {
        assertEquals("Cannot create a CalendarItemStyle with a styleResId of 0",
            assertThrows(IllegalArgumentException.class, () -> CaptureHelper.createCalendarItemStyle(app, 0)).getMessage());
        // Any nonzero style gives an item of kind 21, and only the zero id is refused.
        assertEquals(21, CaptureHelper.createCalendarItemStyle(app, android.R.style.Widget_Material_Button).kind);
    }

    @Test
    public void logsProfileInstallerResultsUnlessKind22() {
        CaptureHelper helper = new CaptureHelper(1);
        helper.H();
        helper.N(1, null);
        helper.N(7, new Exception());
        helper.N(9, null);
        new CaptureHelper(22).H();
        new CaptureHelper(22).N(2, null);
        // Kind 1 logs H's diagnostic and each N result at debug, except code 7, which is an error
        // carrying its exception, and code 9, which logs an empty message. Both kind 22 calls must
        // add nothing.
        assertEquals(List.of("3DIAGNOSTIC_PROFILE_IS_COMPRESSED", "3RESULT_INSTALL_SUCCESS", "6RESULT_IO_EXCEPTION!", "3"),
            logs("ProfileInstaller"));
    }

    @Test
    public void createsTheViewModelOfItsKind() {
        ViewModelProvider provider = new ViewModelProvider(new ViewModelStore(), new CaptureHelper(14));
        assertTrue(provider.get(androidx.fragment.app.r0_2.class).a);
        // Kind 3 returns c2.a_2 even when the plain ViewModel class is asked for.
        assertTrue(new CaptureHelper(3).create(ViewModel.class) instanceof c2.a_2);
    }

    @Test
    public void kinds2And7ConvertImages() throws Exception {
        s0_2 yuv = new s0_2(35, 640, 480, null, ByteBuffer.allocate(1));
        Bitmap fromYuv = (Bitmap) new CaptureHelper(2).apply(new j0.b_2(yuv, null, 35, null, null, 90, null, null));
        // A turn of 90 swaps the sides, 640x480 to 480x640 and 40x30 to 30x40, and each source
        // image must be closed after conversion.
        assertEquals(List.of(480, 640, true), List.of(fromYuv.getWidth(), fromYuv.getHeight(), yuv.closed));
        s0_2 jpeg = new s0_2(256, 40, 30, null, jpeg());
        Bitmap fromJpeg = (Bitmap) new CaptureHelper(2).apply(new j0.b_2(jpeg, null, 256, null, null, 90, null, null));
        assertEquals(List.of(30, 40, true), List.of(fromJpeg.getWidth(), fromJpeg.getHeight(), jpeg.closed));
        // Kind 7: Exif says 90, the target 180, so size and crop turn by the other 90.
        a0.d_2.Request request = new a0.d_2.Request(new Rect(0, 0, 20, 10), 180, new Matrix());
        j0.b_2 p = (j0.b_2) new CaptureHelper(7).apply(new a0.d_2(request, new s0_2(256, 40, 30, null, jpeg())));
        // The 40x30 frame turns clockwise by 90, so a point (x, y) goes to (30 - y, x): x 0..20
        // and y 0..10 become x 20..30 and y 0..20, which gives Rect(20, 0, 30, 20). Width and
        // height swap to 30x40, and the degrees left to apply are 180 - 90 = 90.
        assertEquals(List.of(new Size(30, 40), new Rect(20, 0, 30, 20), 90), List.of(p.size, p.cropRect, p.rotationDegrees));
    }
}
