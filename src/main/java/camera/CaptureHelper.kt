/*
 * Plays several roles at once, and the integer `kind` fixed at construction picks the behaviour of
 * the shared methods. It acts as a ViewModel factory, a callback that logs profile-install
 * results, a Function that turns image packets into bitmaps or geometry-adjusted packets, and a
 * camera control whose methods return fixed defaults. The companion object adds file overwrite,
 * plugin alias lookup, a style builder, and logging helpers. The logging helpers all read the
 * mutable static `config`, so setting or clearing it takes effect on the next call. Nothing is
 * cached between calls except the two static fields.
 */
package camera

import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.graphics.Bitmap
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.RectF
import android.hardware.camera2.CaptureResult
import android.net.Uri
import android.text.TextUtils
import android.util.Log
import android.util.Size

import androidx.camera.core.ImageProcessingUtil
import androidx.arch.core.util.Function
import androidx.camera.core.internal.compat.quirk.ImageCaptureRotationOptionQuirk
import androidx.core.util.Preconditions
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.recyclerview.widget.RecyclerView
import com.google.common.util.concurrent.ListenableFuture

import filesystem.PluginInfo

import java.io.ByteArrayInputStream
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.util.Collections
import java.util.Locale

import z.f1
import z.p0_2
import z.s0_2

/**
 * Kinds checked in the methods below: 22 silences H and N, 14 picks the factory's model, and 2 and
 * 7 pick the apply conversions. Any other value takes the default branch of each method.
 */
