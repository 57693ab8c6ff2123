/*
 * Solves a 9×9 sudoku by constraint propagation over digit bitsets: each of the 81 cells holds the
 * digits it may still take, and each row, column and box holds the digits already placed in it.
 * When a cell narrows to one digit, that digit is added to its row, column and box, and a digit
 * newly added to one of those is removed from the unit's other cells, which can narrow them in
 * turn. step() first repeats this propagation until nothing changes, then tries box-based
 * placements and, only if none succeed, places at most one digit that has a single possible cell
 * in a row, column or box. Outcomes travel as exceptions: ResolvedException when the unresolved
 * count reaches zero, IllegalPathException when a unit runs out of digits. Units reach grid state
 * through their enclosing instance, so cloning rebuilds every unit inside the new Sudoku.
 */
package info.galranix.games.sudoku;

import java.util.AbstractSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.NoSuchElementException;

public class Sudoku {

  /**
   * When true, each placement and each failure prints the grid through log().
   */
  static boolean SHOW_STEPS = false;
  
  public Sudoku() {
  }
  
  /**
   * Receives a FixedNumberMessage each time a cell narrows to one digit, whether through set() or
   * by losing candidates; null turns notices off.
   */
  public void setMessageHandler(MessageHandler handler) {
    _handler = handler;
  }
  
  public MessageHandler getMessageHandler() {
    return _handler;
  }

  /**
   * Get the value of the cell found at a given index.
   * @param idx The cell's index.
   * @return  The cell's value if assigned, <code>null</code> otherwise.
   */
  public Digit getDigit(final int idx) {
    // Indexes are row-major: index 23 is row 23 / 9 = 2, column 23 % 9 = 5. A cell with several
    // candidates counts as unassigned.
    Cell cell = _cells[idx / 9][idx % 9];
    return cell.size() == 1 ? cell.iterator().next() : null;
  }
  
  /**
   * Deep copy: the unresolved count and handler carry over, while every cell, line and box is
   * rebuilt with a copy of its bitset, so changing the copy leaves this grid as it is.
   */
  public Sudoku cloneSudoku() {
    return new Sudoku(_cells, _hlines, _vlines, _boxes, _unresolved, _handler);
  }
  
  private Sudoku(final Cell[][] cells, final HLine[] hlines, final VLine[] vlines,
      final Box[] boxes, final int unresolved, final MessageHandler handler) {

    this();
    
    _unresolved = unresolved;
    _handler = handler;
    
    for (int i = 0; i < 9; ++i) {
      // The clone methods create units through the target Sudoku's factory methods, so each copy's
      // enclosing instance, and so the grid its updates reach, is the new Sudoku.
      _hlines[i] = hlines[i].cloneHLine(this);
      _vlines[i] = vlines[i].cloneVLine(this);
      _boxes[i] = boxes[i].cloneBox(this);
      for (int j = 0; j < 9; ++j) {
        // Copies start as full cells and then take the source bitset, so copying a fixed cell does
        // not call resolved() and the carried count stays right.
        _cells[i][j] = cells[i][j].cloneCell(this);
      }
    }
  }

  /**
   * Grid as _cells[row][column], cell index row * 9 + column. Box k covers rows 3 * (k / 3) to +2
   * and columns 3 * (k % 3) to +2.
   */
  Cell[][] _cells = new Cell[9][9];
  HLine[] _hlines = new HLine[9];
  VLine[] _vlines = new VLine[9];
  Box[] _boxes = new Box[9];
  private MessageHandler _handler = null;
  /**
   * Index of the cell currently pushing its digit into its units, or -1; lines and boxes skip this
   * cell so it keeps its own digit.
   */
  private int _cur = -1;

  /**
   * One propagation pass over all 81 cells; true if any resolved cell added its digit to a row,
   * column or box that lacked it.
   */
  boolean init() {
    boolean modified = false;
    final CellIterator i = iterator();
    while (i.hasNext()) {
      Cell cell = i.next();
      // The call sits left of || so every cell is visited even after a change.
      modified = cell.updateOthers() || modified;
    }
    return modified;
  }
  
