/*
 * Builds a Sudoku from a SudokuModel in the same steps as the other loaders: nine rows, columns
 * and boxes first, then one model lookup per cell in iterator order.
 */
package info.galranix.games.sudoku;

/**
 * Loads a definition of a sudoku from a model
 *
 */
public class ModelLoader implements SudokuLoader {

    private Sudoku _sudoku = null;

    public void load(SudokuModel model) {
        Sudoku sudoku = new Sudoku();
        for (int l = 0; l < 9; l++) {  // create lines
            sudoku._hlines[l] = sudoku.newHLine(l);
            sudoku._vlines[l] = sudoku.newVLine(l);
            sudoku._boxes[l] = sudoku.newBox(l);
        }
        Sudoku.CellIterator i = sudoku.iterator();
        // This is pre-incremented from -1, so the k-th cell asks the model for index k, counting
        // from 0.
        int idx = -1;
        while (i.hasNext()) {
            idx++;
            i.setNext(model.getCellSetDigit(idx));
        }
        // The field is assigned only after every cell is set, so getSudoku returns null before the
        // first load completes.
        _sudoku = sudoku;
    }

    /* (non-Javadoc)
     * @see info.galranix.games.sudoku.SudokuLoader#getSudoku()
     */
    @Override
    public Sudoku getSudoku() {
        return _sudoku;
    }

}