open class CaptureHelper(@JvmField val kind: Int) : ViewModelProvider.Factory, b0.q_2, b0.w_2, d2.d_2, Function<Any?, Any?>,
    e5.b0_2 {

    /**
     * The view is ignored and kind becomes 27, which no branch tests, so every kind-dependent
     * method takes its default path.
     */
    constructor(view: RecyclerView) : this(27)

    private fun ignoreDiagnostic() {}

    private fun ignoreResult(resCode: Int, resData: Any?) {}

    @Suppress("DEPRECATION")
    @Throws(PackageManager.NameNotFoundException::class)
    open fun getSignatures(pm: PackageManager, packageName: String): Array<Signature>? {
        return pm.getPackageInfo(
            packageName, PackageManager.GET_SIGNATURES
        ).signatures
    }

    /**
     * Returns false for every input, empty text included.
     */
    open fun isSensitive(text: CharSequence): Boolean {
        return false
    }

    /**
     * Logs the diagnostic for every kind except 22.
     */
    override fun H() {
        when (kind) {
            22 -> {}
            else -> Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED")
        }
    }

    /**
     * Maps the result code to its name and logs it; kind 22 drops the result.
     */
    override fun N(resCode: Int, resData: Any?) {
        when (kind) {
            22 -> {}
            else -> {
                // Codes not listed, such as 0 or 9, map to an empty string, which is still logged
                // at debug level.
                when (resCode) {
                    1 -> "RESULT_INSTALL_SUCCESS"
                    2 -> "RESULT_ALREADY_INSTALLED"
                    3 -> "RESULT_UNSUPPORTED_ART_VERSION"
                    4 -> "RESULT_NOT_WRITABLE"
                    5 -> "RESULT_DESIRED_FORMAT_UNSUPPORTED"
                    6 -> "RESULT_BASELINE_PROFILE_NOT_FOUND"
                    7 -> "RESULT_IO_EXCEPTION"
                    8 -> "RESULT_PARSE_EXCEPTION"
                    10 -> "RESULT_INSTALL_SKIP_FILE_SUCCESS"
                    11 -> "RESULT_DELETE_SKIP_FILE_SUCCESS"
                    else -> ""
                }.also {
                    // Failures carry their exception in resData
                    if (resCode == 6 || resCode == 7 || resCode == 8) {
                        // resData must be a Throwable or null here, because the nullable cast
                        // passes only those.
                        Log.e("ProfileInstaller", it, resData as Throwable?)
                    } else {
                        Log.d("ProfileInstaller", it)
                    }
                }
            }
        }
    }

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // modelClass is not consulted, so the caller must ask for the type that matches this kind.
        return when (kind) {
            14 -> androidx.fragment.app.r0_2(true) as T
            else -> c2.a_2() as T
        }
    }

    override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T {
        // The extras are ignored and the result is the same as the one-argument overload.
        return create(modelClass)
    }

    override fun apply(data: Any?): Any? {
        return when (kind) {
            2 -> {
                // Convert a YUV or JPEG postview image into an upright bitmap
                val packet = data as j0.b_2
                // Declared outside try so that finally can close it; it stays null on the JPEG
                // path.
                var imageReader: f1? = null
                try {
                    val format = packet.format
                    val rotationDegrees = packet.rotationDegrees
                    val bitmap: Bitmap
                    if (format == ImageFormat.YUV_420_888) {
                        val yuvImage = packet.data as s0_2
                        // A 90 or 270 rotation swaps the output sides, so a 640x480 YUV frame at
                        // 90 degrees gets a 480x640 reader.
                        val isRotated = rotationDegrees % 180 != 0
                        val width = if (isRotated) yuvImage.height else yuvImage.width
                        val height = if (isRotated) yuvImage.width else yuvImage.height
                        val reader = f1(d0.i_2.createIsolatedReader(width, height, PixelFormat.RGBA_8888, 2))
                        imageReader = reader
                        // The direct buffer holds 4 bytes per RGBA pixel: 640*480*4 = 1,228,800
                        // bytes.
                        val rgbImage = ImageProcessingUtil.convertYUVToRGB(
                            yuvImage, reader,
                            ByteBuffer.allocateDirect(yuvImage.width * yuvImage.height * 4), rotationDegrees, false
                        )
                        // The YUV image is closed before the null check, so it is released even
                        // when conversion fails.
                        yuvImage.close()
                        if (rgbImage == null) {
                            throw p0_2("Can't covert YUV to RGB", null)
                        }
                        bitmap = g5.b_2.createBitmapFromImageProxy(rgbImage)
                        // The RGB image is closed once the bitmap has been built from it.
                        rgbImage.close()
                    } else {
                        // Only YUV_420_888 and JPEG are accepted. Anything else throws,
                        // and that exception is not caught below.
                        if (format != ImageFormat.JPEG) {
                            throw IllegalArgumentException("Invalid postview image format : " + packet.format)
                        }
                        val jpegImage = packet.data as s0_2
                        val decoded = g5.b_2.createBitmapFromImageProxy(jpegImage)
                        jpegImage.close()
                        val matrix = Matrix()
                        // Rotation is applied to the decoded pixels, so a 4000x3000 JPEG at 90
                        // degrees becomes a 3000x4000 bitmap.
                        matrix.postRotate(rotationDegrees.toFloat())
                        bitmap = Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, matrix, true)
                    }
                    bitmap
                } catch (e: UnsupportedOperationException) {
                    // Any format other than YUV_420_888 is reported as JPEG, since other formats
                    // have already thrown above.
                    val formatName = if (packet.format == ImageFormat.YUV_420_888) "YUV" else "JPEG"
                    throw p0_2("Can't convert $formatName to bitmap", e)
                } finally {
                    // Runs on success and on failure, so the reader never outlives this call.
                    imageReader?.close()
                }
            }

            // Builds a packet from the image and its processing request, carrying the EXIF data,
            // crop, rotation and transform.
            7 -> {
                val packet = data as a0.d_2
                val image = packet.imageProxy
                val input = packet.processingRequest

                // Get EXIF data
                val exif: c0.g_2? = if (g5.b_2.isJpegFormat(image.format)) {
                    try {
                        val buffer = image.planes[0].buffer
                        // Rewinding starts the copy at byte 0 regardless of earlier reads, and
                        // capacity takes the whole buffer.
                        buffer.rewind()
                        val bytes = ByteArray(buffer.capacity())
                        buffer.get(bytes)
                        val exifData = c0.g_2(androidx.exifinterface.media.ExifInterface(ByteArrayInputStream(bytes)))
                        // The rewind leaves the buffer readable from the start for later
                        // consumers.
                        image.planes[0].buffer.rewind() // reset buffer
                        exifData
                    } catch (e: IOException) {
                        throw p0_2("Failed to extract EXIF data.", e)
                    }
                } else {
                    null
                }

                // When the quirk is present, JPEGs skip the EXIF-aware geometry below and use the
                // request values unchanged.
                val isRotationOptionQuirkPresent =
                    g0.b_2.a.b(ImageCaptureRotationOptionQuirk::class.java) != null
                if (!isRotationOptionQuirkPresent && g5.b_2.isJpegFormat(image.format)) { // jpeg image
                    Preconditions.checkNotNull(exif, "JPEG image must have exif.")
                    val sizeBeforeExifTransform = Size(image.width, image.height)
                    // The rotation still needed after EXIF: a request of 90 with EXIF 90 gives 0
                    // and keeps the size, while a request of 90 with EXIF 0 gives 90 and swaps
                    // 4000x3000 to 3000x4000.
                    val requiredRotationDegrees = input.rotationDegrees - exif!!.rotation
                    val requiredToDestCropRotatedSize =
                        if (c0.q_2.is90or270(c0.q_2.within360(requiredRotationDegrees))) {
                            Size(sizeBeforeExifTransform.height, sizeBeforeExifTransform.width)
                        } else {
                            sizeBeforeExifTransform
                        }
                    val rotationMatrix = c0.q_2.getRectToRect(
                        RectF(0f, 0f, sizeBeforeExifTransform.width.toFloat(), sizeBeforeExifTransform.height.toFloat()),
                        RectF(0f, 0f, requiredToDestCropRotatedSize.width.toFloat(), requiredToDestCropRotatedSize.height.toFloat()),
                        requiredRotationDegrees, false
                    )
                    // The requested crop is mapped through the same rotation into the rotated
                    // coordinate space.
                    val initialCropRectF = RectF(input.cropRect)
                    rotationMatrix.mapRect(initialCropRectF)
                    // Rotation can flip left and right or top and bottom, so sort restores left <=
                    // right and top <= bottom before rounding.
                    initialCropRectF.sort()
                    val initialCropRect = Rect()
                    initialCropRectF.round(initialCropRect)

                    // The rotation left to report is the one EXIF already declares.
                    val initialRotation = exif.rotation
                    // The transform is copied so the request's matrix is not changed by
                    // postConcat.
                    val initialReverseTransform = Matrix(input.sensorToBufferTransform)
                    initialReverseTransform.postConcat(rotationMatrix)
                    // Falls back to a kind-16 instance, whose capture-result methods return
                    // UNKNOWN states, a timestamp of -1 and a null result.
                    val cameraCaptureResult = if (image.imageInfo is f0.c_2) (image.imageInfo as f0.c_2).cameraCaptureResult else CaptureHelper(16)

                    // `return` leaves apply here, so the code below runs only for non-JPEG images
                    // or when the quirk is present.
                    return j0.b_2(
                        image,
                        exif,
                        image.format,
                        requiredToDestCropRotatedSize,
                        initialCropRect,
                        initialRotation,
                        initialReverseTransform,
                        cameraCaptureResult
                    )
                }

                // The request geometry is used as is, and the size stays the raw buffer size.
                val initialCropRect = input.cropRect
                val initialRotation = input.rotationDegrees
                val initialReverseTransform = input.sensorToBufferTransform
                val cameraCaptureResult = if (image.imageInfo is f0.c_2) (image.imageInfo as f0.c_2).cameraCaptureResult else CaptureHelper(16)
                val sizeBeforeExifTransform = Size(image.width, image.height)

                // A JPEG reaches this point only when the quirk is present, and it still needs
                // EXIF.
                if (g5.b_2.isJpegFormat(image.format)) { // jpeg image
                    Preconditions.checkNotNull(exif, "JPEG image must have Exif.")
                }

                j0.b_2(
                    image,
                    exif,
                    image.format,
                    sizeBeforeExifTransform,
                    initialCropRect,
                    initialRotation,
                    initialReverseTransform,
                    cameraCaptureResult
                )
            }

            else -> data
        }
    }

    override fun getTagBundle(): b0.h2_2 {
        return b0.h2_2.b
    }

    override fun populateExifData(builder: c0.k_2) {
        b0.e_2.populateExifData(this, builder)
    }

    /**
     * Completes at once with a fresh b0.u_2; no pipeline work is scheduled.
     */
    override fun getCameraCapturePipelineAsync(captureMode: Int, flashType: Int): ListenableFuture<*> {
        return e0.k_2.immediateFuture(b0.u_2())
    }

    override fun getTimestamp(): Long {
        return -1L
    }

    override fun getInteropConfig(): b0.l0_2? {
        return null
    }

    /**
     * Completes at once with a false result, so no focus or metering is performed.
     */
    override fun startFocusAndMetering(action: z.w_2?): ListenableFuture<*> {
        return e0.k_2.immediateFuture(z.x_2(false))
    }

    override fun clearInteropConfig() {
    }

    override fun addZslConfig(builder: b0.x1_2?) {
    }

    override fun addInteropConfig(config: b0.l0_2?) {
    }

    override fun getAfState(): b0.n_2 {
        return b0.n_2.UNKNOWN
    }

    override fun getAeState(): b0.p_2 {
        return b0.p_2.UNKNOWN
    }

    override fun getSensorRect(): Rect {
        return Rect()
    }

    override fun n(info: z.n0_2?) {
    }

    override fun setFlashMode(flashMode: Int) {
    }

    /**
     * Reports flash mode 2 whatever setFlashMode was given, because the setter stores nothing.
     */
    override fun getFlashMode(): Int {
        return 2
    }

    override fun getCaptureResult(): CaptureResult? {
        return null
    }

    override fun submitStillCaptureRequests(requests: ArrayList<*>?, captureMode: Int, flashType: Int): ListenableFuture<*> {
        // Completes at once with an empty list, so no request is submitted.
        return e0.k_2.immediateFuture(Collections.EMPTY_LIST)
    }

    override fun getAwbState(): b0.o_2 {
        return b0.o_2.UNKNOWN
    }

    override fun enableTorch(enabled: Boolean): ListenableFuture<*> {
        return e0.m_2.P
    }

    companion object {
        /**
         * Default tag for error, warn and debug, and the prefix built by buildTag.
         */
        private const val LOG_TAG = "Capacitor"

        @JvmField
        var config: com.getcapacitor.CapConfig? = null

        @JvmField
        var sharedInstance: CaptureHelper? = null

        @JvmStatic
        @Throws(p0_2::class)
        fun overwriteFile(out: File, dst: File): Uri {
            if (dst.exists()) {
                dst.delete()
            }
            if (!out.renameTo(dst)) {
                throw p0_2("Failed to overwrite the file: ${dst.absolutePath}", null)
            }
            // Returns a file-scheme Uri for the destination path.
            return Uri.fromFile(dst)
        }

        @JvmStatic
        fun findByAlias(className: String?): PluginInfo? {
            if (className == null || className.isBlank()) {
                return null
            }
            for (plugin in PluginInfo.entries) {
                if (normalizeAlias(className) == normalizeAlias(plugin.name)) {
                    return plugin
                }
                val matched = plugin.aliases.any { alias ->
                    normalizeAlias(className) == normalizeAlias(alias)
                }
                if (matched) {
                    return plugin
                }
            }
            return null
        }

        // Keeps only letters, lower-cased, so aliases compare loosely
        @JvmStatic
        fun normalizeAlias(alias: String): String {
            val result = StringBuilder()
            for (i in alias.indices) {
                // Digits and punctuation are dropped, so "Plugin2" and "plugin" both normalize to
                // "plugin".
                if (Character.isLetter(alias[i])) {
                    result.append(alias[i])
                }
            }
            // Locale.ROOT keeps lower-casing independent of the device locale.
            return result.toString().lowercase(Locale.ROOT)
        }

        @JvmStatic
        fun createCalendarItemStyle(context: Context, styleResId: Int): CaptureHelper {
            Preconditions.checkArgument(styleResId != 0, "Cannot create a CalendarItemStyle with a styleResId of 0")
            val attributes = context.obtainStyledAttributes(styleResId, v2.a_2.m)
            val left = attributes.getDimensionPixelOffset(0, 0)
            val top = attributes.getDimensionPixelOffset(2, 0)
            val right = attributes.getDimensionPixelOffset(1, 0)
            val bottom = attributes.getDimensionPixelOffset(3, 0)
            val insets = Rect(left, top, right, bottom)
            c0.p_2.w(context, attributes, 4)
            c0.p_2.w(context, attributes, 9)
            c0.p_2.w(context, attributes, 7)
            attributes.getDimensionPixelSize(8, 0)
            p3.k_2.a(context, attributes.getResourceId(5, 0), attributes.getResourceId(6, 0), p3.a_2(0)).a()
            // Recycled only after the last read from the attributes.
            attributes.recycle()
            val style = CaptureHelper(21)
            // Negative insets throw IllegalArgumentException after the attributes are recycled.
            Preconditions.checkArgumentNonnegative(insets.left)
            Preconditions.checkArgumentNonnegative(insets.top)
            Preconditions.checkArgumentNonnegative(insets.right)
            Preconditions.checkArgumentNonnegative(insets.bottom)
            return style
        }

        @JvmStatic
        fun error(message: String?) {
            // Uses the default tag with no exception.
            error(LOG_TAG, message, null)
        }

        @JvmStatic
        fun error(
            message: String?,
            e: Exception?
        ) {
            // Same as the three-argument form with the default tag.
            error(LOG_TAG, message, e)
        }

        @JvmStatic
        fun isLoggable(): Boolean {
            val current = config
            // Logging is suppressed only when a config is set with logging disabled.
            return current == null || current.isLoggingEnabled
        }

        @JvmStatic
        fun error(
            tag: String?,
            message: String?,
            e: Exception?
        ) {
            // Nothing is logged when isLoggable is false, errors included.
            if (!isLoggable()) {
                return
            }
            Log.e(tag, message, e)
        }

        @JvmStatic
        fun buildTag(vararg subtags: String?): String {
            if (subtags.isNotEmpty()) {
                // buildTag("Plugin", "Camera") gives "Capacitor/Plugin/Camera", and no arguments
                // give "Capacitor".
                return "$LOG_TAG/${TextUtils.join("/", subtags)}"
            }
            return LOG_TAG
        }

        @JvmStatic
        fun warn(message: String?) {
            if (!isLoggable()) {
                return
            }
            // Warnings are gated by the same config check as errors.
            Log.w(LOG_TAG, message)
        }

        @JvmStatic
        fun debug(message: String?) {
            // Uses the default tag.
            logDebug(LOG_TAG, message)
        }

        @JvmStatic
        fun logDebug(
            tag: String?,
            message: String?
        ) {
            // Same gate as error and warn.
            if (!isLoggable()) {
                return
            }
            Log.d(tag, message)
        }
    }
}
