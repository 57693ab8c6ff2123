/*
 * Plays SudokuActivity under Robolectric the way a player does. Each test first calls startGame,
 * which closes the changelog and picks a level in the start-up prompt. It then acts through touch
 * events on the grid and strip overlays, through key presses, and through the separate menu
 * activity that the MENU key starts. After each action the helpers idle the main looper and draw a
 * frame, so queued work and repaints finish before asserts read the model that the application
 * holds. Loading and generating finish later, so waitFor polls a condition while it keeps idling.
 * Dialogs are reached through the last one that Robolectric recorded.
 */
package info.galranix.games.android.sudoku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.admob.android.ads.AdView;

import info.galranix.games.android.MessageDialog;
import info.galranix.games.android.ProgressListener;
import info.galranix.games.android.RotatedAdViewLayout;
import info.galranix.games.sudoku.CellDigitState;
import info.galranix.games.sudoku.DifficultyLevel;
import info.galranix.games.sudoku.Digit;
import info.galranix.games.sudoku.StreamLoader;
import info.galranix.games.sudoku.SudokuModel;
import info.galranix.games.sudoku.SudokuModelImpl;
import info.galranix.games.sudoku.SudokuModelString;
import info.galranix.games.sudoku.SudokuSolver;

import java.io.InputStream;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Plays the game as a player does: taps, keys, the menu screen and its dialogs. */
@RunWith(RobolectricTestRunner.class)
public class SudokuActivityTest {

  /**
   * The controller is kept so a test can drive the lifecycle itself (pause, stop, destroy) and
   * then build a fresh activity.
   */
  private ActivityController<SudokuActivity> _controller;
  private SudokuActivity _activity;
  /**
   * The application owns the model, and a new puzzle replaces the model object. For that reason
   * model() reads it again on every call, and tests detect a load by comparing references, as in
   * model() != first.
   */
  private SudokuApplication _application;

  @Before
  public void darkScheme() {
    // The scheme is set through a static call, and some tests switch it to BRIGHT or FANCY.
    // Resetting it to DARK before each test keeps one test's scheme out of the next.
    ColorScheme.setColorScheme(ColorScheme.DARK);
  }

  // The player's side of the host ***********************************************************//

  static void idle() {
    // Runs the messages queued on the main looper: clicks, posted callbacks and results handed
    // back to the main thread only take effect here.
    shadowOf(Looper.getMainLooper()).idle();
  }

  static void waitFor(BooleanSupplier condition) throws InterruptedException {
    // The deadline is 20 seconds of real time. The loop sleeps 20 ms between checks and idles each
    // time, so results posted back to the main thread are delivered, and it fails with "timed out"
    // once the deadline passes.
    long end = System.currentTimeMillis() + 20000;
    // Idling before the first check lets a condition that queued work already satisfies pass
    // without any sleep.
    idle();
    while (!condition.getAsBoolean()) {
      assertTrue("timed out", System.currentTimeMillis() < end);
      Thread.sleep(20);
      idle();
    }
  }

  /** Draws one frame of the screen, as the device does after the views are invalidated. */
  Bitmap frame() {
    // Idling before drawing runs pending layout and invalidation; idling after runs anything that
    // was queued meanwhile, before the caller asserts.
    idle();
    View screen = _activity.getWindow().getDecorView();
    // The bitmap has the decor view's size and is returned so a test can read real pixels when
    // native graphics mode is on.
    Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
    screen.draw(new Canvas(bitmap));
    idle();
    return bitmap;
  }

  static Dialog latestDialog() {
    // Robolectric keeps the most recently shown dialog even after it is dismissed, so callers
    // check isShowing where that matters.
    return ShadowDialog.getLatestDialog();
  }

  SudokuModel model() {
    return _application.getSudokuModel();
  }

  /** First launch: closes the changelog, then picks a level in the start-up prompt. */
  void startGame(int difficultyButton) throws InterruptedException {
    // setup takes the activity through create, start, resume and visible, as a first launch does.
    _controller = Robolectric.buildActivity(SudokuActivity.class).setup();
    _activity = _controller.get();
    _application = (SudokuApplication) _activity.getApplication();
    idle();
    // On a first launch the latest dialog is the changelog. After its neutral button is pressed,
    // waitFor idles until a different dialog, the level prompt, becomes the latest.
    final Dialog changelog = latestDialog();
    changelog.findViewById(R.id.neutral).performClick();
    waitFor(() -> latestDialog() != changelog);
    Dialog prompt = latestDialog();
    ((RadioButton) prompt.findViewById(difficultyButton)).performClick();
    // The positive button starts loading the chosen level. The wait ends once the model reports a
    // positive difficulty, which it does only after a puzzle has loaded.
    prompt.findViewById(R.id.positive).performClick();
    waitFor(() -> model().getDifficulty() > 0);
    frame();
  }