  /**
   * Runs one deduction round and returns whether any cell was fixed; the propagation it triggers
   * may throw ResolvedException or IllegalPathException instead. init() is repeated until a pass
   * adds nothing, so every resolved digit is recorded in its units before the searches run.
   */
  boolean step() {

    while (init());

    boolean changed = false;
    final BoxIterator j = new BoxIterator();
    while (j.hasNext()) {
      if (j.next().updateOthers()) {
        changed = true;
      }
    }
    if (changed) {
      return changed;
    }

    // Hidden singles: for a digit not yet placed in row, column or box i, if exactly one cell of
    // that unit still lists it, that cell must take it.
    for (int i = 0; i < 9; ++i) {
      final HLine hline = _hlines[i];
      final VLine vline = _vlines[i];
      final Box box = _boxes[i];

      for (final Digit digit : Digit.getAllDigits()) {
        // idx stays -1 for no match, holds the cell index for one, and is reset to -1 on a second
        // match, which ends the scan. If only row 4's cell at column 7 lists the digit, idx ends
        // as 4 * 9 + 7 = 43.
        int idx;
        if (!hline.contains(digit)) {
          idx = -1;
          for (Cell cell : hline.getCells()) {
            if (cell.contains(digit)) {
              if (idx != -1) {
                idx = -1;
                break;
              }
              idx = cell.getIndex();
            }
          }
          if (idx != -1) {
            _cells[idx / 9][idx % 9].set(digit);
            changed = true;
            // The first placement ends the digit loop and the check below returns, so at most one
            // hidden single is placed per call.
            break;
          }
        }
        if (!vline.contains(digit)) {
          idx = -1;
          for (Cell cell : vline.getCells()) {
            if (cell.contains(digit)) {
              if (idx != -1) {
                idx = -1;
                break;
              }
              idx = cell.getIndex();
            }
          }
          if (idx != -1) {
            _cells[idx / 9][idx % 9].set(digit);
            changed = true;
            break;
          }
        }
        if (!box.contains(digit)) {
          idx = -1;
          for (Cell cell : box.getCells()) {
            if (cell.contains(digit)) {
              if (idx != -1) {
                idx = -1;
                break;
              }
              idx = cell.getIndex();
            }
          }
          if (idx != -1) {
            _cells[idx / 9][idx % 9].set(digit);
            changed = true;
            break;
          }
        }
      }
      if (changed) {
        return changed;
      }
    }

    return changed;
  }
  
  private class BoxIterator {
  
    public Box next() {
      return _boxes[_idx++];
    }

    public boolean hasNext() {
      return _idx != 9;
    }
    
    private int _idx = 0;
  }
  
  /**
   * Walks all 81 cells in row-major order. setNext() replaces the cell at the cursor instead of
   * reading it, so one iterator can fill the grid, with null for an empty cell or a given digit.
   */
  class CellIterator {

    public Cell next() {
      final Cell cell = _cells[_idx / 9][_idx % 9];
      ++_idx;
      return cell;
    }
    
    public void setNext(final Digit n) {
      if (n == null) {
        _cells[_idx / 9][_idx % 9] = new Cell(_idx);
      } else {
        _cells[_idx / 9][_idx % 9] = new Cell(_idx, n);
      }
      ++_idx;
    }
    
    int index() {
      return _idx;
    }
    public boolean hasNext() {
      return _idx != 9 * 9;
    }

    private int _idx = 0;
  }
  
  public CellIterator iterator() {
    return new CellIterator();
  }
  
  /**
   * Called on the target Sudoku by the clone methods, making that instance the enclosing one of
   * the new unit.
   */
  Cell newCell(int idx) {
    return new Cell(idx);
  }
  
  HLine newHLine(int idx) {
    return new HLine(idx);
  }
  
  VLine newVLine(int idx) {
    return new VLine(idx);
  }
  
  Box newBox(int idx) {
    return new Box(idx);
  }
  
