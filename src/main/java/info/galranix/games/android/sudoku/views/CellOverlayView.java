/*
 * Draws an enlarged digit picker over a cell view while the player drags across it, and commits
 * the chosen digit to the model on release. Touch handling maps a position to a digit through the
 * cell view, stores it as the new digit under a lock, and requests a redraw. dispatchDraw then
 * passes the previous digit to clearOverlay and paints a bordered, enlarged box showing the new
 * digit's number. A background thread, started on press and on each change of digit, flips a
 * highlight flag every two long-press timeouts; on release that flag is written as the cell's
 * highlight. The view also listens to the model and redraws when the model's state changes.
 */
package info.galranix.games.android.sudoku.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import info.galranix.games.android.handlers.InvalidateHandler;
import info.galranix.games.android.sudoku.SudokuActivity;
import info.galranix.games.sudoku.CellDigitState;
import info.galranix.games.sudoku.Digit;
import info.galranix.games.sudoku.SudokuModel;

public class CellOverlayView extends ViewGroup implements SudokuModel.Listener {

  private CellView _cellView = null;
  private GridView _gridView = null;
  private Digit _oldDigit = null;
  private Digit _newDigit = null;
  /**
   * The overlay box grows by the digit rectangle's width divided by this, on each side. For a
   * 30-pixel rectangle, round(-30/1.66) = -18, so the box becomes 30+36 = 66 pixels across.
   */
  private float _zoomFactor = 1.66f;
  private int _padding = -3;
  private Paint _clearPaint = null;
  private Paint _overlayPaint = null;
  private TextPaint _textPaint = null;
  private Typeface _normal = null;
  private Typeface _bold = null;
  private Typeface _italic = null;
  private Typeface _boldItalic = null;
  /**
   * Cell index given by setIndex; it is -1 until then, and touches are refused while it is -1.
   */
  private int _index = -1;
  private CellDigitState _state = CellDigitState.UNSET;
  /**
   * Mirrors the grid for the current index, but the blink thread also flips it. Drawing reads it,
   * and so does the release, which writes it to the model.
   */
  private boolean _highlighted = false;
  /**
   * Guards _newDigit and _oldDigit between touch handling and drawing.
   */
  private final Object _lock = new Object();
  /**
   * Sleeps two long-press timeouts per cycle, then flips _highlighted and posts a message to the
   * invalidate handler instead of touching the view from this thread. An interrupt ends the loop
   * at the next sleep, with no further flip.
   */
  private Runnable _task = new Runnable() {
    public void run() {
      boolean finished = false;
      while (!finished) {
        try {
          Thread.sleep(2 * ViewConfiguration.getLongPressTimeout());
        }
        catch (InterruptedException e) {
          finished = true;
        }
        if (!finished) {
          _highlighted = !_highlighted;
          _invalidateHandler.sendEmptyMessage(0);
        }
      }
    }
  };
  private Thread _thread = null;
  private InvalidateHandler _invalidateHandler = new InvalidateHandler(this);

  public CellOverlayView(Context context) {
    super(context);
    this.init();
  }

  public CellOverlayView(Context context, AttributeSet attrSet) {
    super(context, attrSet);
    this.init();
  }

  public CellOverlayView(Context context, AttributeSet attrSet, int defaultStyle) {
    super(context, attrSet, defaultStyle);
    this.init();
  }

  /**
   * Drops the three paints so the next draw rebuilds them from the activity's current colours and
   * text size; the typefaces are kept.
   */
  public void clearBitmapCache() {
    _clearPaint = null;
    _overlayPaint = null;
    _textPaint = null;
  }

  /**
   * Reads the digit, state and highlight for the cell from the grid view; an empty cell counts as
   * UNSET and not highlighted. It invalidates only when one of these differs from what is held.
   * The first call also registers this view as a model listener, through getGridView.
   */
  public void setIndex(int index) {
    _index = index;
    GridView gridView = this.getGridView();
    Digit digit = gridView.indexToDigit(index);
    CellDigitState state;
    boolean highlighted;
    if (digit == null) {
      state = CellDigitState.UNSET;
      highlighted = false;
    }
    else {
      state = gridView.indexToCellDigitState(index, digit);
      highlighted = gridView.indexToCellHighlight(index);
    }
    boolean changed = false;
    if (state != _state || highlighted != _highlighted) {
      _state = state;
      _highlighted = highlighted;
      changed = true;
    }
    if (_newDigit != digit) {
      _newDigit = digit;
      changed = true;
    }
    if (changed) {
      this.invalidate();
    }
  }

  /**
   * Children are drawn first so the overlay sits on top. When the digit has changed since the last
   * draw, the old digit goes through clearOverlay, the new one is painted and _oldDigit catches
   * up; otherwise the current digit is just repainted. For example, dragging from 3 to 5 clears
   * for 3 and paints the box for 5.
   */
  @Override
  public void dispatchDraw(Canvas canvas) {
    super.dispatchDraw(canvas);
    synchronized (_lock) {
      if (_newDigit != _oldDigit) {
        if (_oldDigit != null) {
          this.clearOverlay(canvas, _oldDigit);
        }
        if (_newDigit != null) {
          this.drawOverlay(canvas, _newDigit);
        }
        _oldDigit = _newDigit;
      }
      else if (_newDigit != null) {
        this.drawOverlay(canvas, _newDigit);
      }
    }
  }

