/*
 * Builds Sudoku puzzles in three steps: SudokuSolver completes a seed grid from SeedLoader into a
 * random full grid, cells are then cleared one at a time, and a removal is kept only when
 * SudokuSolver still finds a unique solution. generate runs up to four rounds of clearing within
 * clue-count and difficulty bounds set by the DifficultyLevel, then returns the hardest round's
 * result. generate2 clears cells in a single random pass. shuffle makes a variant of an existing
 * grid by turning it and relabelling its digits. INDICES and DIGITS are static lists shared by
 * every call and shuffled in place, so their order carries over from one call to the next.
 */
package info.galranix.games.sudoku;

import info.galranix.games.sudoku.SudokuSolver.SolverResult;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.Vector;

public class SudokuGenerator {

  /**
   * Cell indices 0 to 80 in row-major order, matching _cells[idx/9][idx%9]; shuffling this list
   * gives the random order in which cells are tried for clearing.
   */
  private static final Vector<Integer> INDICES = new Vector<Integer>(81);
  /**
   * All digits, shuffled to build a relabelling in which position d.ordinal() holds the
   * replacement for digit d.
   */
  private static final Vector<Digit> DIGITS = new Vector<Digit>(9);

  static {
    for (int i = 0; i < 81; i ++ ) INDICES.add(i);
    for (Digit d : Digit.getAllDigits()) DIGITS.add(d);
  }

  private static final Random RANDOM = new Random();

  /**
   * ROTATION1[i] is the source cell for target cell i: the new top row is the old left column read
   * bottom up (72, 63, ..., 0), a quarter turn.
   */
  private static final int[] ROTATION1 = new int[] {
    72, 63, 54, 45, 36, 27, 18,  9,  0,
    73, 64, 55, 46, 37, 28, 19, 10,  1,
    74, 65, 56, 47, 38, 29, 20, 11,  2,
    75, 66, 57, 48, 39, 30, 21, 12,  3,
    76, 67, 58, 49, 40, 31, 22, 13,  4,
    77, 68, 59, 50, 41, 32, 23, 14,  5,
    78, 69, 60, 51, 42, 33, 24, 15,  6,
    79, 70, 61, 52, 43, 34, 25, 16,  7,
    80, 71, 62, 53, 44, 35, 26, 17,  8 };

  /**
   * ROTATION2 turns the other way: the new top row is the old right column read top down (8, 17,
   * ..., 80).
   */
  private static final int[] ROTATION2 = new int[] {
     8, 17, 26, 35, 44, 53, 62, 71, 80,
     7, 16, 25, 34, 43, 52, 61, 70, 79,
     6, 15, 24, 33, 42, 51, 60, 69, 78,
     5, 14, 23, 32, 41, 50, 59, 68, 77,
     4, 13, 22, 31, 40, 49, 58, 67, 76,
     3, 12, 21, 30, 39, 48, 57, 66, 75,
     2, 11, 20, 29, 38, 47, 56, 65, 74,
     1, 10, 19, 28, 37, 46, 55, 64, 73,
     0,  9, 18, 27, 36, 45, 54, 63, 72 };

