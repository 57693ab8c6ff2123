/*
 * Tests for the Sudoku play model, each built fresh from one loaded puzzle and its solver result.
 * They make moves on empty cells with correct digits (from getCellSolvedDigit) or deliberately
 * wrong ones (from wrong). They then check what undo and redo, the reset and solve calls,
 * highlights and listeners leave behind. The tests depend on cells 2, 3, 5 and 6 being empty and
 * on cell 0 holding a given five.
 */
package info.galranix.games.sudoku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

/** The play model: moves, undo and redo, resets, highlights and the rules of given cells. */
public class SudokuModelImplTest {

  static final String PUZZLE =
      "530070000600195000098000060800060003400803001700020006060000280000419005000080079";

  /** A model as the application builds one from a loaded puzzle. */
  static SudokuModelImpl newModel() {
    StringLoader loader = new StringLoader();
    loader.load(PUZZLE);
    return new SudokuModelImpl(DifficultyLevel.CASUAL,
                               new SudokuSolver(loader.getSudoku()).getUniqueSolutionResult());
  }

  /**
   * Gives a digit that is never the solved one: (ordinal + 1) % 9 differs from the ordinal for
   * every ordinal from 0 to 8, and 8 wraps to 0.
   */
  static Digit wrong(SudokuModel model, int index) {
    return Digit.getFromOrd((model.getCellSolvedDigit(index).ordinal() + 1) % 9);
  }

  @Test
  public void everyMoveFromTheFirstUndoesBackToTheLoadedPuzzleAndRedoes() {
    SudokuModelImpl model = newModel();
    model.setCellDigitState(2, wrong(model, 2), CellDigitState.SET);
    model.setCellDigitState(3, model.getCellSolvedDigit(3), CellDigitState.SET);
    model.undo();
    model.undo();
    assertNull(model.getCellSetDigit(2));
    assertNull(model.getCellSetDigit(3));
    // No undo remains after the two moves, so loading the puzzle is not itself an undoable step.
    assertFalse(model.undoAvailable());
    model.redo();
    model.redo();
    assertEquals(wrong(model, 2), model.getCellSetDigit(2));
    assertEquals(model.getCellSolvedDigit(3), model.getCellSetDigit(3));
    assertFalse(model.redoAvailable());
    // A listener told of a move sees it in the history already, and no redo left.
    model.undo();
    final StringBuilder seen = new StringBuilder();
    SudokuModel.Listener listener = () -> seen.append(model.undoAvailable()).append(' ').append(model.redoAvailable());
    model.addListener(listener);
    // Clears anything added before the move, so only the move's report is compared.
    seen.setLength(0);
    model.setCellDigitState(5, Digit.ONE, CellDigitState.SET);
    assertEquals("true false", seen.toString());
  }

  @Test
  public void resetToFirstMistakeRollsBackBeforeTheWrongDigitAndCrossesItOut() {
    SudokuModelImpl model = newModel();
    Digit bad = wrong(model, 2);
    model.setCellDigitState(2, bad, CellDigitState.SET);
    model.setCellDigitState(3, model.getCellSolvedDigit(3), CellDigitState.SET);
    model.setCellDigitState(6, wrong(model, 6), CellDigitState.SET);
    // The returned 2 is the cell of the earliest wrong move. Every later move, including the
    // correct one in cell 3, is undone with it.
    assertEquals(2, model.resetToFirstMistake());
    assertNull(model.getCellSetDigit(2));
    assertEquals(CellDigitState.INCORRECT, model.getCellDigitState(2, bad));
    assertNull(model.getCellSetDigit(3));
    assertNull(model.getCellSetDigit(6));
    // -1 means no wrong move is left to reset to.
    assertEquals(-1, model.resetToFirstMistake());
  }

  @Test
  public void resetToLastHighlightGoesBackBeforeTheHighlightThatWasNotRemoved() {
    SudokuModelImpl model = newModel();
    assertEquals(-1, model.resetToLastHighlight());
    Digit guess = wrong(model, 2);
    model.setCellDigitState(2, guess, CellDigitState.SET);
    model.highlightCell(2);
    model.setCellDigitState(3, model.getCellSolvedDigit(3), CellDigitState.SET);
    model.highlightCell(3);
    model.removeCellHighlight(3);
    model.setCellDigitState(5, model.getCellSolvedDigit(5), CellDigitState.SET);
    // The highlight on cell 3 was removed, so the reset goes back before the highlight on cell 2.
    // It undoes the move in cell 2 and every move after it, and crosses out the wrong guess.
    assertEquals(2, model.resetToLastHighlight());
    assertFalse(model.hasHighlights());
    assertNull(model.getCellSetDigit(3));
    assertNull(model.getCellSetDigit(2));
    assertEquals(CellDigitState.INCORRECT, model.getCellDigitState(2, guess));
  }

  @Test
  public void resetAndSolveLeaveGivenCellsAloneWhichCannotChange() {
    SudokuModelImpl model = newModel();
    model.setCellDigitState(2, wrong(model, 2), CellDigitState.SET);
    model.highlightCell(2);
    model.setCellDigitState(3, model.getCellSolvedDigit(3), CellDigitState.SET);
    // A cell index resets just that cell, while -1 resets the whole grid, highlights included.
    model.reset(3);
    assertNull(model.getCellSetDigit(3));
    assertEquals(wrong(model, 2), model.getCellSetDigit(2));
    model.reset(-1);
    // The model string shows empty cells as spaces, so turning them into zeros must give back the
    // loaded puzzle.
    assertEquals(PUZZLE, SudokuModelString.getString(model).replace(' ', '0'));
    assertFalse(model.hasHighlights());
    model.solve(2);
    assertEquals(CellDigitState.SOLVED, model.getCellDigitState(2, model.getCellSolvedDigit(2)));
    model.solve(-1);
    assertEquals(0, model.getNumberOfEmptyCells());
    int undos = model.getUndoActions().size();
    // Solving an already solved grid records no further undo action.
    model.solve(-1);
    assertEquals(undos, model.getUndoActions().size());
    assertEquals(CellDigitState.ORIGINAL, model.getCellDigitState(0, Digit.FIVE));
    try {
      model.setCellDigitState(0, Digit.FIVE, CellDigitState.UNSET);
      fail("a given digit changed");
    }
    catch (RuntimeException expected) {
      // Given digits keep their state.
    }
    try {
      model.setCellDigitState(2, Digit.ONE, CellDigitState.ORIGINAL);
      fail("a digit became a given");
    }
    catch (IllegalArgumentException expected) {
      // Only a loaded puzzle has givens.
    }
  }

  @Test
  public void settingADigitKeepsTheOtherCrossedOutDigits() {
    SudokuModelImpl model = newModel();
    model.setCellDigitState(2, Digit.ONE, CellDigitState.INCORRECT);
    model.setCellDigitState(2, Digit.TWO, CellDigitState.SET);
    // Setting a second digit unsets the first, but a crossed-out digit stays crossed out.
    model.setCellDigitState(2, Digit.FOUR, CellDigitState.SET);
    assertEquals(CellDigitState.INCORRECT, model.getCellDigitState(2, Digit.ONE));
    assertEquals(CellDigitState.UNSET, model.getCellDigitState(2, Digit.TWO));
    assertTrue(model.isCellDigitSet(2));
  }
}
