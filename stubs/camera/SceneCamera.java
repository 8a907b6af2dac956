// Stand-in for the phone's camera: streams frames of a scene picture that its host sets, shows
// that picture as the preview, switches a light and saves the scene as a JPEG when asked.
package camera;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.ImageView;

import androidx.lifecycle.Observer;

import imaging.ImagePlane;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.function.Consumer;

import preview.PreviewStreamState;

public final class SceneCamera {
    /** What the lens sees; the host sets it. A blank grey scene until then. */
    public static volatile Bitmap scene;
    /** Milliseconds between two analyzed frames. */
    public static final long FRAME_MILLIS = 100;

    public volatile boolean torch;
    private volatile boolean running;
    private Thread stream;

    private static Bitmap scene() {
        Bitmap current = scene;
        if (current == null) {
            current = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
            current.eraseColor(Color.GRAY);
        }
        return current;
    }

    /** The preview: the scene as the screen shows it. */
    public ImageView preview(Activity activity) {
        ImageView view = new ImageView(activity);
        view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        view.setImageBitmap(scene());
        return view;
    }

    /** Opens the camera: reports its stream state on the UI thread and streams frames to the analyzer. */
    public synchronized void start(Activity activity, Observer<PreviewStreamState> state, FrameAnalyzer analyzer) {
        if (running) return;
        running = true;
        activity.runOnUiThread(() -> state.onChanged(PreviewStreamState.STREAMING));
        stream = new Thread(() -> {
            while (running) {
                analyzer.onImageAnalyzed(frame(scene()));
                try {
                    Thread.sleep(FRAME_MILLIS);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "scene-camera");
        stream.start();
    }

    public synchronized void stop() {
        running = false;
        if (stream != null) stream.interrupt();
    }

    public void setTorch(boolean on) {
        torch = on;
    }

    /** Saves the scene as a JPEG file on a background thread, then reports on the given callbacks. */
    public void takePicture(File file, Runnable saved, Consumer<Exception> failed) {
        new Thread(() -> {
            try (FileOutputStream output = new FileOutputStream(file)) {
                if (!scene().compress(Bitmap.CompressFormat.JPEG, 95, output)) throw new IOException("Could not encode photo");
                saved.run();
            } catch (Exception e) {
                failed.accept(e);
            }
        }, "scene-camera-capture").start();
    }

    /** The scene's luminance as a Y plane. */
    private static AnalyzedImage frame(Bitmap picture) {
        int width = picture.getWidth();
        int height = picture.getHeight();
        int[] pixels = new int[width * height];
        picture.getPixels(pixels, 0, width, 0, 0, width, height);
        byte[] luma = new byte[width * height];
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            luma[i] = (byte) ((299 * Color.red(p) + 587 * Color.green(p) + 114 * Color.blue(p)) / 1000);
        }
        return new AnalyzedImage(width, height, new ImagePlane(ByteBuffer.wrap(luma), width));
    }
}
