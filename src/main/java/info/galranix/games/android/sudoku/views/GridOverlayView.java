/*
 * Draws an enlarged highlight box around the selected sudoku cell on top of the grid, and keeps
 * track of which cell is selected. A touch is mapped to a cell index by the grid view and stored
 * as the new index, and then the view is invalidated. dispatchDraw compares the new index with the
 * last one drawn, covers the old enlarged region, draws the new one and passes the index on to the
 * cell overlay view. Touch handling and drawing update the two indices under a shared lock. A
 * model change resets the old index and posts a redraw through a handler, and the collaborating
 * views are fetched lazily by casting the context to SudokuActivity.
 */
package info.galranix.games.android.sudoku.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;

import info.galranix.games.android.handlers.InvalidateHandler;
import info.galranix.games.android.sudoku.SudokuActivity;
import info.galranix.games.sudoku.CellDigitState;
import info.galranix.games.sudoku.Digit;
import info.galranix.games.sudoku.SudokuModel;

/** Layer of the grid where the highlight zooming effect is drawn and the
  * current square location recorded for use in dispatchDraw. */
public class GridOverlayView extends ViewGroup implements SudokuModel.Listener
{
    private GridView        _gridView  = null;
    private CellOverlayView _cellOverlayView = null;
    private CellView        _cellView  = null;
    /**
     * Index whose overlay was drawn last, where -1 means none; resetting it to -1 makes the next
     * draw skip the clearing step.
     */
    private int _oldIdx = -1;
    private       int       _newIdx = -1;
    /**
     * Each side of the cell grows by its width divided by this factor: a 60-pixel cell gives
     * round(-60/1.66) = round(-36.14) = -36, so it grows 36 pixels per side into a 132-pixel box.
     */
    private final float     _zoomFactor = 1.66f;
    /**
     * Passed unchanged to the grid view's coordinate lookup on every touch.
     */
    private final int       _padding    = -3;
    /**
     * Created lazily on first use so that they pick up the activity's colours and text size at
     * draw time.
     */
    private Paint           _clearPaint = null;
    private Paint           _overlayPaint = null;
    private TextPaint       _digitPaint = null;
    /**
     * Used by stateChanged to request a redraw through a message instead of invalidating directly.
     */
    private InvalidateHandler _invalidateHandler = new InvalidateHandler(this);
    private final Object    _lock = new Object();

    public GridOverlayView(final Context context)
    {   super(context);
        init();
    }
    public GridOverlayView(final Context context, final AttributeSet attrSet)
    {   super(context, attrSet);
        init();
    }
    public GridOverlayView(final Context context,
        final AttributeSet attrSet, final int defStyle)
    {   super(context, attrSet, defStyle);
        init();
    }

    /**
     * Nulling the paints makes the next draw rebuild them from the activity's current colours and
     * text size.
     */
    public void clearBitmapCache()
    {   _clearPaint = null;
        _overlayPaint = null;
        _digitPaint = null;
    }

    public int getSelectedIndex()
    {   return _newIdx;
    }

    /**
     * Writes only _newIdx; the next dispatchDraw sees that it differs from _oldIdx and moves the
     * overlay. The cell view is notified before the redraw is requested.
     */
    public void setSelectedIndex(final int index)
    {   _newIdx = index;
        getCellView().stateChanged();
        invalidate();
    }

    // Overridden methods ********************************************************************************************//
    @Override
    public void dispatchDraw(final Canvas canvas)
    {
        // Children are drawn first so that the overlay lands on top of the grid.
        super.dispatchDraw(canvas);
        synchronized (_lock)
        {
            // A changed selection covers the old region and draws the new one, while an unchanged
            // selection is redrawn on every pass so that it survives repaints of the grid
            // underneath.
            if (_newIdx != _oldIdx)
            {
                if (_oldIdx != -1)
                    clearOverlay(canvas, _oldIdx);
                if (_newIdx != -1)
                    drawOverlay(canvas, _newIdx);
                _oldIdx = _newIdx;
                // The cell overlay receives the new index, including -1 when nothing is selected,
                // after clearOverlay has set it to -1.
                getCellOverlayView().setIndex(_newIdx);
            }
            else if (_newIdx != -1)
                drawOverlay(canvas, _newIdx);
        }
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec)
    {   final Point gdim = getGridView().getDimension();
        setMeasuredDimension(gdim.x, gdim.y);
    }

