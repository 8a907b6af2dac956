// Stand-in for CameraX's CameraCaptureMetaData.AfState.
package b0;

public enum n_2 {
    UNKNOWN
}
