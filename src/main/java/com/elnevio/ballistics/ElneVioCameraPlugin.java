/*
 * Opens the capture screen and turns its result into the promise outcome the web layer receives.
 * getPhoto starts the screen, and the callback sorts the result into cancel, fallback or photo.
 * Photo work is posted to the bridge's task handler, which checks the returned path against the
 * cache directory and decodes the image at reduced size. It then turns the image upright from its
 * EXIF tag, shrinks it to at most 2200 px on the longer edge and returns it as a base64 JPEG data
 * URL.
 */
package com.elnevio.ballistics;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.Base64;

import androidx.activity.result.ActivityResult;
import androidx.exifinterface.media.ExifInterface;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

/**
 * Capacitor plugin that opens the camera screen and returns the captured photo.
 *
 * Resolves with { dataUrl, format } for a photo, or { fallback: true } when the capture
 * screen returns the fallback flag. Rejects with CANCELLED if the user backs out.
 */
@CapacitorPlugin(name = "ElneVioCamera")
public class ElneVioCameraPlugin extends Plugin {

    @PluginMethod
    public void getPhoto(PluginCall call) {
        Intent intent = new Intent(getContext(), ElneVioCameraActivity.class);
        // Boolean.TRUE.equals with a default of false means a missing or null option sends false
        // to the capture screen.
        intent.putExtra("guide", Boolean.TRUE.equals(call.getBoolean("guide", false)));
        // The string names the callback method below, so renaming captured without changing it
        // breaks the hand-off.
        startActivityForResult(call, intent, "captured");
    }

    @ActivityCallback
    private void captured(PluginCall call, ActivityResult result) {
        // With no saved call there is nothing to resolve or reject, so the result is dropped.
        if (call == null) return;

        Intent data = result.getData();
        // Any result code other than RESULT_OK, or a result with no intent, is reported as a
        // cancel.
        if (result.getResultCode() != Activity.RESULT_OK || data == null) {
            call.reject("User cancelled camera", "CANCELLED", (Exception) null);
            return;
        }

        if (data.getBooleanExtra("fallback", false)) {
            JSObject fallback = new JSObject();
            fallback.put("fallback", true);
            call.resolve(fallback);
            return;
        }

        // Process the photo on the bridge's handler.
        getBridge().taskHandler.post(() -> runProcessCapturedPhoto(data, call));
    }

    private void runProcessCapturedPhoto(Intent data, PluginCall call) {
        Bitmap bitmap = null;
        try {
            String requestedPath = data.getStringExtra("path");
            if (requestedPath == null) throw new IOException("No photo returned");

            // Accept only the app's own capture files in the cache directory.
            File picture = new File(requestedPath).getCanonicalFile();
            // Both paths are canonicalised, so ".." segments or links that lead elsewhere no
            // longer match. The photo must sit directly in the cache directory, not in a
            // subfolder.
            File captureDir = getContext().getCacheDir().getCanonicalFile();
            if (!picture.getParentFile().equals(captureDir) || !picture.getName().startsWith("elnevio-capture-")) {
                throw new IOException("Invalid capture path");
            }

            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(requestedPath, bounds);
            // The first pass reads only the header; a non-positive width or height means the file
            // is missing or not an image.
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) throw new IOException("Photo could not be read");

            // Downsample by powers of two until the longer edge is at most 4400 px.
            bounds.inSampleSize = 1;
            while (Math.max(bounds.outWidth, bounds.outHeight) / bounds.inSampleSize > 4400) bounds.inSampleSize *= 2;
            // For a 6000 x 4000 photo the loop stops at inSampleSize 2, since 6000 / 2 = 3000 is
            // within 4400, so about 3000 x 2000 is decoded. The flag must be cleared here, or the
            // second decode would again return only bounds.
            bounds.inJustDecodeBounds = false;
            bitmap = BitmapFactory.decodeFile(requestedPath, bounds);
            if (bitmap == null) throw new IOException("Photo could not be decoded");

            // Respect EXIF orientation, then bound the size before compressing.
            Bitmap oriented;
            ExifInterface exif = new ExifInterface(requestedPath);
            Matrix matrix = new Matrix();
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            // EXIF orientations 2, 4, 5 and 7 are mirrored.
            if (orientation == ExifInterface.ORIENTATION_FLIP_HORIZONTAL
                || orientation == ExifInterface.ORIENTATION_TRANSPOSE
                || orientation == ExifInterface.ORIENTATION_FLIP_VERTICAL
                || orientation == ExifInterface.ORIENTATION_TRANSVERSE) matrix.postScale(-1, 1);
            int degrees;
            // Mirrored tags pair a turn with the flip above. Tag 4, flip vertical, becomes a
            // left-right mirror followed by 180 degrees, which together mirror the image top to
            // bottom.
            switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                case ExifInterface.ORIENTATION_TRANSVERSE:
                    degrees = 90; break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                    degrees = 180; break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                case ExifInterface.ORIENTATION_TRANSPOSE:
                    degrees = 270; break;
                default:
                    degrees = 0;
            }
            matrix.postRotate(degrees);
            oriented = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            // createBitmap can return the source itself when the matrix changes nothing, so the
            // old bitmap is recycled only when a new one came back.
            if (oriented != bitmap) { bitmap.recycle(); bitmap = oriented; }

            // Continuing the example, a 3000 x 2000 bitmap gives scale 2200 / 3000 ≈ 0.733 and
            // becomes 2200 x 1467. Images already within 2200 px keep scale 1 and are not copied.
            float scale = Math.min(1f, 2200f / Math.max(bitmap.getWidth(), bitmap.getHeight()));
            if (scale < 1f) {
                // Math.max keeps a very thin image from rounding a side down to zero.
                int scaledWidth = Math.max(1, Math.round(bitmap.getWidth() * scale));
                int scaledHeight = Math.max(1, Math.round(bitmap.getHeight() * scale));
                Bitmap scaled = Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true);
                bitmap.recycle();
                bitmap = scaled;
            }

            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 95, bytes)) {
                throw new IOException("Could not prepare photo");
            }
            JSObject result = new JSObject();
            result.put("dataUrl", "data:image/jpeg;base64," + Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP));
            result.put("format", "jpeg");
            call.resolve(result);
            picture.delete();
        } catch (Exception e) {
            call.reject("Could not read captured photo. Please try again.", null, e);
        } finally {
            // The data URL is already built by this point, so recycling here frees the last bitmap
            // on success and on failure alike.
            if (bitmap != null) bitmap.recycle();
        }
    }
}