  void touch(View view, int action, float x, float y) {
    // getLocationInWindow gives the view's top-left corner in window coordinates. Adding x and y
    // turns a view-local point into the window point that dispatchTouchEvent expects: a view at
    // (0, 30) touched at (12, 12) receives an event at (12, 42).
    int[] origin = new int[2];
    view.getLocationInWindow(origin);
    long now = SystemClock.uptimeMillis();
    // The event enters through the activity, so it takes the whole dispatch path and reaches
    // whichever view lies on top at that point.
    _activity.dispatchTouchEvent(MotionEvent.obtain(now, now, action, origin[0] + x, origin[1] + y, 0));
  }

  void selectCell(int index) {
    // indexToRect gives the cell in grid view coordinates. Using those coordinates on the overlay
    // only works because both views start at the same origin, which selectsACellByTapAndByDpad
    // checks.
    Rect rect = _activity.getGridView().indexToRect(index);
    // A down and an up at the same point with no delay make a tap, not a long press.
    touch(_activity.getGridOverlayView(), MotionEvent.ACTION_DOWN, rect.centerX(), rect.centerY());
    touch(_activity.getGridOverlayView(), MotionEvent.ACTION_UP, rect.centerX(), rect.centerY());
    frame();
  }

  void tapDigit(Digit digit) {
    // The strip works the same way: the digit's rect in the cell view, tapped at its centre on the
    // cell overlay above it.
    Rect rect = _activity.getCellView().digitToRect(digit);
    touch(_activity.getCellOverlayView(), MotionEvent.ACTION_DOWN, rect.centerX(), rect.centerY());
    touch(_activity.getCellOverlayView(), MotionEvent.ACTION_UP, rect.centerX(), rect.centerY());
    frame();
  }

  static void press(Activity activity, int keyCode) {
    // Keys go to the decor view as a down/up pair, so they follow the focus path that a hardware
    // key takes.
    View screen = activity.getWindow().getDecorView();
    screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
  }

  void key(int keyCode) {
    press(_activity, keyCode);
    frame();
  }

  /** The MENU key starts the menu screen, which the host then brings up. */
  SudokuMenuActivity openMenu() {
    key(KeyEvent.KEYCODE_MENU);
    // MENU does not open an options menu. It starts SudokuMenuActivity, which Robolectric records
    // but does not launch, so the test reads the intent and builds that activity itself.
    Intent intent = shadowOf(_activity).getNextStartedActivity();
    assertEquals(SudokuMenuActivity.class.getName(), intent.getComponent().getClassName());
    // Building from the same intent passes its action (the selected index) on to the menu screen.
    return Robolectric.buildActivity(SudokuMenuActivity.class, intent).setup().get();
  }

  void menuClick(int viewId) {
    // Every call opens a fresh menu activity, as each MENU press does on a device.
    openMenu().findViewById(viewId).performClick();
    frame();
  }

  void menuLongClick(int viewId) {
    openMenu().findViewById(viewId).performLongClick();
    frame();
  }

  int emptyCell() {
    // Scans from cell 0 for the first cell without a set digit. It needs a grid with at least one
    // empty cell, or the index runs past 80.
    int index = 0;
    while (model().getCellSetDigit(index) != null) index++;
    return index;
  }

  int givenCell() {
    // Skips empty cells and cells whose digit the player entered, and stops at the first digit in
    // the ORIGINAL state, which is a given of the puzzle.
    int index = 0;
    while (model().getCellSetDigit(index) == null
           || model().getCellDigitState(index, model().getCellSetDigit(index)) != CellDigitState.ORIGINAL) index++;
    return index;
  }

  Digit wrongDigit(int index) {
    // Takes the digit after the solution's, wrapping around: a solution of THREE (ordinal 2) gives
    // FOUR, and NINE (ordinal 8) gives ONE. The result is never the solved digit.
    return Digit.getFromOrd((model().getCellSolvedDigit(index).ordinal() + 1) % 9);
  }

  // Jobs ***************************************************************************************//

