package info.galranix.games.sudoku;

/**
 * Enumeration of the status of a Digit
 *
 */
public enum CellDigitState {

    /**
     * Only ORIGINAL carries font style 1; every other state keeps the default 0.
     */
    ORIGINAL(1),
    SOLVED,
    SET,
    UNSET,
    INCORRECT;

    private int _style = 0;


    CellDigitState() {}

    CellDigitState(int style) {
        _style = style;
    }

    public int getFontStyle() {
        return _style;
    }


}