  /**
   * Takes its size from the cell view's dimension and ignores the parent's measure specs.
   */
  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    Point pt = this.getCellView().getDimension();
    this.setMeasuredDimension(pt.x, pt.y);
  }

  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    CellView cellView = this.getCellView();
    // The child takes this view's own coordinates, which start at 0 wherever this view sits.
    if (cellView != null) {
      cellView.layout(0, 0, right - left, bottom - top);
    }
  }

  /**
   * Called by every constructor.
   */
  protected void init() {
    this.setDrawingCacheEnabled(false);
  }

  /**
   * Paints and typefaces are built lazily and then reused. The font goes by priority: a
   * highlighted cell or an italic state gets italic in the foreground colour; bold and bold-italic
   * states use the selection colour; normal uses the foreground colour.
   */
  protected void drawOverlay(Canvas canvas, Digit digit) {
    GridView gridView = this.getGridView();
    CellView cellView = this.getCellView();
    SudokuActivity activity = this.getActivity();
    if (_overlayPaint == null) {
      _overlayPaint = new Paint();
      _overlayPaint.setAntiAlias(false);
      _overlayPaint.setDither(false);
      _overlayPaint.setColor(activity.getBorderColor());
      _overlayPaint.setAlpha(200);
    }
    if (_textPaint == null) {
      _textPaint = new TextPaint();
      _textPaint.setAntiAlias(true);
      _textPaint.setDither(true);
      _textPaint.setColor(activity.getForegroundColor());
      _textPaint.setTypeface(Typeface.SERIF);
      _textPaint.setTextSize(activity.getSelectionTextSize());
      _textPaint.setTextAlign(Paint.Align.CENTER);
    }
    if (_highlighted || _state.getFontStyle() == Typeface.ITALIC) {
      if (_italic == null) {
        _italic = Typeface.create(Typeface.SERIF, Typeface.ITALIC);
      }
      _textPaint.setTypeface(_italic);
      _textPaint.setColor(activity.getForegroundColor());
    }
    else if (_state.getFontStyle() == Typeface.BOLD) {
      if (_bold == null) {
        _bold = Typeface.create(Typeface.SERIF, Typeface.BOLD);
      }
      _textPaint.setTypeface(_bold);
      _textPaint.setColor(activity.getSelectionColor());
    }
    else if (_state.getFontStyle() == Typeface.BOLD_ITALIC) {
      if (_boldItalic == null) {
        _boldItalic = Typeface.create(Typeface.SERIF, Typeface.BOLD_ITALIC);
      }
      _textPaint.setTypeface(_boldItalic);
      _textPaint.setColor(activity.getSelectionColor());
    }
    else if (_state.getFontStyle() == Typeface.NORMAL) {
      if (_normal == null) {
        _normal = Typeface.create(Typeface.SERIF, Typeface.NORMAL);
      }
      _textPaint.setTypeface(_normal);
      _textPaint.setColor(activity.getForegroundColor());
    }
    if (gridView != null && cellView != null) {
      Rect rect = cellView.digitToRect(digit);
      int width = rect.width();
      rect.inset(
        Math.round(-width / _zoomFactor),
        Math.round(-width / _zoomFactor));
      // The box is drawn twice: an outer rectangle in the border colour, then one inset by 4
      // pixels in the highlight or background colour. Afterwards the paint is reset to the border
      // colour for the next call.
      canvas.drawRect(rect, _overlayPaint);
      rect.inset(4, 4);
      if (_highlighted) {
        _overlayPaint.setColor(activity.getHighlightColor());
        _overlayPaint.setAlpha(200);
      }
      else {
        _overlayPaint.setColor(activity.getBackgroundColor());
        _overlayPaint.setAlpha(200);
      }
      canvas.drawRect(rect, _overlayPaint);
      _overlayPaint.setColor(activity.getBorderColor());
      _overlayPaint.setAlpha(200);
      // Centres the text vertically. Ascent is negative and descent positive, so ascent -20 and
      // descent 6 give delta -7, which puts the baseline 7 pixels below the centre. The number
      // shown is the digit's ordinal plus one.
      Paint.FontMetrics metrics = _textPaint.getFontMetrics();
      float delta = (metrics.ascent + metrics.descent) / (2.0f);
      canvas.drawText(
        String.valueOf(digit.ordinal() + 1),
        (float)Math.ceil(rect.centerX()),
        (float)Math.ceil(rect.centerY() - delta),
        _textPaint);
    }
  }

  /**
   * Uses the same enlarged rectangle as drawOverlay, so it spans the whole box painted for that
   * digit.
   */
  protected void clearOverlay(Canvas canvas, Digit digit) {
    if (_clearPaint == null) {
      _clearPaint = new Paint();
      _clearPaint.setAntiAlias(false);
      _clearPaint.setDither(false);
      _clearPaint.setColor(this.getActivity().getBackgroundColor());
      _clearPaint.setAlpha(0);
    }
    CellView cellView = this.getCellView();
    if (cellView != null) {
      Rect rect = cellView.digitToRect(digit);
      int width = rect.width();
      rect.inset(
        Math.round(-width / _zoomFactor),
        Math.round(-width / _zoomFactor));
      canvas.drawRect(rect, _clearPaint);
    }
  }

  /**
   * Fetched once from the hosting SudokuActivity and cached; the context must be that activity.
   */
  protected CellView getCellView() {
    if (_cellView == null) {
      _cellView = ((SudokuActivity)this.getContext()).getCellView();
    }
    return _cellView;
  }

  /**
   * The first call also adds this view as a model listener, so stateChanged calls arrive only
   * after the grid view is first needed.
   */
  protected GridView getGridView() {
    if (_gridView == null) {
      _gridView = ((SudokuActivity)this.getContext()).getGridView();
      _gridView.getModel().addListener(this);
    }
    return _gridView;
  }

  protected SudokuActivity getActivity() {
    return (SudokuActivity)this.getContext();
  }

  /**
   * Consumes every trackball event without acting on it.
   */
  @Override
  public boolean onTrackballEvent(MotionEvent e) {
    return true;
  }

  /**
   * Interrupts the blink thread and waits for it to exit, so _highlighted cannot flip after this
   * returns. An interrupt of the waiting thread is ignored. The finished thread stays in _thread,
   * and joining it again returns at once.
   */
  public void interruptLongPressThread() {
    if (_thread != null) {
      if (!_thread.isInterrupted()) {
        _thread.interrupt();
      }
      try {
        _thread.join();
      }
      catch (InterruptedException e) { }
    }
  }

  /**
   * A view taken off the screen mid-press stops its blink; the next press starts a new one.
   */
  @Override
  protected void onDetachedFromWindow() {
    this.interruptLongPressThread();
    super.onDetachedFromWindow();
  }

  /**
   * Touches are refused when there is no index, consumed without effect on ORIGINAL or SOLVED
   * cells, and otherwise mapped to a digit. Press starts the blink, and moving onto a new digit
   * restarts its timer. Release stops the blink and writes the highlight and the digit as SET.
   */
  @Override
  public boolean onTouchEvent(MotionEvent event) {
    boolean result = false;
    if (_index == -1) {
      this.interruptLongPressThread();
      result = false;
    }
    else if (_state == CellDigitState.ORIGINAL || _state == CellDigitState.SOLVED) {
      this.interruptLongPressThread();
      result = true;
    }
    else if (super.onTouchEvent(event)) {
      result = true;
    }
    else {
      CellView cellView = this.getCellView();
      if (cellView == null) {
        this.interruptLongPressThread();
        return false;
      }
      else {
        GridView gridView = this.getGridView();
        int x = Math.round(event.getX());
        int y = Math.round(event.getY());
        // True when the touched digit differs from the last one drawn.
        boolean changed = false;
        synchronized (_lock) {
          Digit digit = cellView.coordToDigit(x, y, _padding);
          if (gridView.indexToCellDigitState(_index, digit) == CellDigitState.INCORRECT) {
            // Incorrect digits are not selectable. A gesture that starts or ends here stops the
            // blink all the same.
            if (event.getAction() != MotionEvent.ACTION_MOVE) this.interruptLongPressThread();
            return true;
          }
          _newDigit = digit;
          if (_oldDigit != _newDigit) {
            changed = true;
          }
        }
        this.invalidate();
        int action = event.getAction();
        switch (action) {
          case MotionEvent.ACTION_DOWN:
            this.interruptLongPressThread();
            _thread = new Thread(_task);
            _thread.start();
            break;
          case MotionEvent.ACTION_UP: {
            this.interruptLongPressThread();
            SudokuModel model = gridView.getModel();
            // First, change the highlight state.
            if (model.isCellHighlighted(_index)) {
              if (!_highlighted) {
                model.removeCellHighlight(_index);
              }
            }
            else {
              if (_highlighted) {
                model.highlightCell(_index);
              }
            }
            // Last, assert the digit.
            model.setCellDigitState(_index, _newDigit, CellDigitState.SET);
            break; }
          case MotionEvent.ACTION_MOVE:
            // Only interrupt/start the thread if the user is giving us a new digit.
            // Otherwise, it would interrupt the blink.
            if (changed) {
              this.interruptLongPressThread();
              _thread = new Thread(_task);
              _thread.start();
            }
            break;
          case MotionEvent.ACTION_CANCEL:
            // The gesture ends without a release: the blink stops and nothing is set.
            this.interruptLongPressThread();
            break;
          default:
            break;
        }
      }
      result = true;
    }
    return result;
  }

  /**
   * Called by the model. Clearing _oldDigit makes the next draw take the changed-digit branch, and
   * the redraw is posted through the same handler the blink thread uses.
   */
  public void stateChanged() {
    _oldDigit = null;
    _invalidateHandler.sendEmptyMessage(0);
  }

}
