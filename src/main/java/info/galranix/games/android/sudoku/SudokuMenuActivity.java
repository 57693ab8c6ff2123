/*
 * Shows a menu of game actions for the Sudoku model held by the application, and closes itself as
 * soon as any action is chosen. Each resume reads the model to enable or dim undo and redo, then
 * wires one shared listener to the icons and labels; each pause unwires all of them. The listener,
 * the back key and the menu key set a flag before finishing, so the pause that follows skips
 * saving the application state; any other pause saves it. The chosen action reaches the
 * application as the tag string of the view that was pressed.
 */
package info.galranix.games.android.sudoku;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import info.galranix.games.sudoku.SudokuModel;

public class SudokuMenuActivity extends Activity {

  /**
   * Set just before finish() by a menu choice, a back press or the menu key. The next onPause
   * reads it and clears it, so only that one pause skips the save.
   */
  private boolean _pausedByMenu = false;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.main_menu);
  }

  /**
   * Listeners are attached here rather than in onCreate because onPause removes them. Running
   * again on each return to the menu also makes undo and redo reflect the model's current
   * availability.
   */
  public void onResume() {
    super.onResume();
    SudokuApplication application = (SudokuApplication)this.getApplication();
    SudokuModel model = application.getSudokuModel();
    OnMenuListener listener = new OnMenuListener();
    ImageView viewIco;
    TextView viewBtn;
    // Both branches set alpha and colour because the same views keep their earlier look across
    // resumes: enabled gets full alpha 255, while disabled is dimmed to 91 out of 255 and gets no
    // listener.
    if (model.undoAvailable()) {
      viewIco = (ImageView)findViewById(R.id.undoIco);
      viewIco.setEnabled(true);
      viewIco.setAlpha(255);
      viewIco.setOnClickListener(listener);
      viewBtn = (TextView)findViewById(R.id.undoBtn);
      viewBtn.setEnabled(true);
      viewBtn.setTextColor(this.getResources().getColor(R.color.menu_foreground));
      viewBtn.setOnClickListener(listener);
    }
    else {
      viewIco = (ImageView)findViewById(R.id.undoIco);
      viewIco.setEnabled(false);
      viewIco.setAlpha(91);
      viewBtn = (TextView)findViewById(R.id.undoBtn);
      viewBtn.setEnabled(false);
      viewBtn.setTextColor(this.getResources().getColor(R.color.menu_disabled));
    }
    // Same enable-or-dim rule as undo, driven by redoAvailable.
    if (model.redoAvailable()) {
      viewIco = (ImageView)findViewById(R.id.redoIco);
      viewIco.setEnabled(true);
      viewIco.setAlpha(255);
      viewIco.setOnClickListener(listener);
      viewBtn = (TextView)findViewById(R.id.redoBtn);
      viewBtn.setEnabled(true);
      viewBtn.setTextColor(this.getResources().getColor(R.color.menu_foreground));
      viewBtn.setOnClickListener(listener);
    }
    else {
      viewIco = (ImageView)findViewById(R.id.redoIco);
      viewIco.setEnabled(false);
      viewIco.setAlpha(91);
      viewBtn = (TextView)findViewById(R.id.redoBtn);
      viewBtn.setEnabled(false);
      viewBtn.setTextColor(this.getResources().getColor(R.color.menu_disabled));
    }
    // Reset, generate, solution and help are always active and also take long presses. Undo and
    // redo get only a click listener.
    viewIco = (ImageView)findViewById(R.id.resetIco);
    viewIco.setOnClickListener(listener);
    viewIco.setOnLongClickListener(listener);
    viewBtn = (TextView)findViewById(R.id.resetBtn);
    viewBtn.setOnClickListener(listener);
    viewBtn.setOnLongClickListener(listener);
    viewIco = (ImageView)findViewById(R.id.generateIco);
    viewIco.setOnClickListener(listener);
    viewIco.setOnLongClickListener(listener);
    viewBtn = (TextView)findViewById(R.id.generateBtn);
    viewBtn.setOnClickListener(listener);
    viewBtn.setOnLongClickListener(listener);
    viewIco = (ImageView)findViewById(R.id.solutionIco);
    viewIco.setOnClickListener(listener);
    viewIco.setOnLongClickListener(listener);
    viewBtn = (TextView)findViewById(R.id.solutionBtn);
    viewBtn.setOnClickListener(listener);
    viewBtn.setOnLongClickListener(listener);
    viewIco = (ImageView)findViewById(R.id.helpIco);
    viewIco.setOnClickListener(listener);
    viewIco.setOnLongClickListener(listener);
    viewBtn = (TextView)findViewById(R.id.helpBtn);
    viewBtn.setOnClickListener(listener);
    viewBtn.setOnLongClickListener(listener);
  }

  /**
   * Clears the click and long-click listeners from all twelve views wired in onResume, then
   * decides whether to save.
   */
  public void onPause() {
    View view;
    view = findViewById(R.id.undoIco);
    view.setOnClickListener(null);
    view.setOnLongClickListener(null);
    view = findViewById(R.id.undoBtn);
    view.setOnClickListener(null);
    view.setOnLongClickListener(null);
    view = findViewById(R.id.redoIco);
    view.setOnClickListener(null);
    view.setOnLongClickListener(null);
    view = findViewById(R.id.redoBtn);
    view.setOnClickListener(null);
    view.setOnLongClickListener(null);
    view = findViewById(R.id.resetIco);
    view.setOnClickListener(null);
    view.setOnLongClickListener(null);
    view = findViewById(R.id.resetBtn);
    view.setOnClickListener(null);
    view.setOnLongClickListener(null);
    view = findViewById(R.id.generateIco);
    view.setOnClickListener(null);
    view.setOnLongClickListener(null);
    view = findViewById(R.id.generateBtn);
    view.setOnClickListener(null);
    view.setOnLongClickListener(null);
    view = findViewById(R.id.solutionIco);
    view.setOnClickListener(null);
    view.setOnLongClickListener(null);
    view = findViewById(R.id.solutionBtn);
    view.setOnClickListener(null);
    view.setOnLongClickListener(null);
    view = findViewById(R.id.helpIco);
    view.setOnClickListener(null);
    view.setOnLongClickListener(null);
    view = findViewById(R.id.helpBtn);
    view.setOnClickListener(null);
    view.setOnLongClickListener(null);
    // A pause caused by the menu closing itself skips the save and resets the flag. Any other
    // pause saves through the application, and a failure goes to its exception handler.
    if (!_pausedByMenu) {
      try {
        ((SudokuApplication)this.getApplication()).save();
      }
      catch (Exception e) {
        this.handleException(e);
      }
    }
    else {
      _pausedByMenu = false;
    }
    super.onPause();
  }

  /**
   * Marks the pause as caused by the menu before finishing, so back dismisses the menu without
   * saving.
   */
  @Override
  public void onBackPressed(){
    this._pausedByMenu = true;
    this.finish();
  }

  @Override
  public boolean onSearchRequested() {
    return false;
  }

  /**
   * Search is swallowed. Before Eclair the platform does not dispatch onBackPressed, so the first
   * back key-down (repeat count 0) is routed to it here; repeats and all other keys get the
   * default handling.
   */
  @Override
  public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
    boolean result = false;
    if (keyCode == android.view.KeyEvent.KEYCODE_SEARCH) {
      this.onSearchRequested();
      result = true;
    }
    else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR &&
      keyCode == android.view.KeyEvent.KEYCODE_BACK &&  event.getRepeatCount() == 0) {
      this.onBackPressed();
      result = true;
    }
    else {
      result = super.onKeyDown(keyCode, event);
    }
    return result;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    super.onCreateOptionsMenu(menu);
    return true;
  }

  /**
   * The menu key closes this screen instead of opening an options menu; returning false keeps the
   * options menu from showing.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    super.onPrepareOptionsMenu(menu);
    this._pausedByMenu = true;
    this.finish();
    return false;
  }

  private void handleException(Exception e) {
    SudokuApplication application = (SudokuApplication)this.getApplication();
    application.handleException(this, e);
  }

  /**
   * Each action first closes the menu, marked so the pause skips saving, then passes the view's
   * tag string to the application. Every view wired here therefore needs a non-null tag.
   */
  private class OnMenuListener implements OnClickListener {
    public void onClick(View view) {
      SudokuMenuActivity.this._pausedByMenu = true;
      SudokuMenuActivity.this.finish();
      SudokuApplication application = (SudokuApplication)SudokuMenuActivity.this.getApplication();
      application.menuClicked(view.getTag().toString());
    }
    /**
     * Returns true so the long press is consumed and no click follows it.
     */
    public boolean onLongClick(View view) {
      SudokuMenuActivity.this._pausedByMenu = true;
      SudokuMenuActivity.this.finish();
      SudokuApplication application = (SudokuApplication)SudokuMenuActivity.this.getApplication();
      application.menuLongClicked(view.getTag().toString());
      return true;
    }
  }

  /**
   * Joins the two platform listener types so one object can be passed to both setters.
   */
  public interface OnClickListener extends View.OnClickListener, View.OnLongClickListener {
  }

}
