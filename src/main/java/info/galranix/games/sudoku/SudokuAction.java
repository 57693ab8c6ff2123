/*
 * Serializable undo records for a sudoku model, each with a description and a way to restore a
 * model. The SudokuModelImpl-based ones keep an array of SudokuModelImpl.Cell and restore by
 * handing that array back to the model; the subclasses also keep the index of the cell they
 * concern.
 */
package info.galranix.games.sudoku;

import java.io.Serializable;

public interface SudokuAction extends Serializable {
  
  public String getDescription();
  
  public void restore(SudokuModel sudokuModel);
  
  public interface SudokuModelImplAction extends SudokuAction {
    
    public SudokuModelImpl.Cell[] getCells();
  }
  
  /**
   * Declares no methods; the marking and highlighting actions below implement it.
   */
  public interface NoDigitChangeAction extends SudokuModelImplAction {
    
  }
  
  public static class GenericAction implements SudokuModelImplAction {
    
    /**
     * Description defaults to "?".
     */
    public GenericAction(SudokuModelImpl.Cell[] cells) {
      this(cells, "?");
    }
    
    public GenericAction(SudokuModelImpl.Cell[] cells, String description) {
      _cells = cells;
      _description = description;
    }
    
    @Override
    public String getDescription() {
      return _description;
    }

    @Override
    public SudokuModelImpl.Cell[] getCells() {
      return _cells;
    }
    
    public void restore(SudokuModel model) {
      // Works only on a SudokuModelImpl; any other model fails the cast with ClassCastException.
      SudokuModelImpl m = (SudokuModelImpl)model;
      m.setCells(_cells);
    }
    
    private static final long serialVersionUID = 1L;
    private SudokuModelImpl.Cell[] _cells;
    private String _description;
  }
  
  public static class SetIncorrectAction extends GenericAction implements NoDigitChangeAction {
    
    public SetIncorrectAction(SudokuModelImpl.Cell[] cells, int cellIndex) {
      // Description is the index plus a tag, e.g. cell 12 gives "12:WRONG"; the highlight actions
      // use ":HL" and ":REM_HL".
      super(cells, cellIndex + ":WRONG");
      _index = cellIndex;
    }
    
    public int getIndex() {
      return _index;
    }
    
    private int _index;
    private static final long serialVersionUID = 1L;
  }
  
  public static class HighlightAction extends GenericAction implements NoDigitChangeAction {
    
    public HighlightAction(SudokuModelImpl.Cell[] cells, int cellIndex) {
      super(cells, cellIndex + ":HL");
      _index = cellIndex;
    }
    
    public int getIndex() {
      return _index;
    }
    
    private int _index;
    private static final long serialVersionUID = 1L;
  }
  
  public static class RemoveHighlightAction extends GenericAction implements NoDigitChangeAction {
    
    public RemoveHighlightAction(SudokuModelImpl.Cell[] cells, int cellIndex) {
      super(cells, cellIndex + ":REM_HL");
      _index = cellIndex;
    }
    
    public int getIndex() {
      return _index;
    }
    
    private int _index;
    private static final long serialVersionUID = 1L;
  }
}
