// Stand-in for CameraX's ImageAnalysis.Analyzer: receives each analyzed preview frame.
package camera;

public interface FrameAnalyzer {
    void onImageAnalyzed(AnalyzedImage image);
}
