/*
 * Builds a Sudoku from a map keyed by cell index: the nine rows, columns and boxes are created
 * first, then each cell in iterator order takes the map's digit for its index.
 */
package info.galranix.games.sudoku;

import java.util.Map;

public class DigitLoader implements SudokuLoader {

    private Sudoku _sudoku = null;

    public void load(Map<Integer, Digit> digits) {
        Sudoku sudoku = new Sudoku();
        for (int l = 0; l < 9; l++) {  // create lines
            sudoku._hlines[l] = sudoku.newHLine(l);
            sudoku._vlines[l] = sudoku.newVLine(l);
            sudoku._boxes[l] = sudoku.newBox(l);
        }
        Sudoku.CellIterator i = sudoku.iterator();
        // This starts at -1 so the first cell looks up key 0; an index missing from the map gives
        // null to setNext.
        int idx = -1;
        while (i.hasNext()) {
            idx++;
            i.setNext(digits.get(idx));
        }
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
