/*
 * Tests the puzzle core without Android. Loaders build Sudoku grids from text, from packed byte
 * streams, from digit maps and from a model. The solver, the generators and shuffle are checked
 * against a known puzzle and its solution, or by validating whatever solution they return. Model
 * dumps and the command line are checked by their printed text. The helpers turn a grid into an
 * 81-character string with 0 for empty cells, and check full grids with bit masks.
 */
package info.galranix.games.sudoku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/** The core as a library: solver, generator, loaders, dumps and the command line. */
public class SudokuCoreTest {

  /**
   * SOLUTION is PUZZLE's only solution, written as one digit per cell, row by row.
   */
  static final String PUZZLE = SudokuModelImplTest.PUZZLE;
  static final String SOLUTION =
      "534678912672195348198342567859761423426853791713924856961537284287419635345286179";

  static Sudoku load(String text) {
    StringLoader loader = new StringLoader();
    loader.load(text);
    return loader.getSudoku();
  }

  static String digits(Sudoku sudoku) {
    StringBuilder text = new StringBuilder();
    // Cells run row by row, so the index is row * 9 + column.
    for (int i = 0; i < 81; i++) {
      Digit digit = sudoku.getDigit(i);
      text.append(digit == null ? "0" : digit.toString());
    }
    return text.toString();
  }

  /** Every row, column and box of a full grid holds each digit once. */
  static boolean isSolvedGrid(Sudoku sudoku) {
    // Each pass checks row unit, column unit and box unit together. Ordinals 0 to 8 set one bit
    // each, and 511 means all nine bits are set. Box cells: unit 4, k 4 gives (3 + 1) * 9 + 3 + 1
    // = 40, the centre cell. An empty cell would fail on null, so only full grids fit.
    for (int unit = 0; unit < 9; unit++) {
      int rows = 0, columns = 0, boxes = 0;
      for (int k = 0; k < 9; k++) {
        rows |= 1 << sudoku.getDigit(unit * 9 + k).ordinal();
        columns |= 1 << sudoku.getDigit(k * 9 + unit).ordinal();
        boxes |= 1 << sudoku.getDigit((unit / 3 * 3 + k / 3) * 9 + unit % 3 * 3 + k % 3).ordinal();
      }
      if (rows != 511 || columns != 511 || boxes != 511) return false;
    }
    return true;
  }

  /** The givens of the puzzle stand in its unique solution, which is a full valid grid. */
  static void assertUniquePuzzle(Sudoku puzzle) {
    // The result is null unless the puzzle has exactly one solution, as the empty-grid test shows.
    SudokuSolver.SolverResult result = new SudokuSolver(puzzle).getUniqueSolutionResult();
    assertNotNull(result);
    Sudoku solved = result.getSolvedSudoku();
    assertTrue(isSolvedGrid(solved));
    for (int i = 0; i < 81; i++) {
      if (puzzle.getDigit(i) != null) assertEquals(puzzle.getDigit(i), solved.getDigit(i));
    }
  }

  @Test
  public void commandLinePrintsTheGridAndACellTheSolverDeduces() {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    PrintStream console = System.out;
    System.setOut(new PrintStream(out, true));
    try {
      StringLoader.main(new String[0]);
    }
    finally {
      System.setOut(console);
    }
    String printed = out.toString();
    assertTrue(printed.contains("#6  #735#8 1#"));
    // main, run with no arguments, prints a grid and ends by naming the cell the solver deduces.
    assertTrue(printed.trim().endsWith("index: 7, value: 2"));
  }

  @Test
  public void solverFindsTheOnlySolutionAndSuggestsADeducibleCell() {
    Sudoku puzzle = load(PUZZLE);
    assertEquals(SOLUTION, digits(new SudokuSolver(puzzle).getSolution().getSolvedSudoku()));
    SudokuSolver.SolvedCell next = new SudokuSolver(puzzle).suggestNext();
    // The suggested cell must be empty in the puzzle, and its value must match SOLUTION at that
    // index.
    assertNull(puzzle.getDigit(next.getIndex()));
    assertEquals(SOLUTION.charAt(next.getIndex()), next.getValue().toString().charAt(0));
  }

  @Test
  public void solverTellsSeveralSolutionsAndNoneApart() {
    // A one-cell text loads an empty grid, which has many solutions, so no unique result and no
    // suggestion.
    Sudoku empty = load("0");
    assertFalse(new SudokuSolver(empty).hasUniqueSolution());
    assertNull(new SudokuSolver(empty).getUniqueSolutionResult());
    assertNull(new SudokuSolver(empty).suggestNext());
    // A second result after a search that stopped at its first solution starts from the puzzle.
    SudokuSolver solver = new SudokuSolver(empty);
    solver.getSolution();
    assertEquals(digits(empty), digits(solver.getSolution().getInitialSudoku()));
    // Two ones in the first two cells share a row, so no solution exists.
    Sudoku twoOnes = load("11");
    assertNull(new SudokuSolver(twoOnes).getSolution());
    assertNull(new SudokuSolver(twoOnes).getRandomSolution());
  }

