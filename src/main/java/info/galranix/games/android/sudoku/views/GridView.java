/*
 * Draws a 9x9 Sudoku grid and maps between cell indices and pixel positions. A bitmap of the
 * border lines is built once from the activity's sizes and colors, then cached and blitted at each
 * draw. Each cell's set digit is then drawn on top, with a highlight rectangle and a typeface and
 * color picked from the model's digit state. indexToRect turns a row-major index 0..80 into a
 * pixel rect, and coordToIndex inverts it for touch points. The model reaches this view through
 * the SudokuModel.Listener callback, which forwards to an InvalidateHandler. clearBitmapCache must
 * be called when sizes or colors change, because otherwise the cached bitmap and paints keep the
 * old values.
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

import info.galranix.games.android.handlers.InvalidateHandler;
import info.galranix.games.android.sudoku.SudokuActivity;
import info.galranix.games.android.sudoku.SudokuApplication;
import info.galranix.games.sudoku.CellDigitState;
import info.galranix.games.sudoku.Digit;
import info.galranix.games.sudoku.SudokuModel;

import java.util.Arrays;

public class GridView
    extends    View
    implements SudokuModel.Listener
{

    /**
     * Paint used only to blit the cached grid bitmap; created lazily in onDraw with the background
     * color and dropped by clearBitmapCache.
     */
    private Paint _paint = null;
    /**
     * Fills the rectangle behind highlighted cells; lazily created with the activity's highlight
     * color.
     */
    private Paint _highlightPaint = null;
    /**
     * Shared by every digit; onDraw overwrites its typeface and color for each cell, so after a
     * draw it holds the last cell's settings.
     */
    private TextPaint _digitPaint = null;
    /**
     * Cached image of all grid lines at the size given by the activity; null means onDraw rebuilds
     * it on its next call.
     */
    Bitmap _bitmap = null;

    /**
     * Built during field initialization, so it exists before any constructor body or init runs.
     */
    private InvalidateHandler _invalidateHandler = new InvalidateHandler(this);

    /**
     * All three constructors end in init, so any setup added to init applies however the view is
     * inflated.
     */
    public GridView(Context context) {
        super(context);
        init();
    }

    public GridView(Context context, AttributeSet attrSet) {
        super(context, attrSet);
        init();
    }

    public GridView(Context context, AttributeSet set, int defaultStyle) {
        super(context, set, defaultStyle);
        init();
    }

    /**
     * Looked up on every call rather than stored; throws ClassCastException if the context is not
     * a SudokuActivity or its application is not a SudokuApplication.
     */
    public SudokuModel getModel() {
        SudokuActivity activity = (SudokuActivity)getContext();
        SudokuApplication application = (SudokuApplication)activity.getApplication();
        return application.getSudokuModel();
    }

    /**
     * Empty hook run from init, and so from the constructors; an override runs before any subclass
     * field initializers.
     */
    protected void initSizes() {
    }
    protected void init() {
        initSizes();
    }

    /**
     * Index -1 is the "no cell" value that coordToIndex returns, and it maps to no digit instead
     * of reaching the model.
     */
    public Digit indexToDigit(int index) {
        return index == -1 ? null : getModel().getCellSetDigit(index);
    }

    /**
     * For index -1 the state is UNSET, so callers need no separate check for a touch outside the
     * cells.
     */
    public CellDigitState indexToCellDigitState(int index, Digit digit) {
        return index == -1 ? CellDigitState.UNSET : getModel().getCellDigitState(index, digit);
    }

    /**
     * For index -1 the result is false, and the model is not queried.
     */
    public boolean indexToCellHighlight(int index) {
        return index == -1 ? false : getModel().isCellHighlighted(index);
    }

    /**
     * Each cell has its own cell border on both sides, and each box has its own box border on both
     * sides, so these counts double between neighbors. With grid border 2, box border 1, cell
     * border 1, cell size 30 and no padding, column 4 gives 2 + 1*3 + 1*9 + 30*4 + 2 = 136, and
     * its right edge is 136 + 30 - 4 = 162. The index is not range-checked.
     */
    public Rect indexToRect(int index) {
        // Shrinks the rect by 2 px on every side of the cell interior; onDraw undoes this with
        // inset(-2, -2) for highlights.
        final int indent = 2;
        SudokuActivity activity = getActivity();
        int col = index % 9;
        int row = index / 9;
        int left = activity.getGridBorderWidth()
                 + activity.getBoxBorderWidth() * (col / 3 * 2 + 1)
                 + activity.getCellBorderWidth() * (col * 2 + 1)
                 + activity.getCellSize() * col
                 + indent;
        // Padding is added after the sum so the rects line up with the bitmap, which onDraw draws
        // at the same padding offset.
        left += activity.getGridPaddingLeft();
        int right = left + activity.getCellSize() - 2 * indent;
        int top = activity.getGridBorderWidth()
                + activity.getBoxBorderWidth() * (row / 3 * 2 + 1)
                + activity.getCellBorderWidth() * (row * 2 + 1)
                + activity.getCellSize() * row
                + indent;
        top += activity.getGridPaddingTop();
        int bottom = top + activity.getCellSize() - 2 * indent;
        return new Rect(left, top, right, bottom);
    }

    public int coordToIndex(int x, int y) {
        return coordToIndex(x, y, 0);
    }

    /**
     * The column is found by testing x against the rects of the first row, using a y just inside
     * each rect. The row is found by testing y against the first column, using an x just inside
     * each rect. A point on a border or inside the 2 px indent matches no rect and yields -1. With
     * the figures above, x = 150 falls in 136..161, so the column is 4. A positive indent narrows
     * each hit area further. If rects overlap under a negative indent, the last match wins.
     */
    public int coordToIndex(int x, int y, int indent) {
        int colIndex = -1;
        for (int i = 0; i < 9; ++i) {
            Rect rInd = indexToRect(i);
            rInd.inset(indent, indent);
            if (rInd.contains(x, rInd.top + 1)) {
                colIndex = i;
            }
        }
        if (colIndex == -1) {
            return -1;
        }

        int rowIndex = -1;
        for (int i = 0; i < 9; ++i) {
            Rect rInd = indexToRect(i * 9);
            rInd.inset(indent, indent);
            if (rInd.contains(rInd.left + 1, y)) {
                rowIndex = i;
            }
        }
        if (rowIndex == -1) {
            return -1;
        }
        return rowIndex * 9 + colIndex;
    }

    /**
     * Only drops references; it does not invalidate, so the rebuild happens at the next onDraw
     * with whatever sizes and colors the activity returns then.
     */
    public void clearBitmapCache() {
        _bitmap = null;
        _paint = null;
        _highlightPaint = null;
        _digitPaint = null;
    }

    /**
     * The measure specs are ignored, and the view always asks for the exact size of the grid.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Point pt = getDimension();
        setMeasuredDimension(pt.x, pt.y);
    }

    /**
     * Per axis the total is padding twice, grid border twice, box border 6 times (two per box),
     * cell border 18 times (two per cell) and 9 cells. With the figures above and no padding, that
     * is 4 + 6 + 18 + 270 = 298, the same as the bitmap size built in onDraw.
     */
    Point getDimension() {
        SudokuActivity activity = getActivity();
        int width =  activity.getGridPaddingLeft() * 2
                   + activity.getGridBorderWidth() * 2
                   + activity.getBoxBorderWidth() * 6
                   + activity.getCellBorderWidth() * 18
                   + activity.getCellSize() * 9;
        int height = activity.getGridPaddingTop() * 2
                   + activity.getGridBorderWidth() * 2
                   + activity.getBoxBorderWidth() * 6
                   + activity.getCellBorderWidth() * 18
                   + activity.getCellSize() * 9;
        return new Point(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        SudokuActivity activity = getActivity();

        if (_paint == null) {
            _paint = new Paint();
            _paint.setAntiAlias(false);
            _paint.setDither(false);
            _paint.setColor(activity.getBackgroundColor());
        }

        // The bitmap is built only once per cache lifetime, so size or color changes need
        // clearBitmapCache first.
        if (_bitmap == null) {
            // Same total as getDimension without padding: 270 + (9 + 3 + 2) * 2 = 298 with the
            // figures above.
            int bmpSize = activity.getCellSize() * 9
                    + (activity.getCellBorderWidth() * 9
                    + activity.getBoxBorderWidth() * 3
                    + activity.getGridBorderWidth())
                    * 2;

            // allPixels is the square image in row-major order. fullLinePixels becomes the
            // template for a pixel row that crosses cells, and fullBorderPixels is a solid row for
            // horizontal lines.
            int[] allPixels = new int[bmpSize * bmpSize];
            int[] fullLinePixels = new int[bmpSize];
            int[] fullBorderPixels = new int[bmpSize];
            Arrays.fill(fullLinePixels, activity.getBackgroundColor());
            Arrays.fill(fullBorderPixels, activity.getBorderColor());
            int pixelCount, linePixelCount;
            int color = activity.getBorderColor();

            // a line crossing the cells: background with the vertical borders
            pixelCount = 0;
            // The strips follow the same order as indexToRect: grid border, box border, cell
            // border, then the cell gap. With the figures above, the first cell interior spans
            // pixels 4..33, and its rect from indexToRect is 6..32.
            for (int i = 0; i < activity.getGridBorderWidth(); ++i) {
                fullLinePixels[pixelCount++] = color;
            }
            for (int i = 0; i < activity.getBoxBorderWidth(); ++i) {
                fullLinePixels[pixelCount++] = color;
            }
            for (int i = 0; i < activity.getCellBorderWidth(); ++i) {
                fullLinePixels[pixelCount++] = color;
            }
            // Skipping instead of writing leaves the cell span at the background color from
            // Arrays.fill.
            pixelCount += activity.getCellSize();
            // Two cell borders between neighboring cells in the same box, one from each cell.
            for (int i = 0; i < 2 * activity.getCellBorderWidth(); ++i) {
                fullLinePixels[pixelCount++] = color;
            }
            pixelCount += activity.getCellSize();
            for (int i = 0; i < 2 * activity.getCellBorderWidth(); ++i) {
                fullLinePixels[pixelCount++] = color;
            }
            pixelCount += activity.getCellSize();
            for (int i = 0; i < activity.getCellBorderWidth(); ++i) {
                fullLinePixels[pixelCount++] = color;
            }
            // Between boxes the run is cell border, box border, box border, cell border, one of
            // each from both neighbors.
            for (int i = 0; i < activity.getBoxBorderWidth(); ++i) {
                fullLinePixels[pixelCount++] = color;
            }
            for (int i = 0; i < activity.getBoxBorderWidth(); ++i) {
                fullLinePixels[pixelCount++] = color;
            }
            for (int i = 0; i < activity.getCellBorderWidth(); ++i) {
                fullLinePixels[pixelCount++] = color;
            }
            pixelCount += activity.getCellSize();
            for (int i = 0; i < 2 * activity.getCellBorderWidth(); ++i) {
                fullLinePixels[pixelCount++] = color;
            }
            pixelCount += activity.getCellSize();
            for (int i = 0; i < 2 * activity.getCellBorderWidth(); ++i) {
                fullLinePixels[pixelCount++] = color;
            }
            pixelCount += activity.getCellSize();
            for (int i = 0; i < activity.getCellBorderWidth(); ++i) {
                fullLinePixels[pixelCount++] = color;
            }
            for (int i = 0; i < activity.getBoxBorderWidth(); ++i) {
                fullLinePixels[pixelCount++] = color;
            }
            for (int i = 0; i < activity.getBoxBorderWidth(); ++i) {
                fullLinePixels[pixelCount++] = color;
            }
            for (int i = 0; i < activity.getCellBorderWidth(); ++i) {
                fullLinePixels[pixelCount++] = color;
            }
            pixelCount += activity.getCellSize();
            for (int i = 0; i < 2 * activity.getCellBorderWidth(); ++i) {
                fullLinePixels[pixelCount++] = color;
            }
            pixelCount += activity.getCellSize();
            for (int i = 0; i < 2 * activity.getCellBorderWidth(); ++i) {
                fullLinePixels[pixelCount++] = color;
            }
            pixelCount += activity.getCellSize();
            for (int i = 0; i < activity.getCellBorderWidth(); ++i) {
                fullLinePixels[pixelCount++] = color;
            }
            for (int i = 0; i < activity.getBoxBorderWidth(); ++i) {
                fullLinePixels[pixelCount++] = color;
            }
            // The closing grid border ends the row, and pixelCount now equals bmpSize; the write
            // order must match bmpSize exactly or the array index overflows.
            for (int i = 0; i < activity.getGridBorderWidth(); ++i) {
                fullLinePixels[pixelCount++] = color;
            }

            // stack the rows: full border lines and cell lines
            linePixelCount = 0;
            // Rows are stacked in the same sequence as the columns, and linePixelCount counts
            // finished rows. Each copy fills one full row at offset linePixelCount * bmpSize.
            for (int i = 0; i < activity.getGridBorderWidth(); ++i) {
                System.arraycopy(fullBorderPixels, 0, allPixels, linePixelCount++ * bmpSize,
                        bmpSize);
            }
            for (int i = 0; i < activity.getBoxBorderWidth(); ++i) {
                System.arraycopy(fullBorderPixels, 0, allPixels, linePixelCount++ * bmpSize,
                        bmpSize);
            }
            for (int i = 0; i < activity.getCellBorderWidth(); ++i) {
                System.arraycopy(fullBorderPixels, 0, allPixels, linePixelCount++ * bmpSize,
                        bmpSize);
            }
            // Cell rows copy the line template, so the vertical borders run through them.
            for (int i = 0; i < activity.getCellSize(); ++i) {
                System.arraycopy(fullLinePixels, 0, allPixels, linePixelCount++ * bmpSize,
                        bmpSize);
            }
            for (int i = 0; i < activity.getCellBorderWidth(); ++i) {
                System.arraycopy(fullBorderPixels, 0, allPixels, linePixelCount++ * bmpSize,
                        bmpSize);
            }
            for (int i = 0; i < activity.getCellBorderWidth(); ++i) {
                System.arraycopy(fullBorderPixels, 0, allPixels, linePixelCount++ * bmpSize,
                        bmpSize);
            }
            for (int i = 0; i < activity.getCellSize(); ++i) {
                System.arraycopy(fullLinePixels, 0, allPixels, linePixelCount++ * bmpSize,
                        bmpSize);
            }
            for (int i = 0; i < activity.getCellBorderWidth(); ++i) {
                System.arraycopy(fullBorderPixels, 0, allPixels, linePixelCount++ * bmpSize,
                        bmpSize);
            }
            for (int i = 0; i < activity.getCellBorderWidth(); ++i) {
                System.arraycopy(fullBorderPixels, 0, allPixels, linePixelCount++ * bmpSize,
                        bmpSize);
            }
            for (int i = 0; i < activity.getCellSize(); ++i) {
                System.arraycopy(fullLinePixels, 0, allPixels, linePixelCount++ * bmpSize,
                        bmpSize);
            }
            for (int i = 0; i < activity.getCellBorderWidth(); ++i) {
                System.arraycopy(fullBorderPixels, 0, allPixels, linePixelCount++ * bmpSize,
                        bmpSize);
            }
            // Double box border between box rows, matching the double run in the column template.
            for (int i = 0; i < activity.getBoxBorderWidth(); ++i) {
                System.arraycopy(fullBorderPixels, 0, allPixels, linePixelCount++ * bmpSize,
                        bmpSize);
            }
            for (int i = 0; i < activity.getBoxBorderWidth(); ++i) {
                System.arraycopy(fullBorderPixels, 0, allPixels, linePixelCount++ * bmpSize,
                        bmpSize);
            }
            for (int i = 0; i < activity.getCellBorderWidth(); ++i) {
                System.arraycopy(fullBorderPixels, 0, allPixels, linePixelCount++ * bmpSize,
                        bmpSize);
            }
            for (int i = 0; i < activity.getCellSize(); ++i) {
                System.arraycopy(fullLinePixels, 0, allPixels, linePixelCount++ * bmpSize,
                        bmpSize);
            }
            for (int i = 0; i < activity.getCellBorderWidth(); ++i) {
                System.arraycopy(fullBorderPixels, 0, allPixels, linePixelCount++ * bmpSize,
                        bmpSize);
            }
            for (int i = 0; i < activity.getCellBorderWidth(); ++i) {
                System.arraycopy(fullBorderPixels, 0, allPixels, linePixelCount++ * bmpSize,
                        bmpSize);
            }
            for (int i = 0; i < activity.getCellSize(); ++i) {
                System.arraycopy(fullLinePixels, 0, allPixels, linePixelCount++ * bmpSize,
                        bmpSize);
            }
            for (int i = 0; i < activity.getCellBorderWidth(); ++i) {
                System.arraycopy(fullBorderPixels, 0, allPixels, linePixelCount++ * bmpSize,
                        bmpSize);
            }
            for (int i = 0; i < activity.getCellBorderWidth(); ++i) {
                System.arraycopy(fullBorderPixels, 0, allPixels, linePixelCount++ * bmpSize,
                        bmpSize);
            }
            for (int i = 0; i < activity.getCellSize(); ++i) {
                System.arraycopy(fullLinePixels, 0, allPixels, linePixelCount++ * bmpSize,
                        bmpSize);
            }
            for (int i = 0; i < activity.getCellBorderWidth(); ++i) {
                System.arraycopy(fullBorderPixels, 0, allPixels, linePixelCount++ * bmpSize,
                        bmpSize);
            }
            for (int i = 0; i < activity.getBoxBorderWidth(); ++i) {
                System.arraycopy(fullBorderPixels, 0, allPixels, linePixelCount++ * bmpSize,
                        bmpSize);
            }
            for (int i = 0; i < activity.getBoxBorderWidth(); ++i) {
                System.arraycopy(fullBorderPixels, 0, allPixels, linePixelCount++ * bmpSize,
                        bmpSize);
            }
            for (int i = 0; i < activity.getCellBorderWidth(); ++i) {
                System.arraycopy(fullBorderPixels, 0, allPixels, linePixelCount++ * bmpSize,
                        bmpSize);
            }
            for (int i = 0; i < activity.getCellSize(); ++i) {
                System.arraycopy(fullLinePixels, 0, allPixels, linePixelCount++ * bmpSize,
                        bmpSize);
            }
            for (int i = 0; i < activity.getCellBorderWidth(); ++i) {
                System.arraycopy(fullBorderPixels, 0, allPixels, linePixelCount++ * bmpSize,
                        bmpSize);
            }
            for (int i = 0; i < activity.getCellBorderWidth(); ++i) {
                System.arraycopy(fullBorderPixels, 0, allPixels, linePixelCount++ * bmpSize,
                        bmpSize);
            }
            for (int i = 0; i < activity.getCellSize(); ++i) {
                System.arraycopy(fullLinePixels, 0, allPixels, linePixelCount++ * bmpSize,
                        bmpSize);
            }
            for (int i = 0; i < activity.getCellBorderWidth(); ++i) {
                System.arraycopy(fullBorderPixels, 0, allPixels, linePixelCount++ * bmpSize,
                        bmpSize);
            }
            for (int i = 0; i < activity.getCellBorderWidth(); ++i) {
                System.arraycopy(fullBorderPixels, 0, allPixels, linePixelCount++ * bmpSize,
                        bmpSize);
            }
            for (int i = 0; i < activity.getCellSize(); ++i) {
                System.arraycopy(fullLinePixels, 0, allPixels, linePixelCount++ * bmpSize,
                        bmpSize);
            }
            for (int i = 0; i < activity.getCellBorderWidth(); ++i) {
                System.arraycopy(fullBorderPixels, 0, allPixels, linePixelCount++ * bmpSize,
                        bmpSize);
            }
            for (int i = 0; i < activity.getBoxBorderWidth(); ++i) {
                System.arraycopy(fullBorderPixels, 0, allPixels, linePixelCount++ * bmpSize,
                        bmpSize);
            }
            // Closing grid border rows; linePixelCount reaches bmpSize here, which fills the whole
            // image.
            for (int i = 0; i < activity.getGridBorderWidth(); ++i) {
                System.arraycopy(fullBorderPixels, 0, allPixels, linePixelCount++ * bmpSize,
                        bmpSize);
            }


            // RGB_565 has no alpha and stores 16 bits per pixel, so the ARGB colors are reduced in
            // precision when the pixels are set.
            _bitmap = Bitmap.createBitmap(bmpSize, bmpSize, Bitmap.Config.RGB_565);
            _bitmap.setPixels(allPixels, 0, bmpSize, 0, 0, bmpSize, bmpSize);
        }

        // Drawn at the padding offset, the same shift indexToRect adds, so digits fall inside the
        // cells.
        canvas.drawBitmap(_bitmap, activity.getGridPaddingLeft(), activity.getGridPaddingTop(),
                _paint);

        if (_digitPaint == null) {
            _digitPaint = new TextPaint();
            _digitPaint.setColor(activity.getForegroundColor());
            _digitPaint.setAntiAlias(true);
            _digitPaint.setDither(true);
            // Center alignment makes the x passed to drawText the horizontal middle of the glyph.
            _digitPaint.setTextSize(activity.getTextSize());
            _digitPaint.setTextAlign(Paint.Align.CENTER);
        }

        if (_highlightPaint == null) {
            _highlightPaint = new Paint();
            _highlightPaint.setAntiAlias(false);
            _highlightPaint.setDither(false);
            _highlightPaint.setColor(activity.getHighlightColor());
        }

        // Local typefaces are created at most once per draw and only for the styles actually met.
        Typeface tfRg = null;
        Typeface tfBd = null;
        Typeface tfIt = null;
        Typeface tfBI = null;
        Digit digit;

        // Cells without a set digit are skipped entirely, so they get neither a highlight nor
        // text.
        for (int i = 0; i < 81; ++i) {
            if ((digit = indexToDigit(i)) == null) {
                continue;
            }
            Rect rInd = indexToRect(i);
            boolean highlight = indexToCellHighlight(i);
            if (highlight) {
                Rect rHl = new Rect(rInd);
                // A negative inset grows the rect by 2 px per side, restoring the full cell
                // interior. With the figures above, 6..32 becomes 4..34.
                rHl.inset(-2, -2);
                canvas.drawRect(rHl, _highlightPaint);
            }

            CellDigitState cellDigitState = indexToCellDigitState(i, digit);
            // A highlight forces italic in the foreground color whatever the state says. Bold and
            // bold-italic use the selection color. A style that matches none of these branches
            // leaves the paint as the previous cell set it.
            if (highlight || cellDigitState.getFontStyle() == Typeface.ITALIC) {
                if (tfIt == null) {
                    tfIt = Typeface.create(Typeface.SERIF, Typeface.ITALIC);
                }
                _digitPaint.setTypeface(tfIt);
                _digitPaint.setColor(activity.getForegroundColor());
            } else if (cellDigitState.getFontStyle() == Typeface.BOLD) {
                if (tfBd == null) {
                    tfBd = Typeface.create(Typeface.SERIF, Typeface.BOLD);
                }
                _digitPaint.setTypeface(tfBd);
                _digitPaint.setColor(activity.getSelectionColor());
            } else if (cellDigitState.getFontStyle() == Typeface.BOLD_ITALIC) {
                if (tfBI == null) {
                    tfBI = Typeface.create(Typeface.SERIF, Typeface.BOLD_ITALIC);
                }
                _digitPaint.setTypeface(tfBI);
                _digitPaint.setColor(activity.getSelectionColor());
            } else if (cellDigitState.getFontStyle() == Typeface.NORMAL) {
                if (tfRg == null) {
                    tfRg = Typeface.create(Typeface.SERIF, Typeface.NORMAL);
                }
                _digitPaint.setTypeface(tfRg);
                _digitPaint.setColor(activity.getForegroundColor());
            }

            Paint.FontMetrics metrics = _digitPaint.getFontMetrics();
            // Ascent is negative and descent positive, so this is the baseline-to-middle distance,
            // which is negative. Subtracting it lowers the baseline to center the glyph. For
            // example, with ascent -28, descent 7 and centerY 19, the baseline becomes 19 + 10.5 =
            // 29.5, and ceil gives 30.
            float offset = (metrics.ascent + metrics.descent) / 2;

            // The label is the ordinal plus one, so the first Digit constant is drawn as 1.
            canvas.drawText(String.valueOf(digit.ordinal()+1),
                    (float)Math.ceil(rInd.centerX()), (float)Math.ceil(rInd.centerY() - offset),
                    _digitPaint);
        }
    }

    /**
     * A model callback that only sends message 0 to the InvalidateHandler; the view's redraw is
     * left to that handler and does not happen inside this call.
     */
    @Override
    public void stateChanged() {
        _invalidateHandler.sendEmptyMessage(0);
    }

    /**
     * Throws ClassCastException if the view is hosted in any other context; every size and color
     * getter above depends on this cast.
     */
    protected SudokuActivity getActivity() {
        return (SudokuActivity)getContext();
    }
}