    @Override
    protected void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom)
    {
        final GridView gv = getGridView();
        // The child takes this view's own coordinates, which start at 0 wherever this view sits.
        if (gv != null)
            gv.layout(0, 0, right - left, bottom - top);
    }

    // Helpers ********************************************************************************************************//
    protected void init()
    {   setDrawingCacheEnabled(false);
    }

    /**
     * Draws three layers: a border-coloured enlarged box, an inner box 4 pixels smaller filled
     * with the highlight or background colour, and the cell's digit centred inside it.
     */
    protected void drawOverlay(final Canvas canvas, final int index)
    {
        final GridView gridView = getGridView();
        final SudokuActivity activity = getActivity();
        if (_overlayPaint == null)
        {       _overlayPaint = new Paint();
                _overlayPaint.setAntiAlias(false);
                _overlayPaint.setDither(false);
                _overlayPaint.setColor(activity.getBorderColor());
                _overlayPaint.setAlpha(200);
        }
        if (_digitPaint == null)
        {   _digitPaint = new TextPaint();
            _digitPaint.setAntiAlias(true);
            _digitPaint.setDither(true);
            _digitPaint.setColor(activity.getForegroundColor());
            _digitPaint.setTypeface(Typeface.SERIF);
            _digitPaint.setTextSize(activity.getSelectionTextSize());
            _digitPaint.setTextAlign(Paint.Align.CENTER);
        }

        if (gridView != null)
        {
            // Enlarge the cell rectangle to get the zoomed region
            final Rect region = gridView.indexToRect(index);
            final int innerSpacing = region.width();
            region.inset(Math.round(-innerSpacing / _zoomFactor), Math.round(-innerSpacing / _zoomFactor));
            canvas.drawRect(region, _overlayPaint);

            // Shrinking by 4 pixels on each side leaves a 4-pixel frame of border colour visible
            // around the fill.
            region.inset(4,4);

            final boolean highlight = gridView.indexToCellHighlight(index);
            if (highlight)
            {   _overlayPaint.setColor(activity.getHighlightColor());
                _overlayPaint.setAlpha(200);
            }
            else
            {   _overlayPaint.setColor(activity.getBackgroundColor());
                _overlayPaint.setAlpha(200);
            }

            canvas.drawRect(region, _overlayPaint);

            // Restores the border colour for the outer rectangle drawn at the start of the next
            // call, because _overlayPaint is shared between calls.
            _overlayPaint.setColor(activity.getBorderColor());
            _overlayPaint.setAlpha(200);

            final Digit digit = gridView.indexToDigit(index);
            if (digit != null)
            {
                final CellDigitState cellState = gridView.indexToCellDigitState(index, digit);
                // The highlight state wins over the cell's font style. Any style outside these four
                // keeps the typeface and colour left on _digitPaint by the previous draw.
                if (highlight || cellState.getFontStyle() == Typeface.ITALIC)
                {
                    final Typeface tf = Typeface.create(Typeface.SERIF, Typeface.ITALIC);
                    _digitPaint.setTypeface(tf);
                    _digitPaint.setColor(activity.getForegroundColor());
                }
                else if (cellState.getFontStyle() == Typeface.BOLD)
                {
                    final Typeface tf = Typeface.create(Typeface.SERIF, Typeface.BOLD);
                    _digitPaint.setTypeface(tf);
                    _digitPaint.setColor(activity.getSelectionColor());
                }
                else if (cellState.getFontStyle() == Typeface.BOLD_ITALIC)
                {
                    final Typeface tf = Typeface.create(Typeface.SERIF, Typeface.BOLD_ITALIC);
                    _digitPaint.setTypeface(tf);
                    _digitPaint.setColor(activity.getSelectionColor());
                }
                else if (cellState.getFontStyle() == Typeface.NORMAL)
                {
                    final Typeface tf = Typeface.create(Typeface.SERIF, Typeface.NORMAL);
                    _digitPaint.setTypeface(tf);
                    _digitPaint.setColor(activity.getForegroundColor());
                }
                final Paint.FontMetrics fm = _digitPaint.getFontMetrics();
                // Ascent is negative and descent is positive, so half their sum moves the baseline
                // down to centre the glyphs; for example, ascent -30 and descent 8 give -11, which
                // puts the baseline at centerY + 11.
                final float yOffset = (fm.ascent + fm.descent)/2.0f;

                final float thisX = (float)Math.ceil(region.centerX());
                final float thisY = (float)Math.ceil(region.centerY() - yOffset);

                // Digit ordinals start at 0, so the first digit is displayed as "1".
                canvas.drawText(String.valueOf(digit.ordinal() + 1), thisX, thisY, _digitPaint);
            }
        }
    }

    /**
     * Draws the same enlarged rectangle that drawOverlay computes for this index, using a fully
     * transparent paint, and resets the cell overlay.
     */
    protected void clearOverlay(final Canvas canvas, final int index)
    {
        if (_clearPaint == null)
        {
            _clearPaint = new Paint();
            _clearPaint.setAntiAlias(false);
            _clearPaint.setDither(false);
            _clearPaint.setColor(Color.MAGENTA);
            _clearPaint.setAlpha(0);
        }

        final GridView gv = getGridView();
        if (gv != null)
        {
            final Rect region = gv.indexToRect(index);
            final int innerSpacing = region.width();
            region.inset(Math.round(-innerSpacing / _zoomFactor), Math.round(-innerSpacing / _zoomFactor));
            canvas.drawRect(region, _clearPaint);

            // dispatchDraw sets the real index again right after this call when the selection
            // changed.
            getCellOverlayView().setIndex(-1);
        }
    }

    /**
     * Accessor method for our GridView
     *
     * @return GridView
     */
    protected GridView getGridView()
    {
        // The first lookup also registers this view with the grid's model, and caching the grid
        // view means the registration happens only once.
        if (_gridView == null)
        {
            _gridView = ((SudokuActivity) getContext()).getGridView();
            _gridView.getModel().addListener(this);
        }
        return _gridView;
    }

    protected CellOverlayView getCellOverlayView()
    {
        // Looked up once from the activity and cached.
        if (_cellOverlayView == null)
            _cellOverlayView = ((SudokuActivity) getContext()).getCellOverlayView();
        return _cellOverlayView;
    }

    protected CellView getCellView()
    {
        // Looked up once from the activity and cached.
        if (_cellView == null)
            _cellView = ((SudokuActivity) getContext()).getCellView();
        return _cellView;
    }

    protected SudokuActivity getActivity()
    {
        return (SudokuActivity)getContext();
    }

    // Events ********************************************************************************************************//
    @Override
    public boolean onTouchEvent(final MotionEvent event)
    {
        // The selection changes only when the superclass did not consume the event. The method
        // returns true even when the superclass consumed it, and returns false only when there is
        // no grid view, so the later events of a gesture keep arriving.
        if (!super.onTouchEvent(event))
        {
            final GridView gridView = getGridView();
            if (gridView == null)
                return false;
            final int cursorX = Math.round(event.getX());
            final int cursorY = Math.round(event.getY());
            synchronized (_lock)
            {
                // Every event of a gesture, including moves, updates the selection, so dragging a
                // finger moves the zoom from cell to cell.
                _newIdx = gridView.coordToIndex(cursorX, cursorY, _padding);
                getCellView().stateChanged();
            }
            invalidate();
        }
        return true;
    }

    // Implementation of SudokuModel.Listener ************************************************************************//
    @Override
    public void stateChanged()
    {
        // Forgetting the last drawn index means the next dispatchDraw draws the current selection
        // without covering any old region.
        _oldIdx = -1;
        // Redraw on the UI thread
        _invalidateHandler.sendEmptyMessage(0);
    }
}