  /**
   * Returns a new grid with each digit d replaced by scramble[d.ordinal()] and empty cells left
   * empty. The layout is reversed (80 - i, a half turn) with probability 1/2; otherwise ROTATION1,
   * ROTATION2 or the unchanged layout is used, each with probability 1/4.
   */
  public static Sudoku shuffle(Sudoku sudoku) {
    Collections.shuffle(DIGITS, RANDOM);
    Digit[] scramble = DIGITS.toArray(new Digit[9]);
    Digit[] digits = new Digit[81];
    if (RANDOM.nextBoolean()) {
      Digit digit = null;
      for (int i = 0; i < 81; i++) {
        int idx = 80 - i;
        digit = sudoku.getDigit(idx);
        digits[i] = digit == null ? null : scramble[digit.ordinal()];
      }
    }
    else {
      if (RANDOM.nextBoolean()) {
        if (RANDOM.nextBoolean()) {
          Digit digit = null;
          for (int i = 0; i < 81; i++) {
            int idx = ROTATION1[i];
            digit = sudoku.getDigit(idx);
            digits[i] = digit == null ? null : scramble[digit.ordinal()];
          }
        }
        else {
          Digit digit = null;
          for (int i = 0; i < 81; i++) {
            int idx = ROTATION2[i];
            digit = sudoku.getDigit(idx);
            digits[i] = digit == null ? null : scramble[digit.ordinal()];
          }
        }
      }
      else {
        Digit digit = null;
        for (int i = 0; i < 81; i++) {
          digit = sudoku.getDigit(i);
          digits[i] = digit == null ? null : scramble[digit.ordinal()];
        }
      }
    }
    // A bare Sudoku gets its nine rows, columns and boxes built before any cell is set; the same
    // setup recurs below.
    Sudoku shuffled = new Sudoku();
    for (int i = 0; i < 9; i++) {
      shuffled._hlines[i] = shuffled.newHLine(i);
      shuffled._vlines[i] = shuffled.newVLine(i);
      shuffled._boxes[i]  = shuffled.newBox(i);
    }
    // setNext fills cells in the iterator's order, taken from digits by position.
    Sudoku.CellIterator it = shuffled.iterator();
    int i = 0;
    while (it.hasNext()) {
      it.setNext(digits[i]);
      i++;
    }
    return shuffled;
  }