  @Test
  public void startShowsChangelogThenLoadsTheStoredPuzzleOfTheChosenLevel() throws Exception {
    startGame(R.id.difficulty3);
    // The third radio button stands for INTERMEDIATE.
    assertEquals(DifficultyLevel.INTERMEDIATE, model().getDifficultyLevel());
    StreamLoader loader = new StreamLoader();
    // A new install starts each level at puzzle index 0, so the first record in the level's asset
    // is the puzzle that should have loaded.
    try (InputStream in = _activity.getAssets().open("INTERMEDIATE")) {
      loader.load(in, 0);
    }
    int givens = 0;
    for (int i = 0; i < 81; i++) if (loader.getSudoku().getDigit(i) != null) givens++;
    // Only the number of empty cells is compared: 81 minus the givens counted in the asset's
    // puzzle.
    assertEquals(81 - givens, model().getNumberOfEmptyCells());
    assertEquals(-1, _activity.getGridOverlayView().getSelectedIndex());
    // The latest dialog is the level prompt, which must be closed once the game is on screen.
    assertFalse(latestDialog().isShowing());
  }

  @Test
  public void selectsACellByTapAndByDpad() throws Exception {
    startGame(R.id.difficulty1);
    selectCell(40);
    assertEquals(40, _activity.getGridOverlayView().getSelectedIndex());
    // Trace: cell 40 (row 4, column 4) moves right to 41, then down one row to 50.
    key(KeyEvent.KEYCODE_DPAD_RIGHT);
    key(KeyEvent.KEYCODE_DPAD_DOWN);
    assertEquals(50, _activity.getGridOverlayView().getSelectedIndex());
    selectCell(80);
    // Cell 80 is the last cell; right wraps to cell 0. Up from row 0 then wraps to row 8 in the
    // same column, which is cell 72.
    key(KeyEvent.KEYCODE_DPAD_RIGHT);
    assertEquals(0, _activity.getGridOverlayView().getSelectedIndex());
    key(KeyEvent.KEYCODE_DPAD_UP);
    assertEquals(72, _activity.getGridOverlayView().getSelectedIndex());
    View banner = _activity.findViewById(R.id.ad);
    // A tap outside the grid, here on the banner, clears the selection back to -1.
    touch(banner, MotionEvent.ACTION_DOWN, 10, 10);
    touch(banner, MotionEvent.ACTION_UP, 10, 10);
    idle();
    assertEquals(-1, _activity.getGridOverlayView().getSelectedIndex());
    // Grid and strip stand where their overlays take the taps, wherever the overlays sit.
    _activity.getFrameView().setPadding(0, 30, 0, 0);
    frame();
    for (View child : new View[] { _activity.getGridView(), _activity.getCellView() }) {
      assertEquals(0, child.getLeft());
      assertEquals(0, child.getTop());
    }
  }

  @Test
  public void entersDigitsByStripAndKeysButNotIntoGivenOrCrossedOutDigits() throws Exception {
    startGame(R.id.difficulty1);
    int empty = emptyCell();
    selectCell(empty);
    tapDigit(Digit.THREE);
    assertEquals(Digit.THREE, model().getCellSetDigit(empty));
    // A digit key replaces the digit the strip set: KEYCODE_7 sets SEVEN.
    key(KeyEvent.KEYCODE_7);
    assertEquals(Digit.SEVEN, model().getCellSetDigit(empty));
    // Crosses out a digit that is neither the cell's solution nor the 7 it holds.
    Digit wrong = wrongDigit(empty);
    // wrongDigit returns SEVEN only when the solution is SIX, and then EIGHT is neither the
    // solution nor the SEVEN the cell holds.
    if (wrong == Digit.SEVEN) wrong = Digit.EIGHT;
    // The state is set on the model directly rather than through the UI, and the frame redraws the
    // strip with the digit crossed out.
    model().setCellDigitState(empty, wrong, CellDigitState.INCORRECT);
    frame();
    // Tapping the crossed-out digit is ignored, so the cell keeps SEVEN.
    tapDigit(wrong);
    assertEquals(Digit.SEVEN, model().getCellSetDigit(empty));
    int given = givenCell();
    Digit digit = model().getCellSetDigit(given);
    selectCell(given);
    // KEYCODE_1 through KEYCODE_9 are consecutive, so this presses the key for the digit after the
    // given one. For a given FIVE (ordinal 4) that is KEYCODE_1 + 5, the 6 key. The given must not
    // change.
    key(KeyEvent.KEYCODE_1 + (digit.ordinal() + 1) % 9);
    assertEquals(digit, model().getCellSetDigit(given));
  }