  void print() {
    // Column numbers head the text, a # row follows every third row, rows are labelled 1 to 9, and
    // # marks the block edges; an unresolved cell prints as a blank.
    String str = "   123 456 789\n";
    for (int i = 0; i < 9; ++i) {
      if (i % 3 == 0) {
        str += "\n  #############";
      }
      str += "\n" + (i + 1) + " ";
      for (int j = 0; j < 9; ++j) {
        if (j % 3 == 0) str += "#";
        str += _cells[i][j].toString();
        if (j == 8) str += "#";
      }
      if (i == 8) {
        str += "\n  #############\n";
      }
    }
    log(str);
  }

  /**
   * Cells not yet narrowed to one digit; decremented once per cell through resolved().
   */
  private int _unresolved = 9 * 9;
  /**
   * Reaching zero throws ResolvedException, which unwinds out of any depth of propagation carrying
   * a copy of the solved grid.
   */
  private void resolved() {
    if (--_unresolved == 0) {
      throw new ResolvedException(this);
    }
  }
  
  /**
   * Digit set kept as a 9-bit mask, bit k standing for the Digit of ordinal k: a cell's
   * candidates, or the digits placed in a row, column or box. add and remove apply the subclass
   * rule in updateOthers(Digit); superAdd and superRemove change only the mask.
   */
  private abstract class Unit extends AbstractSet<Digit> {

    private class DigitIterator implements Iterator<Digit> {
      
      DigitIterator() {}

      @Override
      public boolean hasNext() {
        return _unseen != 0;
      }

      @Override
      public Digit next() {
        if (_unseen == 0) {
          throw new NoSuchElementException();
        }
        // x & -x isolates the lowest set bit: _unseen 0b10100 gives 0b100, whose 2 trailing zeros
        // select the Digit of ordinal 2, and _unseen becomes 0b10000.
        _lastReturned = _unseen & -_unseen;
        _unseen -= _lastReturned;
        return Digit.getFromOrd(Integer.numberOfTrailingZeros(_lastReturned));
      }

      @Override
      public void remove() {
        // Only the last returned digit can be removed, and only once.
        if (_lastReturned == 0) {
          throw new IllegalStateException();
        }
        // Clears the bit directly, skipping the empty check, the notices and the resolved count
        // that Unit.remove and Cell.remove apply.
        _elements -= _lastReturned;
        _lastReturned = 0;
      }

      int _lastReturned = 0;
      /**
       * Snapshot taken when the iterator is made, so removals through it leave the iteration
       * unchanged.
       */
      int _unseen = _elements;
    }

    protected Unit(int idx, Digit fixed) {
      _idx = idx;
      superAdd(fixed);
    }

    protected Unit(int idx, boolean full) {
      _idx = idx;
      if (full) {
        _elements = (1 << 9) - 1;
      }
    }

    int getIndex() {
      return _idx;
    }

    @Override
    public Iterator<Digit> iterator() {
      return new DigitIterator();
    }

    @Override
    public int size() {
      return Integer.bitCount(_elements);
    }

    @Override
    public boolean isEmpty() {
      return _elements == 0;
    }

    @Override
    public void clear() {
      _elements = 0;
    }

    @Override
    public boolean contains(Object e) {
      return e instanceof Digit ? (_elements & (1 << ((Digit) e).ordinal()))
          != 0 : false;
    }

    private boolean superAdd(Digit e) {
      final int elements = _elements;

      _elements |= (1 << e.ordinal());
      return _elements != elements;
    }

    public boolean superRemove(Object e) {
      if (e instanceof Digit) {
        final int elements = _elements;
        _elements &= ~(1 << ((Digit) e).ordinal());
        return _elements != elements;
      }
      return false;
    }

    @Override
    public int hashCode() {
      // Constant, so it stays consistent with equals(), which compares only _idx.
      return 1;
    }

    @Override
    public boolean equals(Object other) {
      return other instanceof Unit ? ((Unit) other)._idx == _idx : false;
    }

