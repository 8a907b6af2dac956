// Stand-in for CameraX's CameraCaptureMetaData.AeState.
package b0;

public enum p_2 {
    UNKNOWN
}
