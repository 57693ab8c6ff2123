package info.galranix.games.sudoku;

import java.io.StringReader;

/**
 * Loads a sudoku from a string where the digits are in a single line.
 * This is a very naive implementation with no error protection
 *
 */
public class StringLoader implements SudokuLoader {

    private Sudoku _sudoku = null;

    public void load(String text) {
        Sudoku sudoku = new Sudoku();
        try {
            StringReader input = new StringReader(text);
            try {
                for (int l = 0; l < 9; l++) {  // create lines
                    sudoku._hlines[l] = sudoku.newHLine(l);
                    sudoku._vlines[l] = sudoku.newVLine(l);
                    sudoku._boxes[l] = sudoku.newBox(l);
                }
                Sudoku.CellIterator i = sudoku.iterator();
                while (i.hasNext()) {
                    // After the text ends, read returns -1, so the remaining cells get null rather
                    // than failing.
                    int b = input.read();
                    // Carriage returns and line feeds are skipped without advancing the iterator.
                    // '1' to '9' map to ONE to NINE and any other character, '0' included, gives
                    // null.
                    if ((b != '\r') && (b != '\n')) i.setNext(Digit.getFromOrd(b - '1'));
                }
                sudoku.print();
            } finally {
                input.close();
            }
        } catch (Exception e) {
            // Any failure is printed and leaves getSudoku returning null.
            System.out.println("Failed to load definition from file");
            e.printStackTrace();
            sudoku = null;
        }
        _sudoku = sudoku;
    }

    @Override
    public Sudoku getSudoku() {
        return _sudoku;
    }
    
    /**
     * Loads a grid with empty cells ('0'), prints it and asks the solver for one suggested cell.
     */
    public static void main(String[] args) {
        StringLoader loader = new StringLoader();
        loader.load("600735801050198407817004935573601249020457013164920708406819572291076080785302196");
        loader.getSudoku().print();
        SudokuSolver solver = new SudokuSolver(loader);
        SudokuSolver.SolvedCell solved = solver.suggestNext();
        System.out.println("index: " + solved.getIndex() + ", value: " + solved.getValue());
    }

}
