// Stand-in for CameraX's ImageCaptureRotationOptionQuirk (a device quirk this device lacks).
package androidx.camera.core.internal.compat.quirk;

public final class ImageCaptureRotationOptionQuirk {
}
