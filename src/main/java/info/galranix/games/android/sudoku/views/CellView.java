/*
 * Draws a strip of nine digit boxes labelled 1 to 9 for the cell selected in the grid overlay, and
 * maps touch points back to a digit. The strip runs left to right, or top to bottom when the
 * activity's frame layout is horizontal. getDimension decides this while measuring and stores it
 * in _sideways, which digitToRect and onDraw then read, so measuring has to happen before drawing
 * or hit testing. All sizes and colors come from the SudokuActivity context. onDraw paints a
 * cached border bitmap, then the digit labels, then a cross over each digit the model reports as
 * INCORRECT; model changes arrive through stateChanged.
 */
package info.galranix.games.android.sudoku.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import info.galranix.games.android.handlers.InvalidateHandler;
import info.galranix.games.android.sudoku.SudokuActivity;
import info.galranix.games.sudoku.CellDigitState;
import info.galranix.games.sudoku.Digit;
import info.galranix.games.sudoku.SudokuModel;

import java.util.Arrays;

public class CellView extends View implements SudokuModel.Listener {

  // Cached widgets
  private LinearLayout _frameView = null;
  /**
   * Fetched from the activity on first use by the getters below and kept afterwards.
   */
  private GridOverlayView _gridOverlayView = null;

  /**
   * True when the strip is vertical; set only in getDimension, so it stays false until the first
   * measure pass.
   */
  private boolean _sideways = false;

  // View building
  private Paint _paint = null;
  /**
   * Paints and bitmaps are built lazily in onDraw from the activity's current sizes and colors,
   * and are kept until clearBitmapCache drops them.
   */
  private Paint _strikePaint= null;
  private TextPaint _digitPaint = null;
  private Bitmap _stripBitmap = null;
  private Bitmap _sidewaysBitmap = null;

  /**
   * Receives the message that stateChanged sends whenever the model reports a change.
   */
  private InvalidateHandler _invalidateHandler = new InvalidateHandler(this);

  protected void init() {
  }

  /**
   * Uses no padding, so the hit area is exactly the 2-pixel-inset box that digitToRect returns.
   */
  public Digit coordToDigit(int x, int y) {
    return coordToDigit(x, y, 0);
  }

  /**
   * Checks each digit's box in turn and returns the first that contains the point. A positive
   * padding shrinks each box, so touches near an edge miss; a negative one enlarges it.
   * Rect.contains excludes the right and bottom edges, and the method returns null when no box
   * matches.
   */
  public Digit coordToDigit(int x, int y, int padding) {
    for (Digit digit : Digit.getAllDigits()) {
      Rect rect = digitToRect(digit);
      rect.inset(padding, padding);
      if (rect.contains(x, y)) {
        return digit;
      }
    }
    return null;
  }

  /**
   * Boxes are laid along one axis: digit i starts after the grid border, i+1 separators of three
   * cell borders each, and i earlier cells. For example, with grid border 2, cell border 1, cell
   * size 30 and zero padding, digit 2 (i=1) gives left 2+6+30=38 and top 2+3=5, so Rect(40, 7, 66,
   * 33) after the inset.
   */
  public Rect digitToRect(Digit digit) {
    SudokuActivity activity = getActivity();
    int i = digit.ordinal();
    int left =
        activity.getGridBorderWidth()
            + activity.getCellBorderWidth() * (3 * (i + 1))
            + activity.getCellSize() * i;
    // When sideways, the running axis is vertical, so it takes the top padding instead of the
    // left.
    if (_sideways) {
      left += activity.getGridPaddingTop();
    } else {
      left += activity.getGridPaddingLeft();
    }
    int right = left + activity.getCellSize();
    int top =
        activity.getGridBorderWidth()
            + activity.getCellBorderWidth() * 3
            + activity.getLinePadding();
    if (_sideways) {
      top += activity.getGridPaddingLeft();
    } else {
      top += activity.getGridPaddingTop();
    }
    int bottom = top + activity.getCellSize();
    // Shrinks the box by 2 pixels on each side, keeping labels, strike lines and hit areas clear
    // of the border lines.
    left += 2;
    right -= 2;
    top += 2;
    bottom -= 2;
    // Sideways, the values computed as left and right become y coordinates, so x and y are swapped
    // to build the rect.
    return _sideways ? new Rect(top, left, bottom, right) : new Rect(left, top, right, bottom);
  }

