/*
 * Fits a 4:3 preview area inside the view, or 3:4 when the view is taller than wide. A centered
 * 8.5:11 sheet at 88% of that area is then outlined with four corner brackets. Each bracket is
 * drawn twice: a thick black stroke under a thin one, green when active and amber otherwise.
 */
package app.capture;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import com.elnevio.ballistics.ElneVioCameraActivity;

/**
 * Draws the target sheet framing brackets over the camera preview.
 *
 * <p>The brackets follow letter paper proportions inside a 4:3 preview area.
 */
public final class DocumentFrameView extends View {
  public final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

  public boolean active;

  /** Creates an overlay attached to the camera activity. */
  public DocumentFrameView(ElneVioCameraActivity activity) {
    super(activity);
    setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
  }

  @Override
  public void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    float width = getWidth();
    float height = getHeight();
    // Skips drawing until layout gives the view a size, which also keeps the ratios below from
    // dividing by zero.
    if (width <= 0f || height <= 0f) {
      return;
    }
    float previewWidth;
    float previewHeight;
    // Example: a 1080x1920 view has ratio 0.5625, not above 0.75, so the preview is bound by width
    // at 1080x1440.
    if (width < height) {
      if (!(width / height > 0.75f)) {
        previewHeight = width / 0.75f;
        previewWidth = width;
      } else {
        previewWidth = 0.75f * height;
        previewHeight = height;
      }
    } else if (!(width / height > 1.3333334f)) {
      previewHeight = width * 3f / 4f;
      previewWidth = width;
    } else {
      previewWidth = 4f * height / 3f;
      previewHeight = height;
    }
    float frameScale = 0.88f;
    float frameHeight = previewHeight * frameScale;
    float frameWidth = frameHeight * 8.5f / 11f;
    float maxWidth = previewWidth * frameScale;
    // Continuing the example, 0.88 of 1440 is 1267.2 tall, which gives 979.2 wide. That exceeds
    // the 950.4 cap, so the sheet becomes 950.4 by about 1229.9.
    if (frameWidth > maxWidth) {
      frameHeight = 11f * maxWidth / 8.5f;
      frameWidth = maxWidth;
    }
    // The preview area is never offset, so centering on the whole view also centers the sheet in
    // the preview; in the example, left is 64.8.
    float left = (width - frameWidth) / 2f;
    float top = (height - frameHeight) / 2f;
    float right = left + frameWidth;
    float bottom = top + frameHeight;
    float corner = Math.min(frameWidth, frameHeight) * 0.12f;
    Path path = new Path();
    // Each moveTo starts a separate L-shaped bracket, so no line joins one corner to the next.
    path.moveTo(left, top + corner);
    path.lineTo(left, top);
    path.lineTo(left + corner, top);
    path.moveTo(right - corner, top);
    path.lineTo(right, top);
    path.lineTo(right, top + corner);
    path.moveTo(right, bottom - corner);
    path.lineTo(right, bottom);
    path.lineTo(right - corner, bottom);
    path.moveTo(left + corner, bottom);
    path.lineTo(left, bottom);
    path.lineTo(left, bottom - corner);
    Paint paint = strokePaint;
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeJoin(Paint.Join.ROUND);
    paint.setColor(Color.BLACK);
    paint.setStrokeWidth(getResources().getDisplayMetrics().density * 9f);
    canvas.drawPath(path, paint);
    int red = 232;
    int green = 190;
    int blue = 98;
    if (active) {
      red = 38;
      green = 224;
      blue = 127;
    }
    paint.setColor(Color.rgb(red, green, blue));
    paint.setStrokeWidth(getResources().getDisplayMetrics().density * 3f);
    canvas.drawPath(path, paint);
  }
}