    @Override
    public boolean add(Digit n) {
      // Only a newly added digit triggers updateOthers(n), so repeating an add does not repeat the
      // removals.
      boolean changed = superAdd(n);
      if (changed) {
        updateOthers(n);
        return true;
      }
      return false;
    }

    @Override
    public boolean remove(Object n) {
      if (n instanceof Digit) {
        return remove((Digit) n, false);
      }
      throw new IllegalArgumentException();
    }

    public boolean remove(Digit n, boolean update) {
      boolean changed = superRemove(n);
      if (changed) {
        // An emptied unit means the current candidates cannot lead to a solution; the message
        // names the unit and the cell being placed.
        if (isEmpty()) {
          if (SHOW_STEPS) print();
          throw new IllegalPathException("_idx = " + _idx + ", _cur = " + _cur);
        }
        if (update) {
          updateOthers(n);
        }
        return true;
      }
      return false;
    }

    protected void copyValues(final Unit u) {
      _elements = u._elements;
    }
    
    protected abstract void updateOthers(Digit n);

    protected int _idx;
    private int _elements = 0;
  }

  /**
   * Resolved once its mask holds a single digit.
   */
  class Cell extends Unit {
    
    public Cell(int idx) {
      super(idx, true);
    }
    
    public Cell(int idx, Digit fixed) {
      super(idx, fixed);
      // Takes its slot first, so the grid that a last given reports solved holds this cell.
      _cells[idx / 9][idx % 9] = this;
      resolved();
    }
    
    public Cell cloneCell(Sudoku sudoku) {
      Cell cell = sudoku.newCell(_idx);
      cell.copyValues(this);
      return cell;
    }

    /**
     * Narrows the cell to fixed, announces it, counts it resolved once, then adds fixed to its
     * row, column and box, which removes it from their other cells. The narrowing goes through the
     * iterator, so no per-digit notices fire.
     */
    public void set(final Digit fixed) {

      Iterator<Digit> i = iterator();
      while (i.hasNext()) {
        final Digit value = i.next();
        if (fixed != value) {
          i.remove();
        }
      }

      if (SHOW_STEPS) {
        log("[" + (_idx / 9 + 1) + "][" + (_idx % 9 + 1) + "] = " + fixed + "\n");
        Sudoku.this.print();
      }
      if (_handler != null) {
        _handler.handleMessage( new FixedNumberMessage(_idx, fixed) );
      }
      resolved();

      doUpdateOthers(fixed);
    }
    
    /**
     * A non-Digit returns false here. A cell narrowed here to one digit is announced and counted,
     * but its digit reaches its units only on the next init() pass.
     */
    @Override
    public boolean remove(Object n) {
      if (n instanceof Digit) {
        final boolean changed = remove((Digit) n, false);
        if (changed) {
          if (size() == 1) {
            final Digit fixed = iterator().next();
            if (SHOW_STEPS) {
              log("[" + (_idx / 9 + 1) + "][" + (_idx % 9 + 1) + "] = " + fixed + "\n");
              Sudoku.this.print();
            }
            if (_handler != null) {
              _handler.handleMessage( new FixedNumberMessage(_idx, fixed) );
            }
            resolved();
          }
          return true;
        }
      }
      return false;
    }

    /**
     * True only if the cell is resolved and at least one of its row, column and box gained its
     * digit.
     */
    public boolean updateOthers() {
      if (size() == 1) {
        return doUpdateOthers(iterator().next());
      } else {
        return false;
      }
    }

    @Override
    protected void updateOthers(Digit n) {
      doUpdateOthers(n);
    }

    private boolean doUpdateOthers(final Digit n) {

      _cur = _idx;

      final int i = _idx / 9;
      final int j = _idx % 9;

      // Each add() runs before the ||, so all three units get the digit even after one reports a
      // change.
      boolean modified = _hlines[i].add(n);
      modified = _vlines[j].add(n) || modified;
      // Cell 50 is row 5, column 5, so box 3 * 1 + 1 = 4.
      modified = _boxes[3 * (i / 3) + j / 3].add(n) || modified;

      _cur = -1;

      return modified;
    }

