/*
 * A LinearLayout that draws its children turned by 270 degrees and sends touches back through the
 * inverse turn, so a tap reaches the child drawn under the finger. Drawing and touch share one
 * lazily built matrix.
 */
package info.galranix.games.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

public class RotatedAdViewLayout extends LinearLayout {

  public RotatedAdViewLayout(Context context) {
    super(context);
  }

  public RotatedAdViewLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  public void dispatchDraw(Canvas canvas) {
    canvas.save();
    canvas.concat(getRotationMatrix());
    super.dispatchDraw(canvas);
    canvas.restore();
  }

  @Override
  public boolean dispatchTouchEvent(MotionEvent event) {
    float[] pts = {event.getX(),event.getY()};
    Matrix matrix = new Matrix();
    // Touch points arrive in rotated screen space, so the inverse maps them back into the
    // children's unrotated coordinates.
    getRotationMatrix().invert(matrix);
    matrix.mapPoints(pts);
    event.setLocation(pts[0],pts[1]);
    return super.dispatchTouchEvent(event);
  }

  /**
   * Built on first use and never rebuilt, so the pivot keeps the width measured at that moment.
   */
  private Matrix _matrix = null;

  // Rotates the content by 270 degrees around a point near the top right corner.
  private Matrix getRotationMatrix() {
    if (_matrix == null) {
      _matrix = new Matrix();
      _matrix.postRotate(270f,getMeasuredWidth()-24f,24f);
    }
    return _matrix;
  }
}
