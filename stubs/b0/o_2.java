// Stand-in for CameraX's CameraCaptureMetaData.AwbState.
package b0;

public enum o_2 {
    UNKNOWN
}