  @Test
  public void holdingADigitUntilTheHighlightShowsMarksTheCell() throws Exception {
    startGame(R.id.difficulty1);
    int empty = emptyCell();
    selectCell(empty);
    tapDigit(Digit.FOUR);
    // A quick tap sets the digit without marking the cell.
    assertFalse(model().isCellHighlighted(empty));
    Rect rect = _activity.getCellView().digitToRect(Digit.FIVE);
    touch(_activity.getCellOverlayView(), MotionEvent.ACTION_DOWN, rect.centerX(), rect.centerY());
    // Real time passes between the press and the release: twice the long-press timeout plus 300
    // ms. The release then both sets FIVE and marks the cell.
    Thread.sleep(2 * android.view.ViewConfiguration.getLongPressTimeout() + 300);
    touch(_activity.getCellOverlayView(), MotionEvent.ACTION_UP, rect.centerX(), rect.centerY());
    frame();
    assertEquals(Digit.FIVE, model().getCellSetDigit(empty));
    assertTrue(model().isCellHighlighted(empty));
    // A press that ends in a cancel, or in a release over a crossed-out digit, stops the blink:
    // a quick tap afterwards marks nothing.
    int next = emptyCell();
    // The first empty cell now holds FIVE, so emptyCell returns a different cell.
    selectCell(next);
    model().setCellDigitState(next, Digit.SIX, CellDigitState.INCORRECT);
    Rect crossed = _activity.getCellView().digitToRect(Digit.SIX);
    for (Rect end : new Rect[] { rect, crossed }) {
      touch(_activity.getCellOverlayView(), MotionEvent.ACTION_DOWN, rect.centerX(), rect.centerY());
      // The first pass ends the press with a cancel at FIVE's centre; the second ends it with a
      // release over the crossed-out SIX.
      touch(_activity.getCellOverlayView(), end == rect ? MotionEvent.ACTION_CANCEL : MotionEvent.ACTION_UP,
            end.centerX(), end.centerY());
      Thread.sleep(2 * android.view.ViewConfiguration.getLongPressTimeout() + 300);
      // After the same long wait, a quick tap of FIVE must set the digit without marking the cell,
      // because the earlier press was stopped.
      tapDigit(Digit.FIVE);
      assertFalse(model().isCellHighlighted(next));
    }
  }

  @Test
  public void menuKeyOpensTheMenuScreenWithUndoAndRedoOnlyWhenAvailable() throws Exception {
    startGame(R.id.difficulty1);
    int empty = emptyCell();
    selectCell(empty);
    SudokuMenuActivity menu = openMenu();
    // The menu intent's action carries the selected cell's index as a string.
    assertEquals(String.valueOf(empty), menu.getIntent().getAction());
    // Each menu entry has a button and an icon. The asserts alternate between the two ids, so both
    // must follow the same enabled state. Nothing has been entered yet, so undo and redo are both
    // off.
    assertFalse(menu.findViewById(R.id.undoBtn).isEnabled());
    assertFalse(menu.findViewById(R.id.redoIco).isEnabled());
    // Back finishes the menu screen without acting.
    menu.onBackPressed();
    assertTrue(menu.isFinishing());
    tapDigit(Digit.TWO);
    menu = openMenu();
    assertTrue(menu.findViewById(R.id.undoIco).isEnabled());
    assertFalse(menu.findViewById(R.id.redoBtn).isEnabled());
    // MENU pressed again inside the menu screen closes it.
    press(menu, KeyEvent.KEYCODE_MENU);
    assertTrue(menu.isFinishing());
  }

  @Test
  public void undoAndRedoEveryMoveFromTheMenu() throws Exception {
    startGame(R.id.difficulty1);
    int empty = emptyCell();
    selectCell(empty);
    // Two entries in the same cell give two undo steps: ONE, then TWO over it.
    tapDigit(Digit.ONE);
    tapDigit(Digit.TWO);
    menuClick(R.id.undoBtn);
    assertEquals(Digit.ONE, model().getCellSetDigit(empty));
    // The second undo empties the cell; the two redos then bring back ONE and then TWO.
    menuClick(R.id.undoIco);
    assertNull(model().getCellSetDigit(empty));
    menuClick(R.id.redoBtn);
    menuClick(R.id.redoIco);
    assertEquals(Digit.TWO, model().getCellSetDigit(empty));
  }

  @Test
  public void newLoadsTheNextPuzzleAndItsLongClickChoosesTheLevel() throws Exception {
    startGame(R.id.difficulty2);
    final SudokuModel first = model();
    menuClick(R.id.generateBtn);
    // The New button keeps the current level, here NORMAL from the second radio button, and
    // replaces the model.
    waitFor(() -> model() != first);
    assertEquals(DifficultyLevel.NORMAL, model().getDifficultyLevel());
    menuLongClick(R.id.generateIco);
    Dialog dialog = latestDialog();
    // The level dialog opens with the current level already checked.
    assertTrue(((RadioButton) dialog.findViewById(R.id.difficulty2)).isChecked());
    // Negative cancels the dialog and leaves the puzzle alone.
    dialog.findViewById(R.id.negative).performClick();
    assertFalse(dialog.isShowing());
    final SudokuModel second = model();
    // Picking the fifth level and pressing OK loads an EXPERT puzzle.
    chooseOption(R.id.generateBtn, R.id.difficulty5);
    waitFor(() -> model() != second);
    assertEquals(DifficultyLevel.EXPERT, model().getDifficultyLevel());
    // The dialog object from the earlier long click must not be showing after the new choice
    // either.
    assertFalse(dialog.isShowing());
  }

