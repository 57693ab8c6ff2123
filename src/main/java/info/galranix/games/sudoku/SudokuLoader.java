/*
 * Supplies a Sudoku grid; SeedLoader in SudokuGenerator implements it.
 */
package info.galranix.games.sudoku;

public interface SudokuLoader {
  public Sudoku getSudoku();
}