  /**
   * After this call, the next onDraw rebuilds both bitmaps and all three paints, picking up any
   * size or color change in the activity.
   */
  public void clearBitmapCache() {
    _stripBitmap = null;
    _sidewaysBitmap = null;
    _paint = null;
    _strikePaint = null;
    _digitPaint = null;
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // The view's size comes entirely from the activity's metrics; the measure specs passed in are
    // not consulted.
    Point d = getDimension();
    setMeasuredDimension(d.x, d.y);
  }

  /**
   * Outer size of the strip including paddings. Unlike the bitmap in onDraw, it adds twice the
   * grid padding and twice the line padding on the short axis. For grid border 2, cell border 1,
   * cell size 30 and zero padding, a horizontal strip is 4+30+270=304 wide and 4+6+30=40 tall.
   */
  Point getDimension() {
    SudokuActivity activity = getActivity();
    // Orientation is re-read on every measure, so a layout change in the frame flips the strip on
    // the next measure pass.
    _sideways = getFrameView().getOrientation() == LinearLayout.HORIZONTAL;
    if (_sideways) {
      int width =
          activity.getLinePadding() * 2
              + activity.getGridPaddingLeft() * 2
              + activity.getGridBorderWidth() * 2
              + activity.getCellBorderWidth() * 6
              + activity.getCellSize();
      int height =
          activity.getGridPaddingTop() * 2
              + activity.getGridBorderWidth() * 2
              + activity.getCellBorderWidth() * 30
              + activity.getCellSize() * 9;
      return new Point(width, height);
    } else {
      int width =
          activity.getGridPaddingLeft() * 2
              + activity.getGridBorderWidth() * 2
              + activity.getCellBorderWidth() * 30
              + activity.getCellSize() * 9;
      int height =
          activity.getLinePadding() * 2
              + activity.getGridPaddingTop() * 2
              + activity.getGridBorderWidth() * 2
              + activity.getCellBorderWidth() * 6
              + activity.getCellSize();
      return new Point(width, height);
    }
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);