    @Override
    public String toString() {
      return size() == 1 ? iterator().next().toString() : " ";
    }
  }

  /**
   * Horizontal line.
   *
   */
  class HLine extends Unit {

    public HLine(int idx) {
      super(idx, false);
    }
    
    public Cell[] getCells() {
      final Cell[] cells = new Cell[9];
      final int idx = getIndex();
      System.arraycopy(_cells[idx], 0, cells, 0, 9);
      return cells;
    }
    
    public HLine cloneHLine(Sudoku sudoku) {
      HLine hline = sudoku.newHLine(_idx);
      hline.copyValues(this);
      return hline;
    }

    @Override
    protected void updateOthers(Digit n) {
      if (size() == 10) {
        if (SHOW_STEPS) Sudoku.this.print();
        throw new IllegalPathException("_idx = " + _idx + ",   _cur = " + _cur);
      }
      // Removes n from every other cell of the row; each removal may resolve that cell, throw
      // ResolvedException, or throw IllegalPathException if it empties it.
      for (int i = 0; i < 9; ++i) {
        if ((_idx * 9 + i) == _cur) {
          continue;
        }
        _cells[_idx][i].remove(n);
      }
    }
  }

  /**
   * Vertical line.
   *
   */
  class VLine extends Unit {
    public VLine(int idx) {
      super(idx, false);
    }
    
    public VLine cloneVLine(Sudoku sudoku) {
      VLine vline = sudoku.newVLine(_idx);
      vline.copyValues(this);
      return vline;
    }
    
    public Cell[] getCells() {
      final Cell[] cells = new Cell[9];
      final int idx = getIndex();
      for (int i = 0; i < 9; ++i) {
        cells[i] = _cells[i][idx];
      }
      return cells;
    }
    
    @Override
    protected void updateOthers(Digit n) {
      if (size() == 10) {
        if (SHOW_STEPS) Sudoku.this.print();
        throw new IllegalPathException("_idx = " + _idx + ", _cur = " + _cur);
      }
      for (int i = 0; i < 9; ++i) {
        if ((i * 9 + _idx) == _cur) {
          continue;
        }
        _cells[i][_idx].remove(n);
      }
    }
  }

  /**
   * Box.
   *
   */
  class Box extends Unit {
    public Box(int idx) {
      super(idx, false);
    }
    
    public Box cloneBox(Sudoku sudoku) {
      Box box = sudoku.newBox(_idx);
      box.copyValues(this);
      return box;
    }
    
    public Cell[] getCells() {
      final Cell[] cells = new Cell[9];
      final int idx = getIndex();
      // Box 5 starts at row 3, column 6; cells come back row by row.
      final int r = (idx / 3) * 3;
      final int c = (idx % 3) * 3;
      for (int k = 0, i = 0; i < 3; ++i) {
        for (int j = 0; j < 3; ++j) {
          cells[k++] = _cells[r + i][c + j];
        }
      }
      return cells;
    }

    @Override
    protected void updateOthers(Digit n) {
      if (size() == 10) {
        if (SHOW_STEPS) Sudoku.this.print();
        throw new IllegalPathException("_idx = " + _idx + ", _cur = " + _cur);
      }
      final int u = _idx / 3;
      final int v = _idx % 3;
      final int mini = u * 3;
      final int minj = v * 3;
      final int maxi = mini + 3;
      final int maxj = minj + 3;
      for (int i = mini; i < maxi; ++i) {
        for (int j = minj; j < maxj; ++j) {
          if ((i * 9 + j) == _cur) {
            continue;
          }
          _cells[i][j].remove(n);
        }
      }
    }
  
    /**
     * Each successful iter() places one digit, so looping until it fails reports whether any
     * placement was made.
     */
    public boolean updateOthers() {
      final int u = _idx / 3;
      final int v = _idx % 3;
      final int mini = u * 3;
      final int minj = v * 3;
      final int maxi = mini + 3;
      final int maxj = minj + 3;
      boolean changed = false;
      
      while (iter(mini, maxi, minj, maxj)) {
        changed = true;
      }
      return changed;
    }
    