  /**
   * A null level falls back to CHALLENGE. The bounds are minCount = base + 0..4 and maxCount =
   * base - 0..4, so CASUAL uses 30 to 34 and 37 to 41. count tracks the number of filled cells and
   * starts at 81 for the full grid.
   */
  public SolverResult generate(DifficultyLevel difficultyLevel) {

    if (difficultyLevel == null) {
      difficultyLevel = DifficultyLevel.CHALLENGE;
    }

    Sudoku solution = new SudokuSolver(new SeedLoader(RANDOM)).getRandomSolution();
    Sudoku sudoku = solution.cloneSudoku();
    SolverResult result = new SolverResult(sudoku, sudoku, 0);

    int minLevel = difficultyLevel.getMinimumLevel();
    int minCount = getMinCount(difficultyLevel) + RANDOM.nextInt(5);
    int maxLevel = difficultyLevel.getMaximumLevel();
    int maxCount = getMaxCount(difficultyLevel) - RANDOM.nextInt(5);

    int loops = 4;

    int count = 81;

    Map<SolverResult, Integer> similarResults = new LinkedHashMap<SolverResult, Integer>();

    // A round runs only while the current result is easier than minLevel, with at most four
    // rounds; each later round continues from the grid the previous round left.
    while (result.getDifficulty() < minLevel && loops-- > 0) {

      // Bias the original cells to cells with more than 1 candidate.
      int biasCount = 10;
      Integer[] indices = INDICES.toArray(new Integer[81]);
      boolean bias = true;

      // Refills up to 10 unsolved cells (size above 1) from the solution, adding one to count for
      // each, in the order INDICES kept from its last shuffle; this gives the next pass other
      // cells to try.
      for (int idx : indices) {
        if (bias) {
          Sudoku.Cell cell = sudoku._cells[idx/9][idx%9];
          if (cell.size() <= 1) continue;
          count ++;
          Digit digit = solution.getDigit(idx);
          // A ResolvedException from set is ignored, so the refill moves on to the next cell.
          try { cell.set(digit); } catch (Sudoku.ResolvedException e) { }
          if (--biasCount == 0) bias = false;
        }
      }

      Collections.shuffle(INDICES, RANDOM);
      indices = INDICES.toArray(new Integer[81]);
      for (int idx : indices) {
        Digit digit = sudoku.getDigit(idx);
        if (digit == null) continue;

        Sudoku generate = new Sudoku();
        for (int i = 0; i < 9; i++) {
          generate._hlines[i] = generate.newHLine(i);
          generate._vlines[i] = generate.newVLine(i);
          generate._boxes[i]  = generate.newBox(i);
        }
        Sudoku.CellIterator dit = sudoku.iterator();
        Sudoku.CellIterator git = generate.iterator();
        while (dit.hasNext()) {
          Sudoku.Cell cell = dit.next();
          // The trial grid keeps only the cells of size 1, leaving idx and every unsolved cell
          // empty.
          if (cell.size() == 1 && idx != cell._idx) {
            git.setNext(cell.iterator().next());
          }
          else {
            git.setNext(null);
          }
        }

        SudokuSolver solver = new SudokuSolver(generate);
        SolverResult result2 = solver.getUniqueSolutionResult();
        // A removal counts only if the solver returns a result and that result is the unique
        // solution.
        if (result2 == null || !solver.hasUniqueSolution()) continue;

        // Above maxCount, any removal within maxLevel is kept. Between the bounds, removals that
        // are too hard are skipped, and clearing stops once count falls below the midpoint:
        // minCount 30 and maxCount 40 give a midpoint of 35, so the round ends at 34. A count
        // below minCount also ends the round.
        if (count >= minCount) {
          int difficulty = result2.getDifficulty();
          if (count > maxCount) {
            if (difficulty <= maxLevel) {
              count--;
              sudoku = generate;
              result = result2;
            }
            continue;
          }
          else {
            if (difficulty > maxLevel) continue;
            count--;
            sudoku = generate;
            result = result2;
            if (count >= ((maxCount + minCount)/2)) continue;
          }
        }

        break;
      }
      // Keyed by result, so a round that changes nothing puts the same result again with its
      // count.
      similarResults.put(result, count);
    }

    result = null;
    int bestDifficulty = 0;
    int bestCount = 0;
    // Picks the highest difficulty and breaks ties by the larger count, that is, by more filled
    // cells.
    for (Map.Entry<SolverResult,Integer> entry : similarResults.entrySet()) {
      SolverResult result2 = entry.getKey();
      int count2 = entry.getValue();
      int difficulty2 = result2.getDifficulty();
      if (difficulty2 > bestDifficulty) {
        bestDifficulty = difficulty2;
        bestCount = count2;
        result = result2;
      }
      else if (difficulty2 == bestDifficulty) {
        if (count2 > bestCount) {
          bestCount = count2;
          result = result2;
        }
      }
    }

    return result;
  }

  /**
   * Lower bound on filled cells for each level; generate adds 0 to 4 to it, while getMaxCount
   * gives the upper bound, from which 0 to 4 is subtracted.
   */
  private static int getMinCount(DifficultyLevel difficultyLevel) {
    switch (difficultyLevel) {
      case CASUAL: return 30;
      case NORMAL: return 15;
      case INTERMEDIATE: return 20;
      case ADVANCED: return 15;
      case EXPERT: return 10;
      case CHALLENGE: return 10;
      default: throw new IllegalArgumentException("Unexpected difficulty level.");
    }
  }

  private static int getMaxCount(DifficultyLevel difficultyLevel) {
    switch (difficultyLevel) {
      case CASUAL: return 41;
      case NORMAL: return 30;
      case INTERMEDIATE: return 35;
      case ADVANCED: return 30;
      case EXPERT: return 25;
      case CHALLENGE: return 20;
      default: throw new IllegalArgumentException("Unexpected difficulty level.");
    }
  }