  @Test
  public void resetClearsTheSelectedCellOrAllAndItsLongClickOffersTheOptions() throws Exception {
    startGame(R.id.difficulty1);
    int first = emptyCell();
    selectCell(first);
    // The first cell gets its correct digit, and the second gets a wrong one and stays selected.
    tapDigit(model().getCellSolvedDigit(first));
    int second = emptyCell();
    selectCell(second);
    tapDigit(wrongDigit(second));
    // A plain reset with a cell selected clears only that cell; the correct first cell keeps its
    // digit.
    menuClick(R.id.resetBtn);
    assertNull(model().getCellSetDigit(second));
    assertEquals(model().getCellSolvedDigit(first), model().getCellSetDigit(first));
    // Undo brings back the second cell's wrong digit before the options are tried.
    menuClick(R.id.undoBtn);
    menuLongClick(R.id.resetIco);
    Dialog dialog = latestDialog();
    assertTrue(((RadioButton) dialog.findViewById(R.id.reset_selected)).isChecked());
    // No cell is highlighted yet, so the reset-to-highlight option is disabled.
    assertFalse(dialog.findViewById(R.id.reset_to_highlight).isEnabled());
    ((RadioButton) dialog.findViewById(R.id.reset_to_error)).performClick();
    dialog.findViewById(R.id.positive).performClick();
    frame();
    assertNull(model().getCellSetDigit(second));
    // Resetting to the first mistake removes the wrong digit, marks it INCORRECT in that cell, and
    // selects the cell.
    assertEquals(CellDigitState.INCORRECT, model().getCellDigitState(second, wrongDigit(second)));
    assertEquals(second, _activity.getGridOverlayView().getSelectedIndex());
    // With no cell selected, a plain reset clears every entry, including the correct digit of the
    // first cell.
    _activity.getGridOverlayView().setSelectedIndex(-1);
    menuClick(R.id.resetIco);
    assertNull(model().getCellSetDigit(first));
    // The highlight comes after the first cell's entry and before the second's. Resetting to the
    // highlight therefore has to remove the second cell's entry.
    model().setCellDigitState(first, Digit.ONE, CellDigitState.SET);
    model().highlightCell(first);
    model().setCellDigitState(second, model().getCellSolvedDigit(second), CellDigitState.SET);
    chooseOption(R.id.resetIco, R.id.reset_to_highlight);
    // Resetting to the highlight selects the highlighted cell and removes every highlight.
    assertEquals(first, _activity.getGridOverlayView().getSelectedIndex());
    assertNull(model().getCellSetDigit(second));
    assertFalse(model().hasHighlights());
    model().setCellDigitState(second, model().getCellSolvedDigit(second), CellDigitState.SET);
    chooseOption(R.id.resetIco, R.id.reset_all);
    assertNull(model().getCellSetDigit(second));
  }

  /** Long-clicks a menu entry, then picks an option of its dialog and presses OK. */
  void chooseOption(int menuView, int option) {
    // The option is checked for being enabled first, because performClick acts on a view even when
    // it is disabled.
    menuLongClick(menuView);
    Dialog dialog = latestDialog();
    assertTrue(dialog.findViewById(option).isEnabled());
    ((RadioButton) dialog.findViewById(option)).performClick();
    dialog.findViewById(R.id.positive).performClick();
    frame();
  }

  @Test
  public void resetToFirstMistakeWithoutMistakeShowsANoticeForASecond() throws Exception {
    startGame(R.id.difficulty1);
    menuLongClick(R.id.resetBtn);
    Dialog options = latestDialog();
    // No cell is selected after start-up, so resetting the selected cell is disabled.
    assertFalse(options.findViewById(R.id.reset_selected).isEnabled());
    ((RadioButton) options.findViewById(R.id.reset_to_error)).performClick();
    options.findViewById(R.id.positive).performClick();
    // No mistake exists, so a notice replaces the reset. waitFor then allows up to 20 seconds for
    // the notice to close by itself.
    final Dialog notice = latestDialog();
    assertTrue(notice.isShowing());
    assertEquals(_activity.getString(R.string.no_mistake),
        ((android.widget.TextView) notice.findViewById(R.id.message)).getText().toString());
    waitFor(() -> !notice.isShowing());
  }