    /**
     * For each candidate of each unresolved box cell, collects the box cells still holding that
     * digit, drops some of them when the digit is already placed in one of the box's other rows or
     * columns, and sets the one cell left if it still holds the digit. Returns true after the
     * first placement.
     */
    private boolean iter(final int mini, final int maxi, final int minj, final int maxj) {
      for (int i = mini; i < maxi; ++i) {
        for (int j = minj; j < maxj; ++j) {

          final Cell cell = _cells[i][j];
          if (cell.size() == 1) {
            continue;
          }
          
          // Other rows and columns of the box: for row 7 in rows 6 to 8, h1 = 6 + 8 % 3 = 8 and h2
          // = 6 + 9 % 3 = 6.
          final int h1 = mini + (i + 1) % 3;
          final int h2 = mini + (i + 2) % 3;
          final int v1 = minj + (j + 1) % 3;
          final int v2 = minj + (j + 2) % 3;
          
          final HLine hline1 = _hlines[h1];
          final HLine hline2 = _hlines[h2];
          final VLine vline1 = _vlines[v1];
          final VLine vline2 = _vlines[v2];
          
          for (Iterator<Digit> it = cell.iterator(); it.hasNext(); ) {
            final Digit n = it.next();
            
            final HashSet<Integer> possibleIdx = new HashSet<>(9);
            for (int ri = mini; ri < maxi; ++ri) {
              for (int cj = minj; cj < maxj; ++cj) {
                if (_cells[ri][cj].contains(n)) {
                  possibleIdx.add(ri * 9 + cj);
                }
              }
            }

            if (hline1.contains(n)) {
              possibleIdx.remove(h1 * 9 + (j + 1) % 3);
              possibleIdx.remove(h1 * 9 + (j + 2) % 3);
            }
            if (hline2.contains(n)) {
              possibleIdx.remove(h2 * 9 + (j + 1) % 3);
              possibleIdx.remove(h2 * 9 + (j + 2) % 3);
            }
            if (vline1.contains(n)) {
              possibleIdx.remove((i + 1) % 3 * 9 + v1);
              possibleIdx.remove((i + 2) % 3 * 9 + v1);
            }
            if (vline2.contains(n)) {
              possibleIdx.remove((i + 1) % 3 * 9 + v2);
              possibleIdx.remove((i + 2) % 3 * 9 + v2);
            } 
            
            if (possibleIdx.size() == 1) {
              final int idx = possibleIdx.iterator().next(); 
              final Cell cell2 = _cells[idx / 9][idx % 9];
              if (cell2.contains(n)) {
                cell2.set(n);
                return true;
              }
            }
          }
        }
      }
      return false;
    }
  }
  
  static void log(String message) {
    System.out.println(message);
  }
  
  public interface MessageHandler {
    public void handleMessage(Message message);
  }
  
  public interface Message {
    public int getIndex();
  }

  /**
   * toString gives 1-based coordinates: index 10 prints as [2][2].
   */
  public static final class FixedNumberMessage implements Message {
    public FixedNumberMessage(int index, Digit digit) {
      _fixedIndex = index;
      _fixedDigit = digit;
    }
    public int getIndex() {
      return _fixedIndex;
    }
    private int _fixedIndex;
    private Digit _fixedDigit;
    public String toString() {
      return "[" + (_fixedIndex / 9 + 1) + "][" + (_fixedIndex % 9 + 1) + "] = " + _fixedDigit;
    }
  }
  
  static class IllegalPathException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    public IllegalPathException(String message) {
      super(message);
    }
  }
  
  static class ResolvedException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    public ResolvedException(Sudoku sudoku) {
      super("Found a solution");
      // Cloned at once, so the solution stays as found whatever the solving grid does afterwards.
      _sudoku = sudoku.cloneSudoku();
    }
    public Sudoku getSudoku() {
      return _sudoku;
    }
    private Sudoku _sudoku;
  }
}
