package info.galranix.games.sudoku;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Loads a definition of a sudoku from a stream.
 * The stream is organized as so:
 *
 *   + each puzzle is 41 bytes, holding 81 digits coded 4 bits each
 *     (the high bits of the first byte are not used)
 *
 */
public class StreamLoader  implements SudokuLoader {

    private Sudoku _sudoku = null;

    public void load(InputStream stream, int index) {
        Sudoku sudoku = new Sudoku();
        try {
            // Puzzle n starts at byte n*41. The skip and the read go on over as many calls as the
            // stream needs; a stream that ends first counts as failure.
            DataInputStream input = new DataInputStream(stream);
            if (input.skipBytes(index*41) != index*41) throw new IOException();
            byte[] buffer = new byte[41]; // 2 digits per byte
            input.readFully(buffer);
            for (int l = 0; l < 9; l++) {  // create lines
                sudoku._hlines[l] = sudoku.newHLine(l);
                sudoku._vlines[l] = sudoku.newVLine(l);
                sudoku._boxes[l] = sudoku.newBox(l);
            }
            Sudoku.CellIterator i = sudoku.iterator();
            // k counts cells from 1, so odd k takes the low nibble of byte k/2 and even k the high
            // one: cell 1 is byte 0 low, cells 2 and 3 byte 1 high then low, cell 81 byte 40 low.
            int k = 0;
            while (i.hasNext()) {
                ++k;
                int b = buffer[k/2] & 0xff;
                Digit digit;
                // A nibble of 0 gives ordinal -1 and so null.
                if (k % 2 == 0) digit = Digit.getFromOrd(b / 16 - 1);
                else            digit = Digit.getFromOrd(b % 16 - 1);
                i.setNext(digit);
            }
        } catch (Exception e) {
            // Any failure makes getSudoku return null.
            sudoku = null;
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
