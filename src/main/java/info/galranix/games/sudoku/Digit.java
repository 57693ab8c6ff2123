/*
 * Nine Sudoku digits whose ordinal is one less than their printed value, with conversion from a
 * zero-based ordinal and one shared array holding all nine in order.
 */
package info.galranix.games.sudoku;

/**
 * Enumeration of the digits in a Sudoku
 *
 */
public enum Digit {
    ONE, TWO, THREE, FOUR, FIVE, SIX, SEVEN, EIGHT, NINE;

    private final static Digit[] _all = { Digit.ONE, Digit.TWO, Digit.THREE, Digit.FOUR, Digit.FIVE, Digit.SIX, Digit.SEVEN, Digit.EIGHT, Digit.NINE };

    @Override
    public String toString() {
        // The printed value is the ordinal plus one, so ONE prints as "1" and NINE as "9".
        return String.valueOf(ordinal() + 1);
    }

    public static Digit getFromOrd(int ord) {
        switch (ord) {
            case 0:
                return ONE;
            case 1:
                return TWO;
            case 2:
                return THREE;
            case 3:
                return FOUR;
            case 4:
                return FIVE;
            case 5:
                return SIX;
            case 6:
                return SEVEN;
            case 7:
                return EIGHT;
            case 8:
                return NINE;
            // Any ordinal outside 0 to 8 gives null, and the loaders pass that null straight on to
            // setNext.
            default:
                return null;
        }
    }

    public static Digit[] getAllDigits() {
        // The same array instance is returned on every call, so a caller that writes into it
        // changes it for all later callers.
        return _all;
    }
}