  @Test
  public void generatorsMakeUniquePuzzlesOfTheirLevel() {
    SudokuGenerator generator = new SudokuGenerator();
    for (DifficultyLevel level : new DifficultyLevel[] { DifficultyLevel.CASUAL, DifficultyLevel.CHALLENGE }) {
      SudokuSolver.SolverResult result = generator.generate(level);
      assertUniquePuzzle(result.getInitialSudoku());
      // A generated puzzle may be easier than the level's maximum, but never harder.
      assertTrue(result.getDifficulty() <= level.getMaximumLevel());
    }
    SudokuSolver.SolverResult result = generator.generate2(DifficultyLevel.EXPERT);
    assertUniquePuzzle(result.getInitialSudoku());
    assertTrue(result.getDifficulty() <= DifficultyLevel.EXPERT.getMaximumLevel());
  }

  @Test
  public void shuffleKeepsAValidPuzzleWithTheSameGivens() {
    Sudoku puzzle = load(PUZZLE);
    for (int i = 0; i < 8; i++) {
      Sudoku shuffled = SudokuGenerator.shuffle(puzzle);
      // A shuffle keeps the number of givens, and every shuffled grid still solves uniquely.
      assertEquals(digits(puzzle).replace("0", "").length(), digits(shuffled).replace("0", "").length());
      assertUniquePuzzle(shuffled);
    }
  }

  @Test
  public void streamLoaderReadsFourBitsACellAtTheGivenIndex() {
    // Each record holds 81 cells at 4 bits each in 41 bytes, and record 1 begins at byte 41. Cell
    // k (counted from 1) goes into byte k / 2 of its record: odd k in the low nibble, even k in
    // the high one. So k = 1 goes to byte 0 low, k = 2 to byte 1 high, k = 81 to byte 40 low.
    byte[] bytes = new byte[2 * 41];
    for (int k = 1; k <= 81; k++) {
      int value = PUZZLE.charAt(k - 1) - '0';
      bytes[41 + k / 2] |= (byte) (k % 2 == 0 ? value << 4 : value);
    }
    StreamLoader loader = new StreamLoader();
    loader.load(new ByteArrayInputStream(bytes), 1);
    assertEquals(PUZZLE, digits(loader.getSudoku()));
    loader.load(new ByteArrayInputStream(bytes), 2);
    // There are no bytes for record 2, so the loader gives no grid.
    assertNull(loader.getSudoku());
    // A stream that hands over a few bytes a call, as a network or buffered one may.
    loader.load(new ByteArrayInputStream(bytes) {
      // Each read and skip is capped at 8 bytes, so the loader must keep calling until it has all
      // it asked for.
      @Override public synchronized int read(byte[] b, int off, int len) { return super.read(b, off, Math.min(len, 8)); }
      @Override public synchronized long skip(long n) { return super.skip(Math.min(n, 8)); }
    }, 1);
    assertEquals(PUZZLE, digits(loader.getSudoku()));
  }

  @Test
  public void aStoredPuzzleLoadsAtItsIndexAndSolvesUniquely() throws Exception {
    StreamLoader loader = new StreamLoader();
    // The path is relative to the project root, so the test must run from there.
    try (InputStream in = new FileInputStream("src/main/assets/EXPERT")) {
      loader.load(in, 1249);
    }
    assertUniquePuzzle(loader.getSudoku());
  }

  @Test
  public void digitAndModelLoadersBuildTheSameGrid() {
    Map<Integer, Digit> map = new HashMap<Integer, Digit>();
    // The '0' cells give getFromOrd(-1), and the assert that follows shows they load as empty.
    for (int i = 0; i < 81; i++) map.put(i, Digit.getFromOrd(PUZZLE.charAt(i) - '1'));
    DigitLoader digitLoader = new DigitLoader();
    digitLoader.load(map);
    assertEquals(PUZZLE, digits(digitLoader.getSudoku()));
    ModelLoader modelLoader = new ModelLoader();
    modelLoader.load(SudokuModelImplTest.newModel());
    assertEquals(PUZZLE, digits(modelLoader.getSudoku()));
    // A grid with every cell given is reported solved as it loads.
    for (int i = 0; i < 81; i++) map.put(i, Digit.getFromOrd(SOLUTION.charAt(i) - '1'));
    try {
      digitLoader.load(map);
      fail("a full grid loaded unsolved");
    }
    catch (Sudoku.ResolvedException solved) {
      assertEquals(SOLUTION, digits(solved.getSudoku()));
    }
  }

  @Test
  public void modelDumpsShowGivensHighlightsAndTheHistory() {
    SudokuModelImpl model = SudokuModelImplTest.newModel();
    // A new model's history holds only INIT.
    assertEquals("Undos: \nINIT\n", SudokuModelString.getUndos(model));
    assertEquals("Redos: \n", SudokuModelString.getRedos(model));
    model.setCellDigitState(2, Digit.FOUR, CellDigitState.SET);
    model.highlightCell(2);
    // Undo takes back only the highlight: the FOUR stays, and the highlight moves to the redo
    // list.
    model.undo();
    // PUZZLE starts with 530, so the cell with index 2 now holds 4.
    assertEquals(PUZZLE.replaceFirst("530", "534"), SudokuModelString.getString(model));
    assertTrue(SudokuModelString.getGrid(model).startsWith("#####################################\n#[5]#[3]# 4 #   #[7]#"));
    assertEquals("Undos: \nINIT\n2[4]:SET\n", SudokuModelString.getUndos(model));
    assertEquals("Redos: \n2:HL\n", SudokuModelString.getRedos(model));
    model.redo();
    // The grid dump marks givens, a plain entry and, once redo has brought back the highlight, the
    // highlighted entry, each in its own way.
    assertTrue(SudokuModelString.getGrid(model).contains("#[5]#[3]#(4)#"));
  }
}
