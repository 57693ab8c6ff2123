/*
 * Defines the puzzle state that callers work with: the puzzle and its solved digits, difficulty,
 * error and empty-cell counts, per-cell digit states and highlights, plus per-cell solve and
 * reset, undo and redo, and a list of Listener objects. It extends Serializable, so every
 * implementation is Serializable.
 */
package info.galranix.games.sudoku;

import java.io.Serializable;
import java.util.Collection;

public interface SudokuModel extends Serializable {

  // Model

  public Sudoku getSudoku();

  /** Maximum level of technique needed to solve the puzzle. */
  public int getDifficulty();

  /** Difficulty level of the puzzle (casual, challenge, ...). */
  public DifficultyLevel getDifficultyLevel();

  public int getNumberOfErrors();

  public int getNumberOfEmptyCells();

  /**
   * Cells are addressed throughout by an int index idx, and digit states by a cell and a Digit
   * together.
   */
  public void setCellDigitState(int idx, Digit digit, CellDigitState state);

  public CellDigitState getCellDigitState(int idx, Digit digit);

  public boolean isCellDigitSet(int idx);

  public Digit getCellSetDigit(int idx);

  public Digit getCellSolvedDigit(int idx);

  public boolean hasHighlights();

  public void removeCellHighlight(int idx);

  public void highlightCell(int idx);

  public boolean isCellHighlighted(int idx);

  // Actions

  public void solve(int idx);

  public void reset(int idx);

  public int resetToFirstMistake();

  public int resetToLastHighlight();

  public SudokuAction undo();

  public boolean undoAvailable();

  public SudokuAction redo();

  public boolean redoAvailable();


  // Listener methods


  public void addListener(Listener listener);

  public void removeListener(Listener listener);

  public void clearListeners();

  public Collection<Listener> getListeners();


  // Listeners

  public interface Listener {

    public void stateChanged();

  }
}