  @Test
  public void solutionFillsOneDeducibleCellAndItsLongClickOffersTheOptions() throws Exception {
    startGame(R.id.difficulty1);
    int empty = model().getNumberOfEmptyCells();
    menuClick(R.id.solutionBtn);
    // A plain Solution click fills one cell, gives its digit the SOLVED state, and selects it.
    int selected = _activity.getGridOverlayView().getSelectedIndex();
    assertEquals(empty - 1, model().getNumberOfEmptyCells());
    assertEquals(CellDigitState.SOLVED,
        model().getCellDigitState(selected, model().getCellSetDigit(selected)));
    assertEquals(model().getCellSolvedDigit(selected), model().getCellSetDigit(selected));
    int cell = emptyCell();
    selectCell(cell);
    menuLongClick(R.id.solutionIco);
    Dialog dialog = latestDialog();
    // With a cell selected, the options open on solving that cell.
    assertTrue(((RadioButton) dialog.findViewById(R.id.solve_selected)).isChecked());
    dialog.findViewById(R.id.positive).performClick();
    assertEquals(model().getCellSolvedDigit(cell), model().getCellSetDigit(cell));
    // With the selection cleared, the options open on solving the next deducible cell instead,
    // which fills exactly one cell.
    _activity.getGridOverlayView().setSelectedIndex(-1);
    empty = model().getNumberOfEmptyCells();
    menuLongClick(R.id.solutionBtn);
    dialog = latestDialog();
    assertTrue(((RadioButton) dialog.findViewById(R.id.solve_next)).isChecked());
    dialog.findViewById(R.id.positive).performClick();
    assertEquals(empty - 1, model().getNumberOfEmptyCells());
    menuLongClick(R.id.solutionBtn);
    dialog = latestDialog();
    // Solving the selected cell is disabled here. Solve-all then fills every empty cell, leaving
    // no errors.
    assertFalse(dialog.findViewById(R.id.solve_selected).isEnabled());
    ((RadioButton) dialog.findViewById(R.id.solve_all)).performClick();
    dialog.findViewById(R.id.positive).performClick();
    assertEquals(0, model().getNumberOfEmptyCells());
    assertEquals(0, model().getNumberOfErrors());
  }

  @Test
  public void solutionWithNoEasyNextCellShowsANoticeForASecond() throws Exception {
    startGame(R.id.difficulty1);
    int empty = emptyCell();
    selectCell(empty);
    // The wrong digit makes the puzzle contradictory for the solver. Each click fills one more
    // deducible cell until none is left, and then the notice appears.
    tapDigit(wrongDigit(empty));
    // The solver fills deducible cells until the wrong digit leaves it nothing to deduce.
    for (int i = 0; i < 81 && !(latestDialog() instanceof MessageDialog && latestDialog().isShowing()); i++) {
      menuClick(R.id.solutionIco);
    }
    final Dialog notice = latestDialog();
    assertTrue(notice instanceof MessageDialog);
    assertEquals(_activity.getString(R.string.no_easy_next),
        ((android.widget.TextView) notice.findViewById(R.id.message)).getText().toString());
    waitFor(() -> !notice.isShowing());
  }