  /**
   * Makes one pass over the cells in random order and keeps each removal that stays within max and
   * leaves a unique solution. With reduceCount every cell is tried. Otherwise count tallies
   * attempts that passed the difficulty filter, and once it exceeds maxCount the pass stops at the
   * first attempt within [min, max], or at one below min when count reaches maxCount + 10. Returns
   * null if no removal was kept.
   */
  public SolverResult generate2(DifficultyLevel difficultyLevel) {

    if (difficultyLevel == null) {
      difficultyLevel = DifficultyLevel.CHALLENGE;
    }

    Sudoku sudoku = new SudokuSolver(new SeedLoader(RANDOM)).getRandomSolution();

    SolverResult result = null;

    Collections.shuffle(INDICES, RANDOM);

    int min = difficultyLevel.getMinimumLevel();
    int max = difficultyLevel.getMaximumLevel();
    boolean reduceCount = difficultyLevel.reduceCount();

    int count = -1;
    int maxCount = -1;

    Integer[] indices = INDICES.toArray(new Integer[81]);
    for (int idx : indices) {

      Sudoku generate = new Sudoku();
      for (int i = 0; i < 9; i++) {
        generate._hlines[i] = generate.newHLine(i);
        generate._vlines[i] = generate.newVLine(i);
        generate._boxes[i]  = generate.newBox(i);
      }
      Sudoku.CellIterator dit = sudoku.iterator();
      Sudoku.CellIterator git = generate.iterator();
      while (dit.hasNext()) {
        Sudoku.Cell cell = dit.next();
        if (cell.size() == 1 && idx != cell._idx) {
          git.setNext(cell.iterator().next());
        }
        else {
          git.setNext(null);
        }
      }

      SudokuSolver solver = new SudokuSolver(generate);

      SolverResult result2 = solver.getUniqueSolutionResult();
      if (result2 == null || difficultyLevel != null && result2.getDifficulty() > max) continue;

      if (solver.hasUniqueSolution()) {
        sudoku = generate;
        result = result2;
      }

      if (reduceCount) continue;

      if (maxCount == -1) {
        // maxCount is drawn once, with factor = round(20 ln max); for example, max 4 gives factor
        // 28 and a maxCount between 35 and 72.
        int factor = (int) Math.round(10 * Math.log(max) * 2);
        maxCount = RANDOM.nextInt(factor + 10) + 35;
      }
      count++;
      if (count <= maxCount) continue;

      // This is the difficulty of the latest attempt, whether or not that attempt was kept.
      int difficulty = result2.getDifficulty();
      if (difficulty > max) continue;
      if (difficulty < min && count < maxCount + 10) continue;

      break;
    }

    return result;
  }

  /**
   * Seed grid for the solver: the top-left box (cells 0-2, 9-11, 18-20) gets all nine digits in
   * shuffled order, cells 30, 43, 67 and 80 each get a random digit, and every other cell stays
   * empty.
   */
  private static class SeedLoader implements SudokuLoader {

    private Sudoku _seed;

    public SeedLoader(Random random) {
      Sudoku sudoku = new Sudoku();
      for (int i = 0; i < 9; i++) {
        sudoku._hlines[i] = sudoku.newHLine(i);
        sudoku._vlines[i] = sudoku.newVLine(i);
        sudoku._boxes[i]  = sudoku.newBox(i);
      }
      Sudoku.CellIterator it = sudoku.iterator();
      int i = -1;
      int digit = -1;
      // The box digits are shuffled with the shared RANDOM, while the four single cells use the
      // random argument.
      Collections.shuffle(DIGITS, RANDOM);
      Digit [] scramble = DIGITS.toArray(new Digit[9]);
      while (it.hasNext()) {
        i++;
        if (i < 27 && (i % 9) < 3) {
          it.setNext(scramble[++digit]);
        }
        else if (i == 30 || i == 43 || i == 67 || i == 80) {
          it.setNext(Digit.getFromOrd(random.nextInt(9)));
        }
        else
          it.setNext(null);
      }
      _seed = sudoku;
    }

    public Sudoku getSudoku() {
      return _seed;
    }
  }
}
