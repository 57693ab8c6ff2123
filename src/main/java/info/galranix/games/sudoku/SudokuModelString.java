/*
 * Renders a SudokuModel as text: a bordered grid, an 81-character digit string, and the undo and
 * redo descriptions of a SudokuModelImpl. The grid and string read the model through its getters
 * only, while the history listings use package-level accessors of SudokuModelImpl.
 */
package info.galranix.games.sudoku;

public class SudokuModelString
{

    public static String getGrid(SudokuModel model)
    {
        int idx = 0;
        char sep = '#';
        // 722 is the exact length when each digit prints as one character: a 37-character top
        // border, then per row 38 characters of cells and 38 of border, then the final newline (37
        // + 9 * 76 + 1).
        StringBuilder builder = new StringBuilder(722);
        for (int i = 0; i < 37; i++) builder.append(sep);
        for (int r = 0; r < 9; r++) {
            builder.append('\n').append(sep);
            for (int c = 0; c < 9; c++) {
                Digit digit = model.getCellSetDigit(idx);
                // Each cell is three characters wide: blank when empty, a given in square
                // brackets, a highlighted player digit in parentheses, otherwise the digit padded
                // with spaces.
                if (digit == null) {
                    builder.append("   ");
                } else {
                    CellDigitState state = model.getCellDigitState(idx, digit);
                    if (state == CellDigitState.ORIGINAL) {
                        builder.append('[').append(digit.toString()).append(']');
                    } else if (model.isCellHighlighted(idx)) {
                        builder.append('(').append(digit.toString()).append(')');
                    } else {
                        builder.append(' ').append(digit.toString()).append(' ');
                    }
                }
                builder.append(sep);
                idx++;
            }
            builder.append('\n');
            for (int i = 0; i < 37; i++) builder.append(sep);
        }
        builder.append('\n');
        return builder.toString();
    }

    public static String getString(SudokuModel model)
    {
        StringBuilder builder = new StringBuilder(81);
        for (int i = 0; i < 81; i++) {
            Digit digit = model.getCellSetDigit(i);
            // '0' marks an empty cell, so the result is 81 characters, row by row.
            char d = '0';
            if (digit != null) {
                switch (digit) {
                    case ONE: d = '1'; break;
                    case TWO: d = '2'; break;
                    case THREE: d = '3'; break;
                    case FOUR: d = '4'; break;
                    case FIVE: d = '5'; break;
                    case SIX: d = '6'; break;
                    case SEVEN: d = '7'; break;
                    case EIGHT: d = '8'; break;
                    case NINE: d = '9'; break;
                }
            }
            builder.append(d);
        }
        return builder.toString();
    }

    public static String getUndos(SudokuModel model)
    {
        String str = "";
        // Other SudokuModel types yield an empty string. Reading through getUndoActions creates
        // the INIT entry if the history did not exist yet.
        if (model instanceof SudokuModelImpl) {
            str += "Undos: \n";
            // Lists the oldest entry first, starting with INIT.
            for (SudokuAction action : ((SudokuModelImpl)model).getUndoActions()) {
                str += action.getDescription() + "\n";
            }
        }
        return str;
    }

    public static String getRedos(SudokuModel model)
    {
        String str = "";
        if (model instanceof SudokuModelImpl) {
            str += "Redos: \n";
            // Listed in redo order, with the next entry to be redone first.
            for (SudokuAction action : ((SudokuModelImpl)model).getRedoActions()) {
                str += action.getDescription() + "\n";
            }
        }
        return str;
    }

}
