/*
 * Six difficulty constants, each fixing a minimum level, a maximum level and a reduce-count flag
 * through the single constructor; three getters read these values back unchanged.
 */
package info.galranix.games.sudoku;

/**
 * Enumeration of the levels of difficulty we support
 *
 */
public enum DifficultyLevel {

    CASUAL(1, 1, false),
    NORMAL(1, 1, true),
    INTERMEDIATE(1, 2, false),
    ADVANCED(2, 3, false),
    EXPERT(2, 5, true),
    CHALLENGE(4, 50, true);

    /**
     * These defaults are always overwritten, because every constant goes through the
     * three-argument constructor.
     */
    private int _min = 1;
    private int _max = 1;
    private boolean _reduceCount = false;


    DifficultyLevel(int min, int max, boolean reduceCount) {
        _min = min;
        _max = max;
        _reduceCount = reduceCount;
    }

    public int getMinimumLevel() {
        return _min;
    }

    public int getMaximumLevel() {
        return _max;
    }

    public boolean reduceCount() {
        return _reduceCount;
    }


}