    // -1 means no cell is selected; in that case only the background rectangle is painted.
    int selectedIndex = getGridOverlayView().getSelectedIndex();
    SudokuActivity activity = getActivity();
    // Plain background paint, also used to draw the bitmaps.
    if (_paint == null) {
      _paint = new Paint();
      _paint.setAntiAlias(false);
      _paint.setDither(false);
      _paint.setColor(activity.getBackgroundColor());
    }
    int width;
    int height;
    // Bitmap size excludes paddings: one cell wide and nine cells plus ten three-border separators
    // tall.
    if (_sideways) {
      width =
          activity.getGridBorderWidth() * 2
              + activity.getCellBorderWidth() * 6
              + activity.getCellSize();
      height =
          activity.getGridBorderWidth() * 2
              + activity.getCellBorderWidth() * 30
              + activity.getCellSize() * 9;
      // The bitmap is built once, one pixel row at a time, and stays cached until
      // clearBitmapCache.
      if (_sidewaysBitmap == null) {
        int pixels[] = new int[width * height];
        // Two row templates: cellPixels is a row through a box with border on both sides and
        // background between; borderPixels is solid border.
        int cellPixels[] = new int[width];
        int borderPixels[] = new int[width];
        int backColor = activity.getBackgroundColor();
        Arrays.fill(cellPixels, backColor);
        int borderColor = activity.getBorderColor();
        Arrays.fill(borderPixels, borderColor);
        // pixelIdx walks across the template; border runs overwrite the background fill, and jumps
        // leave the cell's background untouched.
        int pixelIdx = 0;
        for (int i = 0; i < activity.getGridBorderWidth(); i++, pixelIdx++) {
          cellPixels[pixelIdx] = borderColor;
        }
        for (int i = 0; i < activity.getCellBorderWidth() * 3; i++, pixelIdx++) {
          cellPixels[pixelIdx] = borderColor;
        }
        pixelIdx += activity.getCellSize();
        for (int i = 0; i < activity.getCellBorderWidth() * 3; i++, pixelIdx++) {
          cellPixels[pixelIdx] = borderColor;
        }
        for (int i = 0; i < activity.getGridBorderWidth(); i++, pixelIdx++) {
          cellPixels[pixelIdx] = borderColor;
        }
        // Rows are stacked top to bottom: outer border, separator, then nine cell bands each
        // followed by a separator, then outer border, giving exactly height rows.
        int outIdx = 0;
        for (int i = 0; i < activity.getGridBorderWidth(); i++, outIdx++) {
          System.arraycopy(borderPixels, 0, pixels, outIdx * width, width);
        }
        for (int i = 0; i < activity.getCellBorderWidth() * 3; i++, outIdx++) {
          System.arraycopy(borderPixels, 0, pixels, outIdx * width, width);
        }
        for (int i = 0; i < activity.getCellSize(); i++, outIdx++) {
          System.arraycopy(cellPixels, 0, pixels, outIdx * width, width);
        }
        for (int i = 0; i < activity.getCellBorderWidth() * 3; i++, outIdx++) {
          System.arraycopy(borderPixels, 0, pixels, outIdx * width, width);
        }
        for (int i = 0; i < activity.getCellSize(); i++, outIdx++) {
          System.arraycopy(cellPixels, 0, pixels, outIdx * width, width);
        }
        for (int i = 0; i < activity.getCellBorderWidth() * 3; i++, outIdx++) {
          System.arraycopy(borderPixels, 0, pixels, outIdx * width, width);
        }
        for (int i = 0; i < activity.getCellSize(); i++, outIdx++) {
          System.arraycopy(cellPixels, 0, pixels, outIdx * width, width);
        }
        for (int i = 0; i < activity.getCellBorderWidth() * 3; i++, outIdx++) {
          System.arraycopy(borderPixels, 0, pixels, outIdx * width, width);
        }
        for (int i = 0; i < activity.getCellSize(); i++, outIdx++) {
          System.arraycopy(cellPixels, 0, pixels, outIdx * width, width);
        }
        for (int i = 0; i < activity.getCellBorderWidth() * 3; i++, outIdx++) {
          System.arraycopy(borderPixels, 0, pixels, outIdx * width, width);
        }
        for (int i = 0; i < activity.getCellSize(); i++, outIdx++) {
          System.arraycopy(cellPixels, 0, pixels, outIdx * width, width);
        }
        for (int i = 0; i < activity.getCellBorderWidth() * 3; i++, outIdx++) {
          System.arraycopy(borderPixels, 0, pixels, outIdx * width, width);
        }
        for (int i = 0; i < activity.getCellSize(); i++, outIdx++) {
          System.arraycopy(cellPixels, 0, pixels, outIdx * width, width);
        }
        for (int i = 0; i < activity.getCellBorderWidth() * 3; i++, outIdx++) {
          System.arraycopy(borderPixels, 0, pixels, outIdx * width, width);
        }
        for (int i = 0; i < activity.getCellSize(); i++, outIdx++) {
          System.arraycopy(cellPixels, 0, pixels, outIdx * width, width);
        }
        for (int i = 0; i < activity.getCellBorderWidth() * 3; i++, outIdx++) {
          System.arraycopy(borderPixels, 0, pixels, outIdx * width, width);
        }
        for (int i = 0; i < activity.getCellSize(); i++, outIdx++) {
          System.arraycopy(cellPixels, 0, pixels, outIdx * width, width);
        }
        for (int i = 0; i < activity.getCellBorderWidth() * 3; i++, outIdx++) {
          System.arraycopy(borderPixels, 0, pixels, outIdx * width, width);
        }
        for (int i = 0; i < activity.getCellSize(); i++, outIdx++) {
          System.arraycopy(cellPixels, 0, pixels, outIdx * width, width);
        }
        for (int i = 0; i < activity.getCellBorderWidth() * 3; i++, outIdx++) {
          System.arraycopy(borderPixels, 0, pixels, outIdx * width, width);
        }
        for (int i = 0; i < activity.getGridBorderWidth(); i++, outIdx++) {
          System.arraycopy(borderPixels, 0, pixels, outIdx * width, width);
        }
        // RGB_565 stores no alpha channel, which is enough here because every pixel is an opaque
        // border or background color.
        _sidewaysBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        _sidewaysBitmap.setPixels(pixels, 0, width, 0, 0, width, height);
      }
      // With no selection, a background-colored rectangle of the bitmap's size is drawn at the
      // origin instead of the bitmap.
      if (selectedIndex == -1) {
        canvas.drawRect(new Rect(0, 0, width, height), _paint);
      } else {
        // Offsets match digitToRect's sideways coordinates so labels land inside the drawn boxes.
        canvas.drawBitmap(_sidewaysBitmap,
            activity.getLinePadding() + activity.getGridPaddingLeft(),
            activity.getGridPaddingTop(),
            _paint);
      }
    } else {
      width =
          activity.getGridBorderWidth() * 2
              + activity.getCellBorderWidth() * 30
              + activity.getCellSize() * 9;
      height =
          activity.getGridBorderWidth() * 2
              + activity.getCellBorderWidth() * 6
              + activity.getCellSize();
      // Horizontal layout: nine cells plus ten separators wide and one cell tall, built the same
      // way as the vertical bitmap.
      if (_stripBitmap == null) {
        int pixels[] = new int[width * height];
        int cellPixels[] = new int[width];
        int borderPixels[] = new int[width];
        int backColor = activity.getBackgroundColor();
        Arrays.fill(cellPixels, backColor);
        int borderColor = activity.getBorderColor();
        Arrays.fill(borderPixels, borderColor);
        // The row template alternates ten three-border separators with nine background gaps,
        // framed by the outer border on both ends.
        int pixelIdx = 0;
        for (int i = 0; i < activity.getGridBorderWidth(); i++, pixelIdx++) {
          cellPixels[pixelIdx] = borderColor;
        }
        for (int i = 0; i < activity.getCellBorderWidth() * 3; i++, pixelIdx++) {
          cellPixels[pixelIdx] = borderColor;
        }
        pixelIdx += activity.getCellSize();
        for (int i = 0; i < activity.getCellBorderWidth() * 3; i++, pixelIdx++) {
          cellPixels[pixelIdx] = borderColor;
        }
        pixelIdx += activity.getCellSize();
        for (int i = 0; i < activity.getCellBorderWidth() * 3; i++, pixelIdx++) {
          cellPixels[pixelIdx] = borderColor;
        }
        pixelIdx += activity.getCellSize();
        for (int i = 0; i < activity.getCellBorderWidth() * 3; i++, pixelIdx++) {
          cellPixels[pixelIdx] = borderColor;
        }
        pixelIdx += activity.getCellSize();
        for (int i = 0; i < activity.getCellBorderWidth() * 3; i++, pixelIdx++) {
          cellPixels[pixelIdx] = borderColor;
        }
        pixelIdx += activity.getCellSize();
        for (int i = 0; i < activity.getCellBorderWidth() * 3; i++, pixelIdx++) {
          cellPixels[pixelIdx] = borderColor;
        }
        pixelIdx += activity.getCellSize();
        for (int i = 0; i < activity.getCellBorderWidth() * 3; i++, pixelIdx++) {
          cellPixels[pixelIdx] = borderColor;
        }
        pixelIdx += activity.getCellSize();
        for (int i = 0; i < activity.getCellBorderWidth() * 3; i++, pixelIdx++) {
          cellPixels[pixelIdx] = borderColor;
        }
        pixelIdx += activity.getCellSize();
        for (int i = 0; i < activity.getCellBorderWidth() * 3; i++, pixelIdx++) {
          cellPixels[pixelIdx] = borderColor;
        }
        pixelIdx += activity.getCellSize();
        for (int i = 0; i < activity.getCellBorderWidth() * 3; i++, pixelIdx++) {
          cellPixels[pixelIdx] = borderColor;
        }
        for (int i = 0; i < activity.getGridBorderWidth(); i++, pixelIdx++) {
          cellPixels[pixelIdx] = borderColor;
        }
        // Only five bands of rows here: outer border, separator, one cell band, separator, outer
        // border.
        int outIdx = 0;
        for (int i = 0; i < activity.getGridBorderWidth(); i++, outIdx++) {
          System.arraycopy(borderPixels, 0, pixels, outIdx * width, width);
        }
        for (int i = 0; i < activity.getCellBorderWidth() * 3; i++, outIdx++) {
          System.arraycopy(borderPixels, 0, pixels, outIdx * width, width);
        }
        for (int i = 0; i < activity.getCellSize(); i++, outIdx++) {
          System.arraycopy(cellPixels, 0, pixels, outIdx * width, width);
        }
        for (int i = 0; i < activity.getCellBorderWidth() * 3; i++, outIdx++) {
          System.arraycopy(borderPixels, 0, pixels, outIdx * width, width);
        }
        for (int i = 0; i < activity.getGridBorderWidth(); i++, outIdx++) {
          System.arraycopy(borderPixels, 0, pixels, outIdx * width, width);
        }
        _stripBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        _stripBitmap.setPixels(pixels, 0, width, 0, 0, width, height);
      }
      // Same no-selection fallback as the vertical layout.
      if (selectedIndex == -1) {
        canvas.drawRect(new Rect(0, 0, width, height), _paint);
      } else {
        // Offsets match digitToRect's horizontal coordinates, with the line padding shifting the
        // strip down.
        canvas.drawBitmap(_stripBitmap,
            activity.getGridPaddingLeft(),
            activity.getGridPaddingTop() + activity.getLinePadding(),
            _paint);
      }
    }
    // Labels are drawn only when a cell is selected.
    if (selectedIndex != -1) {
      if (_digitPaint == null) {
        _digitPaint = new TextPaint();
        _digitPaint.setColor(activity.getForegroundColor());
        _digitPaint.setAntiAlias(true);
        _digitPaint.setDither(true);
        _digitPaint.setTypeface(Typeface.SERIF);
        _digitPaint.setTextSize(activity.getTextSize());
        _digitPaint.setTextAlign(Paint.Align.CENTER);
      }
      // The model is taken from the grid view on each draw and queried for the selected cell.
      SudokuModel model = getActivity().getGridView().getModel();
      for (Digit digit : Digit.getAllDigits()) {
        Rect rect  = digitToRect(digit);
        Paint.FontMetrics fm = _digitPaint.getFontMetrics();
        // Ascent is negative, so this is half the glyph height as a negative value; subtracting it
        // moves the baseline down to center the text. With ascent -20 and descent 5, space is -7.5
        // and the baseline sits at centerY+7.5.
        float space = (fm.ascent + fm.descent) / 2.0f;
        canvas.drawText(
            String.valueOf(digit.ordinal() + 1),
            (float)Math.ceil(rect.centerX()),
            (float)Math.ceil(rect.centerY() - space),
            _digitPaint);
        // Only INCORRECT gets a mark; other states leave the label plain.
        CellDigitState state = model.getCellDigitState(selectedIndex, digit);
        if (state == CellDigitState.INCORRECT) {
          if (_strikePaint == null) {
            _strikePaint = new Paint();
            _strikePaint.setColor(activity.getBorderColor());
            // Alpha 127 of 255 makes the cross roughly half transparent, so the digit under it
            // stays readable.
            _strikePaint.setAlpha(127);
            _strikePaint.setAntiAlias(false);
            _strikePaint.setDither(false);
            _strikePaint.setStrokeWidth(2.0f);
            _strikePaint.setStrokeCap(Paint.Cap.ROUND);
          }
          // Two diagonals, inset 3 pixels from the box corners, form an X over the digit.
          canvas.drawLine(rect.left + 3, rect.top + 3, rect.right - 3, rect.bottom - 3, _strikePaint);
          canvas.drawLine(rect.right - 3, rect.top + 3, rect.left + 3, rect.bottom - 3, _strikePaint);
        }
      }
    } else {
      // Same background rectangle as the no-selection branches above.
      canvas.drawRect(new Rect(0, 0, width, height), _paint);
    }
  }

  @Override
  public void stateChanged() {
    // Does not draw here; it only sends message 0 to the handler that was built around this view.
    _invalidateHandler.sendEmptyMessage(0);
  }

  /**
   * Cached after the first lookup; getDimension reads its orientation on every measure.
   */
  protected LinearLayout getFrameView() {
    if (_frameView == null) {
      _frameView = getActivity().getFrameView();
    }
    return _frameView;
  }

  /**
   * Cached after the first lookup; onDraw reads its selected index on every draw.
   */
  protected GridOverlayView getGridOverlayView() {
    if (_gridOverlayView == null) {
      _gridOverlayView = getActivity().getGridOverlayView();
    }
    return _gridOverlayView;
  }

  /**
   * The context must be a SudokuActivity; any other context makes this cast throw
   * ClassCastException.
   */
  protected SudokuActivity getActivity() {
    return (SudokuActivity)getContext();
  }

  /**
   * All three constructors only delegate to View and call the empty init hook.
   */
  public CellView(Context context) {
    super(context);
    init();
  }

  public CellView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  public CellView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init();
  }


}