  @Test
  public void helpPagesGoForwardAndBackAndClose() throws Exception {
    startGame(R.id.difficulty1);
    menuClick(R.id.helpBtn);
    Dialog help = latestDialog();
    android.webkit.WebView page = (android.webkit.WebView) help.findViewById(R.id.helpView);
    // Robolectric's WebView shadow records the last loadDataWithBaseURL call, and each help page
    // carries its own page counter in the HTML.
    assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("(1/5)"));
    // On the first page Back is disabled. Four forward clicks reach the fifth page, where Next is
    // disabled.
    assertFalse(help.findViewById(R.id.prevHelpBtn).isEnabled());
    for (int i = 0; i < 4; i++) help.findViewById(R.id.nextHelpBtn).performClick();
    assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("(5/5)"));
    assertFalse(help.findViewById(R.id.nextHelpBtn).isEnabled());
    help.findViewById(R.id.prevHelpBtn).performClick();
    assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("(4/5)"));
    help.findViewById(R.id.closeHelpBtn).performClick();
    assertFalse(help.isShowing());
  }

  @Test
  public void helpLongClickShowsAboutAndStatusWhichSendsTheGrid() throws Exception {
    startGame(R.id.difficulty4);
    menuLongClick(R.id.helpIco);
    Dialog options = latestDialog();
    // The help options open on About. OK shows the about dialog, whose version, email and link
    // texts are compared with fixed strings.
    assertTrue(((RadioButton) options.findViewById(R.id.help_about)).isChecked());
    options.findViewById(R.id.positive).performClick();
    Dialog about = latestDialog();
    assertEquals("Version 1.9", ((android.widget.TextView) about.findViewById(R.id.version)).getText().toString());
    assertEquals("sudoku@developer.example", ((android.widget.TextView) about.findViewById(R.id.email)).getText().toString());
    assertEquals("http://developer.example/android", ((android.widget.TextView) about.findViewById(R.id.url)).getText().toString());
    about.dismiss();
    chooseOption(R.id.helpBtn, R.id.help_doc);
    Dialog help = latestDialog();
    assertTrue(shadowOf((android.webkit.WebView) help.findViewById(R.id.helpView))
        .getLastLoadDataWithBaseURL().data.contains("(1/5)"));
    help.findViewById(R.id.closeHelpBtn).performClick();
    chooseOption(R.id.helpBtn, R.id.help_status);
    Dialog status = latestDialog();
    // The status dialog shows the level's name for the fourth radio button and the model's numeric
    // difficulty.
    assertEquals(_activity.getString(R.string.difficulty4),
        ((android.widget.TextView) status.findViewById(R.id.status_difficulty)).getText().toString());
    assertEquals(String.valueOf(model().getDifficulty()),
        ((android.widget.TextView) status.findViewById(R.id.status_difficulty_index)).getText().toString());
    assertEquals("0", ((android.widget.TextView) status.findViewById(R.id.status_errors)).getText().toString());
    status.findViewById(R.id.send).performClick();
    // Send starts a chooser, and the ACTION_SEND intent it wraps is stored under EXTRA_INTENT, as
    // Intent.createChooser does.
    Intent chooser = shadowOf(_activity).getNextStartedActivity();
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, send.getAction());
    assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(
        info.galranix.games.sudoku.SudokuModelString.getGrid(model())));
    status.findViewById(R.id.neutral).performClick();
    assertFalse(status.isShowing());
  }

  @Test
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  public void colourSchemeChosenWithTheLevelRepaintsGridAndBanner() throws Exception {
    startGame(R.id.difficulty1);
    final SudokuModel first = model();
    menuLongClick(R.id.generateBtn);
    Dialog dialog = latestDialog();
    ((Spinner) dialog.findViewById(R.id.color_schemes)).setSelection(ColorScheme.BRIGHT.ordinal());
    dialog.findViewById(R.id.positive).performClick();
    waitFor(() -> model() != first);
    assertSame(ColorScheme.BRIGHT, ColorScheme.getCurrentColorScheme());
    int background = _activity.getResources().getColor(R.color.grid_background_bright);
    Rect cell = _activity.getGridView().indexToRect(emptyCell());
    // The pixel is read just inside an empty cell's top-left corner, where no digit is drawn, and
    // it must have the bright background colour.
    assertEquals(background, frame().getPixel(cell.left + 1, cell.top + 1));
    // The frame, the banner's background and the banner's text colour follow the new scheme as
    // well.
    assertEquals(background, ((ColorDrawable) _activity.getFrameView().getBackground()).getColor());
    AdView ad = (AdView) _activity.findViewById(R.id.ad);
    assertEquals(background, ((ColorDrawable) ad.getBackground()).getColor());
    assertEquals(_activity.getResources().getColor(R.color.grid_foreground_bright), ad.getCurrentTextColor());
  }

  @Test
  public void leavingSavesGameAndSchemeAndComingBackRestoresThem() throws Exception {
    startGame(R.id.difficulty1);
    int empty = emptyCell();
    selectCell(empty);
    tapDigit(Digit.SIX);
    ColorScheme.setColorScheme(ColorScheme.FANCY);
    // The string snapshot of the model, taken before leaving, is what the restored game must match
    // exactly.
    String grid = SudokuModelString.getString(model());
    // The game and the scheme are saved while the activity goes through pause, stop and destroy.
    _controller.pause().stop().destroy();
    // The process ends: the application lets go of its database, a new start has an empty model.
    _application.onTerminate();
    _application.setSudokuModel(new SudokuModelImpl());
    // The model and the scheme are reset by hand, so anything restored after the rebuild can only
    // come from what was saved.
    ColorScheme.setColorScheme(ColorScheme.DARK);
    _controller = Robolectric.buildActivity(SudokuActivity.class).setup();
    _activity = _controller.get();
    waitFor(() -> model().getDifficulty() > 0);
    assertEquals(grid, SudokuModelString.getString(model()));
    assertSame(ColorScheme.FANCY, ColorScheme.getCurrentColorScheme());
    // A later launch shows neither the changelog nor the level prompt.
    assertFalse(latestDialog().isShowing());
    menuClick(R.id.undoBtn);
    // The undo history is restored too: undo removes the SIX entered before leaving.
    assertNull(model().getCellSetDigit(empty));
  }

  @Test
  public void eachLevelsPuzzleIndexAdvancesAndWraps() throws Exception {
    startGame(R.id.difficulty6);
    // The index of the sixth level starts at 0; -1 only reads it.
    assertEquals(0, storedIndex("CHALLENGE", -1));
    final SudokuModel first = model();
    menuClick(R.id.generateIco);
    waitFor(() -> model() != first);
    // The first New moved the index to 1. The same call stores 499, and the next New wraps the
    // index back to 0.
    assertEquals(1, storedIndex("CHALLENGE", 499));
    final SudokuModel second = model();
    menuClick(R.id.generateIco);
    waitFor(() -> model() != second);
    assertEquals(0, storedIndex("CHALLENGE", -1));
  }

  /** Reads a level's stored puzzle index and, unless newIndex is -1, stores newIndex instead. */
  int storedIndex(String level, int newIndex) {
    // Each level keeps its index in its own table, named after the level, inside the app's
    // database file, which is opened here directly in read-write mode.
    String table = "SavedCurrentIndex_" + level;
    try (SQLiteDatabase database = SQLiteDatabase.openDatabase(
             _activity.getDatabasePath("SavedSudokuModel").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
         Cursor cursor = database.query(table, new String[] { "CurrentIndex" }, null, null, null, null, null)) {
      // moveToFirst requires the row to exist, and it fills the cursor before the update. getInt
      // therefore returns the value from before the write, as the assert of 1 after writing 499
      // shows.
      assertTrue(cursor.moveToFirst());
      if (newIndex != -1) {
        ContentValues values = new ContentValues();
        values.put("CurrentIndex", newIndex);
        // The update has no where clause, so every row of the level's table takes the new index.
        database.update(table, values, null, null);
      }
      return cursor.getInt(0);
    }
  }

  @Test
  public void anExceptionShowsTheErrorDialogWhoseOkSharesTheStackTraceAndGrid() throws Exception {
    startGame(R.id.difficulty1);
    // Nothing to undo: the model throws, and the activity reports it.
    _application.menuClicked("UNDO");
    // AlertDialogs are tracked apart from other dialogs, so the latest alert is read from
    // ShadowAlertDialog.
    AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
    assertTrue(error.isShowing());
    error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    idle();
    assertFalse(error.isShowing());
    // OK starts a chooser around a send intent whose text carries the exception's name and the
    // current grid.
    Intent send = shadowOf(_activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    String text = send.getStringExtra(Intent.EXTRA_TEXT);
    assertTrue(text.contains("NoSuchElementException"));
    assertTrue(text.contains(SudokuModelString.getGrid(model())));
  }

  @Test
  @Config(qualifiers = "land")
  public void landscapeLaysTheStripSidewaysAndTurnsTheBanner() throws Exception {
    // The land qualifier runs the test in landscape.
    startGame(R.id.difficulty1);
    assertEquals(LinearLayout.HORIZONTAL, _activity.getFrameView().getOrientation());
    assertTrue(_activity.findViewById(R.id.ad).getParent() instanceof RotatedAdViewLayout);
    Rect one = _activity.getCellView().digitToRect(Digit.ONE);
    // In landscape the strip is vertical: TWO's rect starts below the bottom of ONE's. Tapping a
    // digit still enters it.
    assertTrue(_activity.getCellView().digitToRect(Digit.TWO).top > one.bottom);
    int empty = emptyCell();
    selectCell(empty);
    tapDigit(Digit.NINE);
    assertEquals(Digit.NINE, model().getCellSetDigit(empty));
  }

  @Test
  public void applicationGeneratesAFreshPuzzleAndReportsProgress() throws Exception {
    // Runs without any activity, on the application alone.
    SudokuApplication application = (SudokuApplication) RuntimeEnvironment.getApplication();
    final StringBuilder progress = new StringBuilder();
    ProgressListener listener = new ProgressListener() {
      public void progressStarted() { progress.append("started "); }
      public void progressEnded() { progress.append("ended "); }
    };
    application.addProgressListener(listener);
    SudokuModel generated = application.generateNewSudokuModel(DifficultyLevel.ADVANCED);
    // The listener sees exactly this order of calls: ended, started, ended.
    assertEquals("ended started ended ", progress.toString());
    assertEquals(DifficultyLevel.ADVANCED, generated.getDifficultyLevel());
    // A generated puzzle must have one solution and at least one empty cell.
    assertTrue(new SudokuSolver(generated.getSudoku()).hasUniqueSolution());
    assertTrue(generated.getNumberOfEmptyCells() > 0);
  }
}
