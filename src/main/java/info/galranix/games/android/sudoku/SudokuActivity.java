/*
 * Runs the main Sudoku screen. It sizes and colours the grid views, connects them to the model
 * held by the application object, and turns menu tags, dialog choices and hardware keys into calls
 * on that model. Lifecycle steps come in pairs: the menu listener is added in onCreate and removed
 * in onDestroy, model listeners in onStart and onStop, and the progress listener in onResume and
 * onPause. onPause also saves the game, unless the pause came from opening the menu activity. On
 * resume with no loaded puzzle, restore reads saved state and finishes on a worker thread, under a
 * lock the changelog dialog holds while it is shown. Dialogs are keyed by DialogID ordinals:
 * onCreateDialog builds each one, and onPrepareDialog resets its choices from the current model
 * before every showing.
 */
package info.galranix.games.android.sudoku;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.admob.android.ads.AdView;

import info.galranix.games.android.HelpDialog;
import info.galranix.games.android.MenuDialog;
import info.galranix.games.android.MessageDialog;
import info.galranix.games.android.ProgressMessageDialog;
import info.galranix.games.android.Refreshable;
import info.galranix.games.android.handlers.ProgressHandler;
import info.galranix.games.android.handlers.RefreshHandler;
import info.galranix.games.android.handlers.SelectHandler;
import info.galranix.games.android.handlers.ShowDialogHandler;
import info.galranix.games.android.sudoku.views.ButtonGroup;
import info.galranix.games.android.sudoku.views.CellOverlayView;
import info.galranix.games.android.sudoku.views.CellView;
import info.galranix.games.android.sudoku.views.GridOverlayView;
import info.galranix.games.android.sudoku.views.GridView;
import info.galranix.games.sudoku.CellDigitState;
import info.galranix.games.sudoku.DifficultyLevel;
import info.galranix.games.sudoku.Digit;
import info.galranix.games.sudoku.SudokuModel;
import info.galranix.games.sudoku.SudokuModelString;
import info.galranix.games.sudoku.SudokuSolver;

import java.io.InputStreamReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class SudokuActivity extends Activity implements SudokuApplication.MenuListener, Refreshable {

  /**
   * Dialog keys. Each constant's ordinal is the int id passed to showDialog, dismissDialog,
   * removeDialog and the ProgressHandler, and the same ordinal is compared in onCreateDialog and
   * onPrepareDialog. Because every use goes through ordinal(), adding or reordering constants
   * renumbers them all consistently.
   */
  private enum DialogID {
    NO_ERROR_MESSAGE,
    NO_EASY_NEXT_MESSAGE,
    CHANGELOG,
    SELECT_INIT_DIFFICULTY,
    SELECT_DIFFICULTY_OPTION,
    SELECT_RESET_OPTION,
    SELECT_SOLUTION_OPTION,
    SELECT_HELP_OPTION,
    HELP_ABOUT,
    HELP_DOCUMENTATION,
    HELP_STATUS,
    PROGRESS_GENERATING
  }

  /**
   * Pixel sizes read from dimension resources in onCreate and returned by the getters below; the
   * three border widths are fixed pixel values instead.
   */
  private int _gridPaddingLeft;
  private int _gridPaddingTop;
  private int _linePadding;
  private int _gridBorderWidth;
  private int _boxBorderWidth;
  private int _cellBorderWidth;
  private int _cellSize;
  private int _textSize;
  private int _selectionTextSize;

  /**
   * Built once in onStart and kept across stop and start. onResume registers it with the
   * application as a progress listener and onPause removes it. It carries the PROGRESS_GENERATING
   * ordinal, the id for which onCreateDialog returns a progress dialog.
   */
  private ProgressHandler _progressHandler = null;
  /**
   * Created lazily on the generator thread the first time a new puzzle arrives, then reused for
   * later puzzles.
   */
  private SelectHandler _selectHandler = null;

  /**
   * Keeps postRestore from running while the changelog is shown. The changelog dialog takes this
   * lock in onStart and releases it in onStop, both on the UI thread, so the restore worker blocks
   * until the changelog is closed before it can ask for the initial difficulty dialog.
   */
  private Lock _restoreLock = new ReentrantLock();

  /**
   * Set by showMainMenu just before the menu activity starts. The next onPause then skips saving,
   * and the next onResume skips restoring and clears the flag, so opening the menu does not reload
   * the game.
   */
  private boolean _pausedByMenu = false;

  /**
   * Reads the layout sizes, inflates the main layout, colours the root and ad views from the
   * current colour scheme, and registers this activity for menu callbacks from the application.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setTheme(android.R.style.Theme_Black_NoTitleBar_Fullscreen);
    // The no-title feature has to be requested before setContentView adds content, otherwise the
    // platform rejects the request.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    _gridBorderWidth = 2;
    _boxBorderWidth = 2;
    _cellBorderWidth = 1;
    _gridPaddingLeft = getResources().getDimensionPixelSize(R.dimen.grid_padding_left);
    _gridPaddingTop = getResources().getDimensionPixelSize(R.dimen.grid_padding_top);
    _linePadding = getResources().getDimensionPixelSize(R.dimen.line_padding);
    _cellSize = getResources().getDimensionPixelSize(R.dimen.cell_size);
    _textSize = getResources().getDimensionPixelSize(R.dimen.text_size);
    _selectionTextSize = getResources().getDimensionPixelSize(R.dimen.selected_text_size);
    setContentView(R.layout.main);
    findViewById(R.id.rootView).setBackgroundColor(getBackgroundColor());
    // The ad view may be absent from the layout. Any failure while styling it or requesting an ad
    // goes to handleException, so the screen still opens.
    AdView adView = (AdView) findViewById(R.id.ad);
    if (adView != null) {
      try {
        adView.setTextColor(getForegroundColor());
        adView.setBackgroundColor(getBackgroundColor());
        adView.requestFreshAd();
      }
      catch (Exception e) {
        handleException(e);
      }
    }
    SudokuApplication application = (SudokuApplication) getApplication();
    application.addMenuListener(this);
  }

  /**
   * Attaches the click listener that clears the selection and subscribes the four views to the
   * model the grid view holds, so the views receive model changes only between onStart and onStop.
   */
  @Override
  public void onStart() {
    super.onStart();
    getFrameView().setOnClickListener(new OnRootClickListener());
    SudokuModel model = getGridView().getModel();
    model.addListener(getGridView());
    model.addListener(getGridOverlayView());
    model.addListener(getCellView());
    model.addListener(getCellOverlayView());
    // The handler survives stop and start cycles, so it is built only the first time.
    if (_progressHandler == null) {
      try {
        _progressHandler = new ProgressHandler(this, DialogID.PROGRESS_GENERATING.ordinal());
      }
      catch (Exception e) {
        handleException(e);
      }
    }
  }

  /**
   * Reapplies the ad colours, loads saved state when no puzzle is loaded, and registers the
   * progress handler with the application.
   */
  @Override
  public void onResume() {
    super.onResume();
    // The ad colours are reapplied through a main-looper message, which runs after onResume has
    // returned, and it picks up a colour scheme changed while paused.
    final Handler handler = new Handler(getMainLooper()) {
      @Override
      public void handleMessage(Message message) {
        super.handleMessage(message);
        AdView adView = (AdView) findViewById(R.id.ad);
        if (adView != null) {
          try {
            adView.setTextColor(getForegroundColor());
            adView.setBackgroundColor(getBackgroundColor());
            adView.invalidate();
          }
          catch (Exception e) {
            handleException(e);
          }
        }
      }
    };
    handler.sendEmptyMessage(0);
    // Difficulty 0 is treated by postRestore like having no puzzle, so saved state is loaded only
    // in that case, and never when returning from the menu activity.
    if (!_pausedByMenu) {
      final SudokuModel model = getGridView().getModel();
      try {
        if (model.getDifficulty() == 0) {
          restore();
        }
      }
      catch (Exception e) {
        handleException(e);
      }
    }
    else {
      _pausedByMenu = false;
    }
    try {
      SudokuApplication application = (SudokuApplication) getApplication();
      application.addProgressListener(_progressHandler);
    }
    catch (Exception e) {
      handleException(e);
    }
  }

  /**
   * Returning false declines the search request; onKeyDown routes the search key here and then
   * consumes it.
   */
  @Override
  public boolean onSearchRequested() {
    return false;
  }

  public void startSearch(String initialQuery, boolean selectInitialQuery,
                          Bundle appSearchData, boolean globalSearch) {
    // Search is disabled.
  }

  /**
   * Stops any long-press thread of the cell overlay first, then saves through the application
   * unless the pause was caused by opening the menu, and finally unregisters the progress handler
   * that onResume added.
   */
  @Override
  public void onPause() {
    try {
      getCellOverlayView().interruptLongPressThread();
      if (!_pausedByMenu) {
        SudokuApplication application = (SudokuApplication) getApplication();
        application.save();
      }
      if (_progressHandler != null) {
        SudokuApplication application = (SudokuApplication) getApplication();
        application.removeProgressListener(_progressHandler);
      }
    }
    catch (Exception e) {
      handleException(e);
    }
    super.onPause();
  }

  /**
   * Mirrors onStart. The model is looked up again here, so the listeners are removed from whatever
   * model the grid view holds at this moment.
   */
  @Override
  public void onStop() {
    getFrameView().setOnClickListener(null);
    SudokuModel model = getGridView().getModel();
    model.removeListener(getGridView());
    model.removeListener(getGridOverlayView());
    model.removeListener(getCellView());
    model.removeListener(getCellOverlayView());
    super.onStop();
  }

  /**
   * Undoes the menu listener registration made in onCreate, so the application stops calling a
   * destroyed activity.
   */
  @Override
  public void onDestroy() {
    try {
      SudokuApplication application = (SudokuApplication) getApplication();
      application.removeMenuListener(this);
    }
    catch (Exception e) {
      handleException(e);
    }
    super.onDestroy();
  }

  /**
   * Returning true keeps the options panel enabled, so the platform goes on to call
   * onPrepareOptionsMenu when the menu is requested.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    super.onCreateOptionsMenu(menu);
    return true;
  }

  /**
   * Instead of showing the platform menu, this opens the menu activity. It returns false, so the
   * platform's own menu never appears.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    super.onPrepareOptionsMenu(menu);
    try {
      showMainMenu();
    }
    catch (Exception e) {
      handleException(e);
    }
    return false;
  }

  /**
   * Marks the pause as menu-caused before leaving, then starts the menu activity. The selected
   * cell index, or -1 when none is selected, is passed as the intent action string, for example
   * "40".
   */
  public void showMainMenu() {
    _pausedByMenu = true;
    Intent intent = new Intent(this, SudokuMenuActivity.class);
    intent.setAction(String.valueOf(getGridOverlayView().getSelectedIndex()));
    startActivity(intent);
  }

  /**
   * The view getters call findViewById on every call. They therefore return null until
   * setContentView has run in onCreate.
   */
  public GridView getGridView() {
    return (GridView) findViewById(R.id.gridView);
  }

  public CellView getCellView() {
    return (CellView) findViewById(R.id.cellView);
  }

  public GridOverlayView getGridOverlayView() {
    return (GridOverlayView) findViewById(R.id.gridOverlay);
  }

  public CellOverlayView getCellOverlayView() {
    return (CellOverlayView) findViewById(R.id.cellOverlay);
  }

  public LinearLayout getFrameView() {
    return (LinearLayout) findViewById(R.id.rootView);
  }

  /**
   * Layout sizes and border widths, which do not change after onCreate.
   */
  public int getGridPaddingLeft() {
    return _gridPaddingLeft;
  }

  public int getGridPaddingTop() {
    return _gridPaddingTop;
  }

  public int getLinePadding() {
    return _linePadding;
  }

  public int getGridBorderWidth() {
    return _gridBorderWidth;
  }

  public int getBoxBorderWidth() {
    return _boxBorderWidth;
  }

  public int getCellBorderWidth() {
    return _cellBorderWidth;
  }

  public int getCellSize() {
    return _cellSize;
  }

  public int getTextSize() {
    return _textSize;
  }

  public int getSelectionTextSize() {
    return _selectionTextSize;
  }

  /**
   * Each colour getter reads the scheme that is current at call time. After a scheme change they
   * return the new colours; nothing is cached in this class.
   */
  public int getSelectionColor() {
	return ColorScheme.getCurrentColorScheme().getColor(this, ColorScheme.ColorCategory.GRID_SELECTION);
  }

  public int getHighlightColor() {
	return ColorScheme.getCurrentColorScheme().getColor(this, ColorScheme.ColorCategory.GRID_HIGHLIGHT);
  }

  public int getBackgroundColor() {
	return ColorScheme.getCurrentColorScheme().getColor(this, ColorScheme.ColorCategory.GRID_BACKGROUND);
  }

  public int getForegroundColor() {
	return ColorScheme.getCurrentColorScheme().getColor(this, ColorScheme.ColorCategory.GRID_FOREGROUND);
  }

  public int getBorderColor() {
	return ColorScheme.getCurrentColorScheme().getColor(this, ColorScheme.ColorCategory.GRID_BORDER);	
  }

  /**
   * Runs on the UI thread inside restore and returns whatever the application restores, which may
   * be null.
   */
  private SudokuModel preRestore() {
    SudokuApplication application = (SudokuApplication) getApplication();
    return application.restore();
  }

  /**
   * Runs on the restore worker thread while holding _restoreLock. A null model, or one with
   * difficulty 0, means there is nothing to resume. In that case the initial difficulty dialog id
   * goes to a ShowDialogHandler, unless the application reports that something is already in
   * progress. Otherwise the restored model is installed in the application.
   */
  private void postRestore(SudokuModel model) {
    SudokuApplication application = (SudokuApplication) getApplication();
    if ((model == null) || (model.getDifficulty() == 0)) {
      if (!application.isInProgress()) {
        new ShowDialogHandler(this).sendEmptyMessage(DialogID.SELECT_INIT_DIFFICULTY.ordinal());
      }
    }
    else {
      application.setSudokuModel(model);
    }
  }

  /**
   * Loads saved state in two steps. preRestore runs synchronously, then postRestore runs on a
   * single-use executor thread, so waiting for the changelog's lock never blocks the UI thread. On
   * the first launch after an upgrade, the changelog is requested before the worker is started.
   */
  public void restore() {
    try {
      SudokuApplication application = (SudokuApplication) getApplication();
      if (application.isFirstLaunchSinceUpgrade()) {
        showDialog(DialogID.CHANGELOG.ordinal());
      }
      
      // Captured before restoring, so the worker can tell whether the current scheme changed
      // meanwhile and post a RefreshHandler message to repaint with the new one.
      final ColorScheme colorScheme = ColorScheme.getCurrentColorScheme();
      final SudokuModel model = preRestore();
      ExecutorService executor = Executors.newSingleThreadExecutor();
      executor.submit(new Runnable() {
        @Override
        public void run() {
          try {
            // lock() comes before the inner try, so the unlock in finally runs only once the lock
            // is actually held.
            _restoreLock.lock();
            try {
              postRestore(model);
            }
            finally {
              _restoreLock.unlock();
            }
            if (colorScheme != ColorScheme.getCurrentColorScheme()) {
              new RefreshHandler(SudokuActivity.this).sendEmptyMessage(0);
            }
          }
          catch (Exception e) {
            handleException(e);
          }
        }
      });
      // The submitted task still runs; then the executor's thread ends rather than idling on.
      executor.shutdown();
    }
    catch (Exception e) {
      handleException(e);
    }
  }

  /**
   * Builds a dialog the first time its id is shown. The platform keeps that dialog for later
   * showings until removeDialog is called. An id that matches no DialogID ordinal throws; that or
   * any other failure goes to handleException and returns null, so no dialog appears.
   */
  @Override
  public Dialog onCreateDialog(int id) {
    Dialog dialog = null;
    try {
      if (id == DialogID.NO_ERROR_MESSAGE.ordinal()) {
        MessageDialog messageDialog = new MessageDialog(this);
        messageDialog.setMessage(getResources().getString(R.string.no_mistake));
        dialog = messageDialog;
      }
      else if (id == DialogID.NO_EASY_NEXT_MESSAGE.ordinal()) {
        MessageDialog messageDialog = new MessageDialog(this);
        messageDialog.setMessage(getResources().getString(R.string.no_easy_next));
        dialog = messageDialog;
      }
      else if (id == DialogID.PROGRESS_GENERATING.ordinal()) {
        ProgressMessageDialog progressDialog = new ProgressMessageDialog(this);
        progressDialog.setMessage(getResources().getString(R.string.progress));
        dialog = progressDialog;
      }
      else if (id == DialogID.CHANGELOG.ordinal()) {
        // While the changelog is started it holds _restoreLock. A restore worker waiting in
        // postRestore therefore cannot raise the difficulty dialog on top of it.
        MenuDialog menuDialog = new MenuDialog(this, false) {
          @Override
          public void onStart() {
            _restoreLock.lock();
            super.onStart();
          }
          @Override
          public void onStop() {
            super.onStop();
            _restoreLock.unlock();
          }
        };
        View contentView = getLayoutInflater().inflate(R.layout.changelog, null);
        menuDialog.setContentView(contentView);
        menuDialog.setTitle(R.string.changelog_title);
        contentView.findViewById(R.id.neutral).setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            // removeDialog dismisses the changelog, whose onStop releases the lock, and makes the
            // platform forget it, so it would be built anew if shown again.
            removeDialog(DialogID.CHANGELOG.ordinal());
          }
        });
        menuDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
        dialog = menuDialog;
      }
      else if (id == DialogID.SELECT_INIT_DIFFICULTY.ordinal()) {
        // The initial difficulty picker: six radio buttons in one ButtonGroup, each labelled with
        // a large title over a small description, plus a spinner of colour schemes.
        MenuDialog menuDialog = new MenuDialog(this, false);
        View dialogView = getLayoutInflater().inflate(R.layout.init_menu, null);
        menuDialog.setContentView(dialogView);
        menuDialog.setTitle(R.string.difficulty);
        final Spinner spinner = (Spinner) dialogView.findViewById(R.id.color_schemes);
        spinner.setAdapter(createColorSchemeAdapter());
        // Spinner position and scheme ordinal are used interchangeably. This relies on
        // getAllColorSchemes listing the schemes in ordinal order.
        spinner.setSelection(ColorScheme.getCurrentColorScheme().ordinal());
        // scaledDensity includes the user's font scale, so the label sizes from buildSpannable
        // grow with it.
        float density = getResources().getDisplayMetrics().scaledDensity;
        final ButtonGroup group = new ButtonGroup();
        RadioButton radioButton = (RadioButton) dialogView.findViewById(R.id.difficulty1);
        radioButton.setText(buildSpannable(R.string.difficulty1, R.string.difficulty1_description, density));
        group.add(radioButton);
        radioButton = (RadioButton) dialogView.findViewById(R.id.difficulty2);
        radioButton.setText(buildSpannable(R.string.difficulty2, R.string.difficulty2_description, density));
        group.add(radioButton);
        radioButton = (RadioButton) dialogView.findViewById(R.id.difficulty3);
        radioButton.setText(buildSpannable(R.string.difficulty3, R.string.difficulty3_description, density));
        group.add(radioButton);
        radioButton = (RadioButton) dialogView.findViewById(R.id.difficulty4);
        radioButton.setText(buildSpannable(R.string.difficulty4, R.string.difficulty4_description, density));
        group.add(radioButton);
        radioButton = (RadioButton) dialogView.findViewById(R.id.difficulty5);
        radioButton.setText(buildSpannable(R.string.difficulty5, R.string.difficulty5_description, density));
        group.add(radioButton);
        radioButton = (RadioButton) dialogView.findViewById(R.id.difficulty6);
        radioButton.setText(buildSpannable(R.string.difficulty6, R.string.difficulty6_description, density));
        group.add(radioButton);
        final Button okButton = (Button) dialogView.findViewById(R.id.positive);
        // Nothing happens until a difficulty is checked; onPrepareDialog checks the first one
        // before each showing.
        okButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            CompoundButton selectedButton = group.getSelectedButton();
            if (selectedButton != null) {
              ColorScheme scheme = null;
              // Spinner items are the maps built in createColorSchemeAdapter, and the scheme
              // object is stored under the ColorScheme key.
              Object object = spinner.getSelectedItem();
              if (object instanceof Map) {
                @SuppressWarnings("unchecked")
                Map<String, Object> map = (Map<String, Object>) object;
                scheme = (ColorScheme) map.get("ColorScheme");
              }
              // The dialog is removed rather than dismissed, so the next first-run prompt builds a
              // fresh one, and it is gone before the colour refresh and the new puzzle begin.
              removeDialog(DialogID.SELECT_INIT_DIFFICULTY.ordinal());
              if (scheme != null)
                setColorScheme(scheme);
              // The checked button's tag is passed on as a menu tag; menuClicked maps DIFFICULTY1
              // to DIFFICULTY6 onto a puzzle generation at that level.
              menuClicked(selectedButton.getTag().toString());
            }
          }
        });
        dialog = menuDialog;
      }
      else if (id == DialogID.SELECT_DIFFICULTY_OPTION.ordinal()) {
        // Same picker as the initial one, but with a cancel button and only dismissed, so the
        // platform keeps it. onPrepareDialog checks the button for the current model's level
        // before each showing.
        MenuDialog menuDialog = new MenuDialog(this, true);
        View dialogView = getLayoutInflater().inflate(R.layout.new_menu, null);
        menuDialog.setContentView(dialogView);
        menuDialog.setTitle(R.string.difficulty);
        final Spinner spinner = (Spinner) dialogView.findViewById(R.id.color_schemes);
        spinner.setAdapter(createColorSchemeAdapter());
        spinner.setSelection(ColorScheme.getCurrentColorScheme().ordinal());
        float density = getResources().getDisplayMetrics().scaledDensity;
        final ButtonGroup group = new ButtonGroup();
        RadioButton radioButton = (RadioButton) dialogView.findViewById(R.id.difficulty1);
        radioButton.setText(buildSpannable(R.string.difficulty1, R.string.difficulty1_description, density));
        group.add(radioButton);
        radioButton = (RadioButton) dialogView.findViewById(R.id.difficulty2);
        radioButton.setText(buildSpannable(R.string.difficulty2, R.string.difficulty2_description, density));
        group.add(radioButton);
        radioButton = (RadioButton) dialogView.findViewById(R.id.difficulty3);
        radioButton.setText(buildSpannable(R.string.difficulty3, R.string.difficulty3_description, density));
        group.add(radioButton);
        radioButton = (RadioButton) dialogView.findViewById(R.id.difficulty4);
        radioButton.setText(buildSpannable(R.string.difficulty4, R.string.difficulty4_description, density));
        group.add(radioButton);
        radioButton = (RadioButton) dialogView.findViewById(R.id.difficulty5);
        radioButton.setText(buildSpannable(R.string.difficulty5, R.string.difficulty5_description, density));
        group.add(radioButton);
        radioButton = (RadioButton) dialogView.findViewById(R.id.difficulty6);
        radioButton.setText(buildSpannable(R.string.difficulty6, R.string.difficulty6_description, density));
        group.add(radioButton);
        final Button okButton = (Button) dialogView.findViewById(R.id.positive);
        okButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            CompoundButton selectedButton = group.getSelectedButton();
            if (selectedButton != null) {
              ColorScheme scheme = null;
              Object object = spinner.getSelectedItem();
              if (object instanceof Map) {
                @SuppressWarnings("unchecked")
                Map<String, Object> map = (Map<String, Object>) object;
                scheme = (ColorScheme) map.get("ColorScheme");
              }
              dismissDialog(DialogID.SELECT_DIFFICULTY_OPTION.ordinal());
              if (scheme != null)
                setColorScheme(scheme);
              menuClicked(selectedButton.getTag().toString());
            }
          }
        });
        Button cancelButton = (Button) dialogView.findViewById(R.id.negative);
        cancelButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            dismissDialog(DialogID.SELECT_DIFFICULTY_OPTION.ordinal());
          }
        });
        dialog = menuDialog;
      }
      else if (id == DialogID.SELECT_RESET_OPTION.ordinal()) {
        // Four reset choices whose tags go to menuClicked; onPrepareDialog enables and preselects
        // them from the current selection and the model.
        MenuDialog menuDialog = new MenuDialog(this, true);
        View dialogView = getLayoutInflater().inflate(R.layout.reset_menu, null);
        menuDialog.setContentView(dialogView);
        menuDialog.setTitle(R.string.reset);
        final ButtonGroup group = new ButtonGroup();
        group.add((RadioButton) dialogView.findViewById(R.id.reset_selected));
        group.add((RadioButton) dialogView.findViewById(R.id.reset_all));
        group.add((RadioButton) dialogView.findViewById(R.id.reset_to_error));
        group.add((RadioButton) dialogView.findViewById(R.id.reset_to_highlight));
        final Button okButton = (Button) dialogView.findViewById(R.id.positive);
        okButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            CompoundButton selectedButton = group.getSelectedButton();
            if (selectedButton != null) {
              dismissDialog(DialogID.SELECT_RESET_OPTION.ordinal());
              menuClicked(selectedButton.getTag().toString());
            }
          }
        });
        Button cancelButton = (Button) dialogView.findViewById(R.id.negative);
        cancelButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            dismissDialog(DialogID.SELECT_RESET_OPTION.ordinal());
          }
        });
        dialog = menuDialog;
      }
      else if (id == DialogID.SELECT_HELP_OPTION.ordinal()) {
        MenuDialog menuDialog = new MenuDialog(this, true);
        View dialogView = getLayoutInflater().inflate(R.layout.help_menu, null);
        menuDialog.setContentView(dialogView);
        menuDialog.setTitle(R.string.help);
        final ButtonGroup group = new ButtonGroup();
        RadioButton radioButton = (RadioButton) dialogView.findViewById(R.id.help_about);
        // About is checked only when the dialog is built. Because this dialog is only dismissed, a
        // later showing keeps whichever choice was made last.
        radioButton.setChecked(true);
        group.add(radioButton);
        group.add((RadioButton) dialogView.findViewById(R.id.help_doc));
        group.add((RadioButton) dialogView.findViewById(R.id.help_status));
        final Button okButton = (Button) dialogView.findViewById(R.id.positive);
        okButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            CompoundButton selectedButton = group.getSelectedButton();
            if (selectedButton != null) {
              dismissDialog(DialogID.SELECT_HELP_OPTION.ordinal());
              menuClicked(selectedButton.getTag().toString());
            }
          }
        });
        Button cancelButton = (Button) dialogView.findViewById(R.id.negative);
        cancelButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            dismissDialog(DialogID.SELECT_HELP_OPTION.ordinal());
          }
        });
        dialog = menuDialog;
      }
      else if (id == DialogID.SELECT_SOLUTION_OPTION.ordinal()) {
        // Three solve choices whose tags go to menuClicked; which ones are enabled and which is
        // preselected is decided in onPrepareDialog.
        MenuDialog menuDialog = new MenuDialog(this, true);
        View dialogView = getLayoutInflater().inflate(R.layout.solution_menu, null);
        menuDialog.setContentView(dialogView);
        menuDialog.setTitle(R.string.solve);
        final ButtonGroup group = new ButtonGroup();
        group.add((RadioButton) dialogView.findViewById(R.id.solve_next));
        group.add((RadioButton) dialogView.findViewById(R.id.solve_all));
        group.add((RadioButton) dialogView.findViewById(R.id.solve_selected));
        final Button okButton = (Button) dialogView.findViewById(R.id.positive);
        okButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            CompoundButton selectedButton = group.getSelectedButton();
            if (selectedButton != null) {
              dismissDialog(DialogID.SELECT_SOLUTION_OPTION.ordinal());
              menuClicked(selectedButton.getTag().toString());
            }
          }
        });
        Button cancelButton = (Button) dialogView.findViewById(R.id.negative);
        cancelButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            dismissDialog(DialogID.SELECT_SOLUTION_OPTION.ordinal());
          }
        });
        dialog = menuDialog;
      }
      else if (id == DialogID.HELP_ABOUT.ordinal()) {
        // requestFeature on the dialog window must come before setContentView. A touch outside the
        // about box closes it.
        MenuDialog menuDialog = new MenuDialog(this, true);
        menuDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        menuDialog.setCanceledOnTouchOutside(true);
        View view = getLayoutInflater().inflate(R.layout.about, null);
        menuDialog.setContentView(view);
        TextView textView = (TextView) view.findViewById(R.id.email);
        textView.setText("sudoku@developer.example");
        textView = (TextView) view.findViewById(R.id.url);
        textView.setText("http://developer.example/android");
        textView = (TextView) view.findViewById(R.id.version);
        // The layout's label text gets the installed version name appended. If the package is not
        // found, getPackageInfo throws, and the outer catch then returns no dialog.
        textView.setText(textView.getText() +
                         getPackageManager().getPackageInfo("info.galranix.games.android.sudoku",
                                                            0).versionName);
        dialog = menuDialog;
      }
      else if (id == DialogID.HELP_DOCUMENTATION.ordinal()) {
        // Help consists of five raw HTML pages. The web view's tag holds the index of the page on
        // display, starting at 0, and the previous and next buttons keep it within 0 to 4.
        final int[] ids = { R.raw.help1, R.raw.help2, R.raw.help3, R.raw.help4, R.raw.help5 };
        String html = getHelpXMLAsString(ids[0]);
        View view = getLayoutInflater().inflate(R.layout.help, null);
        final WebView helpView = (WebView) view.findViewById(R.id.helpView);
        helpView.getSettings().setBuiltInZoomControls(true);
        helpView.loadDataWithBaseURL("fake://url", html, "text/html", "utf-8", null);
        // The web view's own background is made transparent.
        helpView.setBackgroundColor(Color.TRANSPARENT);
        helpView.setTag(Integer.valueOf(0));
        // Unlike the other branches, this one assigns a HelpDialog straight to dialog and attaches
        // the inflated help layout.
        dialog = new HelpDialog(this);
        dialog.setContentView(view);
        final View closeButton = view.findViewById(R.id.closeHelpBtn);
        closeButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            dismissDialog(DialogID.HELP_DOCUMENTATION.ordinal());
          }
        });
        final View prevButton = view.findViewById(R.id.prevHelpBtn);
        prevButton.setEnabled(false);
        final View nextButton = view.findViewById(R.id.nextHelpBtn);
        prevButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            // Trace: on page 1, previous sets the tag to 0, disables itself and re-enables next.
            // It is disabled on page 0, so the index never drops below 0.
            int which = ((Integer) helpView.getTag()).intValue();
            --which;
            helpView.setTag(Integer.valueOf(which));
            if (which == 0) {
              prevButton.setEnabled(false);
            }
            nextButton.setEnabled(true);
            String html = getHelpXMLAsString(ids[which]);
            helpView.loadDataWithBaseURL("fake//url", html, "text/html", "utf-8", null);
          }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            // Trace: on page 3, next moves to 4, which is ids.length - 1, and disables itself, so
            // ids is never indexed past 4.
            int which = ((Integer) helpView.getTag()).intValue();
            ++which;
            helpView.setTag(Integer.valueOf(which));
            if (which == ids.length - 1) {
              nextButton.setEnabled(false);
            }
            prevButton.setEnabled(true);
            String html = getHelpXMLAsString(ids[which]);
            helpView.loadDataWithBaseURL("fake//url", html, "text/html", "utf-8", null);
          }
        });
      }
      else if (id == DialogID.HELP_STATUS.ordinal()) {
        // Status box. Its labels are filled in by onPrepareDialog, and its send view mails the
        // model details.
        MenuDialog menuDialog = new MenuDialog(this, true);
        View dialogView = getLayoutInflater().inflate(R.layout.status, null);
        menuDialog.setContentView(dialogView);
        menuDialog.setTitle(R.string.status);
        View textView = dialogView.findViewById(R.id.send);
        textView.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            // A report is sent only if the grid view currently has a model.
            SudokuModel model = getGridView().getModel();
            if (model != null)
              sendModelInfo(model);
          }
        });
        final Button neutralButton = (Button) dialogView.findViewById(R.id.neutral);
        neutralButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            dismissDialog(DialogID.HELP_STATUS.ordinal());
          }
        });
        dialog = menuDialog;
      }
      else {
        // Reached for any id that is not a DialogID ordinal; the catch below turns it into a null
        // dialog.
        throw new IllegalArgumentException();
      }
    }
    catch (Exception e) {
      handleException(e);
      dialog = null;
    }
    return dialog;
  }

  /**
   * Runs before every showing, including the first, and resets each kept dialog's choices to the
   * current state. A failure goes to handleException and the dialog shows as it last was.
   */
  @Override
  public void onPrepareDialog(int id, Dialog dialog) {
    try {
      // The initial picker always starts on the first difficulty.
      if (id == DialogID.SELECT_INIT_DIFFICULTY.ordinal()) {
        ((RadioButton) dialog.findViewById(R.id.difficulty1)).setChecked(true);
      }
      else if (id == DialogID.SELECT_DIFFICULTY_OPTION.ordinal()) {
        SudokuModel model = getGridView().getModel();
        DifficultyLevel level = model.getDifficultyLevel();
        // Checks the radio button for the current level. A level outside these six cases leaves
        // the previous check in place.
        switch (level) {
        case CASUAL:
          ((RadioButton) dialog.findViewById(R.id.difficulty1)).setChecked(true);
          break;
        case NORMAL:
          ((RadioButton) dialog.findViewById(R.id.difficulty2)).setChecked(true);
          break;
        case INTERMEDIATE:
          ((RadioButton) dialog.findViewById(R.id.difficulty3)).setChecked(true);
          break;
        case ADVANCED:
          ((RadioButton) dialog.findViewById(R.id.difficulty4)).setChecked(true);
          break;
        case EXPERT:
          ((RadioButton) dialog.findViewById(R.id.difficulty5)).setChecked(true);
          break;
        case CHALLENGE:
          ((RadioButton) dialog.findViewById(R.id.difficulty6)).setChecked(true);
          break;
        }
        Spinner spinner = (Spinner) dialog.findViewById(R.id.color_schemes);
        spinner.setSelection(ColorScheme.getCurrentColorScheme().ordinal());
      }
      else if (id == DialogID.SELECT_RESET_OPTION.ordinal()) {
        // Resetting the selected cell is offered only when a cell is selected, holds a set digit,
        // and that digit is not ORIGINAL. Example: if cell 40 holds a given digit, the option is
        // disabled and reset_all is preselected instead.
        boolean enableSelected = true;
        int index = getGridOverlayView().getSelectedIndex();
        SudokuModel model = getGridView().getModel();
        if ((index == -1) || !model.isCellDigitSet(index)) {
          enableSelected = false;
        }
        else {
          Digit digit = model.getCellSetDigit(index);
          CellDigitState state = model.getCellDigitState(index, digit);
          if (state == CellDigitState.ORIGINAL) {
            enableSelected = false;
          }
        }
        dialog.findViewById(R.id.reset_selected).setEnabled(enableSelected);
        if (enableSelected) {
          ((RadioButton) dialog.findViewById(R.id.reset_selected)).setChecked(true);
        }
        else {
          ((RadioButton) dialog.findViewById(R.id.reset_all)).setChecked(true);
        }
        // Reset-to-highlight is enabled only when the model has highlights; reset-to-error is
        // always left enabled.
        boolean enableToLastHighlight = model.hasHighlights();
        dialog.findViewById(R.id.reset_to_highlight).setEnabled(enableToLastHighlight);
      }
      else if (id == DialogID.SELECT_SOLUTION_OPTION.ordinal()) {
        // Solving the selected cell is offered for an empty selected cell, or for one whose digit
        // is neither ORIGINAL nor SOLVED; with no selection (-1) it is off.
        SudokuModel model = getGridView().getModel();
        int index = getGridOverlayView().getSelectedIndex();
        boolean enableSelected = (index != -1);
        if (enableSelected) {
          Digit digit = model.getCellSetDigit(index); // null meaning empty cell
          if (digit != null) {
            CellDigitState digitState = model.getCellDigitState(index, digit);
            if ((digitState == CellDigitState.ORIGINAL) || (digitState == CellDigitState.SOLVED)) {
              enableSelected = false;
            }
          }
        }
        dialog.findViewById(R.id.solve_selected).setEnabled(enableSelected);
        // Solve-next needs at least one empty cell. Preselection prefers the selected cell, then
        // next, then all, so a full grid with no selection lands on solve_all.
        int count = model.getNumberOfEmptyCells();
        boolean enableNext = (count > 0);
        dialog.findViewById(R.id.solve_next).setEnabled(enableNext);
        if (enableSelected) {
          ((RadioButton) dialog.findViewById(R.id.solve_selected)).setChecked(true);
        }
        else if (enableNext) {
          ((RadioButton) dialog.findViewById(R.id.solve_next)).setChecked(true);
        }
        else {
          ((RadioButton) dialog.findViewById(R.id.solve_all)).setChecked(true);
        }
      }
      else if (id == DialogID.HELP_DOCUMENTATION.ordinal()) {
        // Always reopens on the first page, resetting the tag and the button states that the page
        // handlers changed during the last showing.
        WebView helpView = (WebView) dialog.findViewById(R.id.helpView);
        String html = getHelpXMLAsString(R.raw.help1);
        helpView.loadDataWithBaseURL("fake://url", html, "text/html", "utf-8", null);
        helpView.setTag(Integer.valueOf(0));
        dialog.findViewById(R.id.prevHelpBtn).setEnabled(false);
        dialog.findViewById(R.id.nextHelpBtn).setEnabled(true);
      }
      else if (id == DialogID.HELP_STATUS.ordinal()) {
        // Fills the level name, the numeric difficulty and the error count from the current model
        // before each showing.
        TextView textView = (TextView) dialog.findViewById(R.id.status_difficulty);
        SudokuModel model = getGridView().getModel();
        DifficultyLevel level = model.getDifficultyLevel();
        switch (level) {
        case CASUAL:
          textView.setText(R.string.difficulty1);
          break;
        case NORMAL:
          textView.setText(R.string.difficulty2);
           break;
        case INTERMEDIATE:
          textView.setText(R.string.difficulty3);
          break;
        case ADVANCED:
          textView.setText(R.string.difficulty4);
          break;
        case EXPERT:
          textView.setText(R.string.difficulty5);
          break;
        case CHALLENGE:
          textView.setText(R.string.difficulty6);
          break;
        }
        textView = (TextView) dialog.findViewById(R.id.status_difficulty_index);
        textView.setText(String.valueOf(model.getDifficulty()));
        textView = (TextView) dialog.findViewById(R.id.status_errors);
        textView.setText(String.valueOf(model.getNumberOfErrors()));
      }
    }
    catch (Exception e) {
      handleException(e);
    }
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // consumed records whether this method handled the key. Search is swallowed. Below API level 5
    // the first back press, with repeat count 0, is routed to onBackPressed here; on newer levels
    // the platform makes that call itself.
    boolean consumed = false;
    if (keyCode == KeyEvent.KEYCODE_SEARCH) {
      onSearchRequested();
      consumed = true;
    }
    else if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR) && (keyCode == KeyEvent.KEYCODE_BACK) &&
             (event.getRepeatCount() == 0)) {
      // API level < 5 only
      onBackPressed();
      consumed = true;
    }
    else {
      // The grid has 81 cells, 9 per row; selection wraps around.
      int index = getGridOverlayView().getSelectedIndex();
      // Left with no selection starts at 0, steps to -1 and wraps to 80, the last cell; from 0 it
      // also wraps to 80.
      if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
        if (index == -1) {
          index = 0;
        }
        --index;
        if (index < 0) {
          index += 81;
        }
        getGridOverlayView().setSelectedIndex(index);
        consumed = true;
      }
      else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
        // Right with no selection starts at 80 and wraps to 0; from 80 it also wraps to 0.
        if (index == -1) {
          index = 80;
        }
        ++index;
        if (index > 80) {
          index -= 81;
        }
        getGridOverlayView().setSelectedIndex(index);
        consumed = true;
      }
      else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
        // Up with no selection uses 85, so 85 - 9 = 76, the middle cell of the bottom row. From 3
        // it wraps to 3 - 9 + 81 = 75, the same column in the bottom row.
        if (index == -1) {
          index = 85;
        }
        index -= 9;
        if (index < 0) {
          index += 81;
        }
        getGridOverlayView().setSelectedIndex(index);
        consumed = true;
      }
      else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
        // Down with no selection uses -5, so -5 + 9 = 4, the middle cell of the top row. From 78
        // it wraps to 78 + 9 - 81 = 6, the same column in the top row.
        if (index == -1) {
          index = -5;
        }
        index += 9;
        if (index > 80) {
          index -= 81;
        }
        getGridOverlayView().setSelectedIndex(index);
        consumed = true;
      }
      else if (index != -1) {
        Rect digitRect = null;
        if (keyCode == KeyEvent.KEYCODE_1) {
          digitRect = getCellView().digitToRect(Digit.ONE);
        }
        else if (keyCode == KeyEvent.KEYCODE_2) {
          digitRect = getCellView().digitToRect(Digit.TWO);
        }
        else if (keyCode == KeyEvent.KEYCODE_3) {
          digitRect = getCellView().digitToRect(Digit.THREE);
        }
        else if (keyCode == KeyEvent.KEYCODE_4) {
          digitRect = getCellView().digitToRect(Digit.FOUR);
        }
        else if (keyCode == KeyEvent.KEYCODE_5) {
          digitRect = getCellView().digitToRect(Digit.FIVE);
        }
        else if (keyCode == KeyEvent.KEYCODE_6) {
          digitRect = getCellView().digitToRect(Digit.SIX);
        }
        else if (keyCode == KeyEvent.KEYCODE_7) {
          digitRect = getCellView().digitToRect(Digit.SEVEN);
        }
        else if (keyCode == KeyEvent.KEYCODE_8) {
          digitRect = getCellView().digitToRect(Digit.EIGHT);
        }
        else if (keyCode == KeyEvent.KEYCODE_9) {
          digitRect = getCellView().digitToRect(Digit.NINE);
        }
        if (digitRect != null) {
          // The key press is replayed on the cell overlay as a move to the digit's centre. onKeyUp
          // sends the matching up event at the same point, so a keyboard digit takes the same path
          // as a finger on that digit.
          long time = new Date().getTime();
          MotionEvent motionEvent = MotionEvent.obtain(10, time, MotionEvent.ACTION_MOVE,
                                                       digitRect.exactCenterX(),
                                                       digitRect.exactCenterY(), 0);
          getCellOverlayView().onTouchEvent(motionEvent);
          consumed = true;
        }
      }
    }
    if (!consumed) {
      consumed = super.onKeyDown(keyCode, event);
    }
    return consumed;
  }

  /**
   * Completes the event pair started in onKeyDown. A digit released while no cell is selected, or
   * any other key, falls through to the default handling.
   */
  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event) {
    if (getGridOverlayView().getSelectedIndex() != -1) {
      Rect digitRect = null;
      if (keyCode == KeyEvent.KEYCODE_1) {
        digitRect = getCellView().digitToRect(Digit.ONE);
      }
      else if (keyCode == KeyEvent.KEYCODE_2) {
        digitRect = getCellView().digitToRect(Digit.TWO);
      }
      else if (keyCode == KeyEvent.KEYCODE_3) {
        digitRect = getCellView().digitToRect(Digit.THREE);
      }
      else if (keyCode == KeyEvent.KEYCODE_4) {
        digitRect = getCellView().digitToRect(Digit.FOUR);
      }
      else if (keyCode == KeyEvent.KEYCODE_5) {
        digitRect = getCellView().digitToRect(Digit.FIVE);
      }
      else if (keyCode == KeyEvent.KEYCODE_6) {
        digitRect = getCellView().digitToRect(Digit.SIX);
      }
      else if (keyCode == KeyEvent.KEYCODE_7) {
        digitRect = getCellView().digitToRect(Digit.SEVEN);
      }
      else if (keyCode == KeyEvent.KEYCODE_8) {
        digitRect = getCellView().digitToRect(Digit.EIGHT);
      }
      else if (keyCode == KeyEvent.KEYCODE_9) {
        digitRect = getCellView().digitToRect(Digit.NINE);
      }
      if (digitRect != null) {
        long time = new Date().getTime();
        MotionEvent motionEvent = MotionEvent.obtain(10, time, MotionEvent.ACTION_UP,
                                                     digitRect.exactCenterX(),
                                                     digitRect.exactCenterY(), 0);
        getCellOverlayView().onTouchEvent(motionEvent);
        return true;
      }
    }
    return super.onKeyUp(keyCode, event);
  }

  /**
   * Back closes this activity; onPause still saves the game on the way out unless the pause was
   * caused by the menu.
   */
  @Override
  public void onBackPressed() {
    finish();
  }

  /**
   * Generates a puzzle of the given level on a new thread, so the UI stays responsive; a null
   * result leaves the current model in place.
   */
  private void generateNewSudokuModel(final DifficultyLevel difficultyLevel) {
    Thread thread = new Thread() {
      @Override
      public void run() {
        SudokuApplication application = (SudokuApplication) getApplication();
        try {
          SudokuModel model = application.getNewSudokuModel(difficultyLevel);
          if (model != null) {
            application.setSudokuModel(model);
            if (_selectHandler == null) {
              _selectHandler = new SelectHandler(getGridOverlayView());
            }
            // After the new model is installed, -1, the value this class uses for no selected
            // cell, is sent to the SelectHandler that wraps the grid overlay.
            _selectHandler.sendEmptyMessage(-1);
          }
        }
        catch (Exception e) {
          handleException(e);
        }
      }
    };
    thread.start();
  }

  /**
   * Dispatches a tag from the menu activity or an option dialog to the model, the generator or a
   * dialog. Unknown tags are ignored, and any exception goes to handleException.
   */
  @Override
  public void menuClicked(String tag) {
    try {
      if ("UNDO".equals(tag)) {
        SudokuModel model = getGridView().getModel();
        model.undo();
      }
      else if ("REDO".equals(tag)) {
        SudokuModel model = getGridView().getModel();
        model.redo();
      }
      else if ("RESET".equals(tag) || "RESET_SELECTED".equals(tag)) {
        // With no selection the index is -1, the same argument RESET_ALL passes.
        int index = getGridOverlayView().getSelectedIndex();
        SudokuModel model = getGridView().getModel();
        model.reset(index);
      }
      else if ("RESET_ALL".equals(tag)) {
        SudokuModel model = getGridView().getModel();
        model.reset(-1);
      }
      else if ("RESET_TO_HIGHLIGHT".equals(tag)) {
        SudokuModel model = getGridView().getModel();
        // The model returns the index to move to, and it is selected as given.
        int index = model.resetToLastHighlight();
        getGridOverlayView().setSelectedIndex(index);
      }
      else if ("RESET_TO_ERROR".equals(tag)) {
        SudokuModel model = getGridView().getModel();
        int index = model.resetToFirstMistake();
        // -1 means no mistake was found. The message is shown, and a short-lived thread dismisses
        // it after one second. The dismissal sits in finally, so it also runs when the sleep is
        // interrupted, even though the catch returns.
        if (index == -1) {
          showDialog(DialogID.NO_ERROR_MESSAGE.ordinal());
          new Thread() {
            @Override
            public void run() {
              try {
                Thread.sleep(1000);
              }
              catch (InterruptedException e) {
                return;
              }
              finally {
                dismissDialog(DialogID.NO_ERROR_MESSAGE.ordinal());
              }
            }
          }.start();
        }
        else {
          getGridOverlayView().setSelectedIndex(index);
        }
      }
      else if ("NEW".equals(tag)) {
        // A new puzzle at the same level as the current model.
        SudokuModel model = getGridView().getModel();
        generateNewSudokuModel(model.getDifficultyLevel());
      }
      else if ("DIFFICULTY1".equals(tag)) {
        generateNewSudokuModel(DifficultyLevel.CASUAL);
      }
      else if ("DIFFICULTY2".equals(tag)) {
        generateNewSudokuModel(DifficultyLevel.NORMAL);
      }
      else if ("DIFFICULTY3".equals(tag)) {
        generateNewSudokuModel(DifficultyLevel.INTERMEDIATE);
      }
      else if ("DIFFICULTY4".equals(tag)) {
        generateNewSudokuModel(DifficultyLevel.ADVANCED);
      }
      else if ("DIFFICULTY5".equals(tag)) {
        generateNewSudokuModel(DifficultyLevel.EXPERT);
      }
      else if ("DIFFICULTY6".equals(tag)) {
        generateNewSudokuModel(DifficultyLevel.CHALLENGE);
      }
      else if ("SOLUTION".equals(tag) || "SOLVE_NEXT".equals(tag)) {
        // With empty cells, a solver built from the current grid suggests one cell, which is
        // filled as SOLVED and selected; if it suggests none, a one-second message is shown
        // instead.
        SudokuModel model = getGridView().getModel();
        int count = model.getNumberOfEmptyCells();
        if (count > 0) {
          SudokuSolver solver = new SudokuSolver(model.getSudoku());
          SudokuSolver.SolvedCell solved = solver.suggestNext();
          if (solved != null) {
            model.setCellDigitState(solved.getIndex(), solved.getValue(), CellDigitState.SOLVED);
            getGridOverlayView().setSelectedIndex(solved.getIndex());
          }
          else {
            showDialog(DialogID.NO_EASY_NEXT_MESSAGE.ordinal());
            new Thread() {
              @Override
              public void run() {
                try {
                  Thread.sleep(1000);
                }
                catch (InterruptedException e) {
                  return;
                }
                finally {
                  dismissDialog(DialogID.NO_EASY_NEXT_MESSAGE.ordinal());
                }
              }
            }.start();
          }
        }
        else {
          // On a full grid the request becomes solve on the selected index, or -1 when nothing is
          // selected.
          int index = getGridOverlayView().getSelectedIndex();
          model.solve(index);
        }
      }
      else if ("SOLVE_SELECTED".equals(tag)) {
        int index = getGridOverlayView().getSelectedIndex();
        SudokuModel model = getGridView().getModel();
        model.solve(index);
      }
      else if ("SOLVE_ALL".equals(tag)) {
        SudokuModel model = getGridView().getModel();
        model.solve(-1);
      }
      else if ("HELP".equals(tag) || "HELP_DOC".equals(tag)) {
        // The HELP and HELP_DOC tags both open the documentation pages.
        showDialog(DialogID.HELP_DOCUMENTATION.ordinal());
      }
      else if ("HELP_ABOUT".equals(tag)) {
        showDialog(DialogID.HELP_ABOUT.ordinal());
      }
      else if ("HELP_STATUS".equals(tag)) {
        showDialog(DialogID.HELP_STATUS.ordinal());
      }
    }
    catch (Exception e) {
      handleException(e);
    }
  }

  /**
   * A long press on a main menu entry opens its option dialog. That dialog's OK button comes back
   * through menuClicked with a more specific tag.
   */
  @Override
  public void menuLongClicked(String tag) {
    try {
      if ("NEW".equals(tag)) {
        showDialog(DialogID.SELECT_DIFFICULTY_OPTION.ordinal());
      }
      else if ("RESET".equals(tag)) {
        showDialog(DialogID.SELECT_RESET_OPTION.ordinal());
      }
      else if ("SOLUTION".equals(tag)) {
        showDialog(DialogID.SELECT_SOLUTION_OPTION.ordinal());
      }
      else if ("HELP".equals(tag)) {
        showDialog(DialogID.SELECT_HELP_OPTION.ordinal());
      }
    }
    catch (Exception e) {
      handleException(e);
    }
  }

  /**
   * A click that reaches the root layout clears the selection by setting index -1.
   */
  public class OnRootClickListener implements View.OnClickListener {
    @Override
    public void onClick(View v) {
      consume();
    }
    private void consume() {
      getGridOverlayView().setSelectedIndex(-1);
    }
  }

  /**
   * Joins the title and description with a newline and sizes them separately in pixels. With
   * density 1.5 and a six-character title, characters 0 to 5 get 23 px (15 × 1.5 = 22.5, rounded)
   * and everything from index 7 gets 12 px; the newline at index 6 keeps the default size.
   */
  private Spannable buildSpannable(int difficulty, int description, float density) {
    String s1 = getResources().getString(difficulty);
    String s2 = getResources().getString(description);
    Spannable span = new SpannableString(s1 + "\n" + s2);
    span.setSpan(new AbsoluteSizeSpan(Math.round(15 * density)), 0,     s1.length(),        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    span.setSpan(new AbsoluteSizeSpan(Math.round( 8 * density)), s1.length() + 1, span.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    return span;
  }

  /**
   * Reads a raw resource into a string, 1024 chars at a time, using the platform default charset.
   * A read error returns what was read so far. A failure to open the resource returns null,
   * because the writer is created only after the reader.
   */
  private String getHelpXMLAsString(int resId) {
    InputStreamReader content = null;
    StringWriter helpHtml = null;
    try {
      content = new InputStreamReader(getResources().openRawResource(resId));
      helpHtml = new StringWriter();
      char[] buffer = new char[1024];
      int n;
      while ((n = content.read(buffer)) > 0) {
        helpHtml.write(buffer, 0, n);
      }
    }
    catch (Exception e) {
      // Whatever was read so far is returned
    }
    finally {
      if (content != null) {
        try {
          content.close();
        }
        catch (Exception e) {
          // We don't care
        }
      }
      if (helpHtml != null) {
        try {
          helpHtml.close();
        }
        catch (Exception e) {
          // We don't care
        }
      }
    }
    return helpHtml != null ? helpHtml.toString() : null;
  }

  /**
   * Each row is a two-entry map: Name is shown in the spinner's text1 view, and ColorScheme is
   * read back by the difficulty dialogs' OK handlers.
   */
  private SpinnerAdapter createColorSchemeAdapter() {
    List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
    for (ColorScheme scheme : ColorScheme.getAllColorSchemes()) {
      Map<String, Object> map = new HashMap<String, Object>(2);
      map.put("Name", scheme.toString(this));
      map.put("ColorScheme", scheme);
      data.add(map);
    }
    String[] from = { "Name" };
    int[] to = { android.R.id.text1 };
    return new SimpleAdapter(this, data, R.layout.spinner_item, from, to);
  }

  /**
   * Refreshes the screen only when ColorScheme.setColorScheme returns true.
   */
  private void setColorScheme(ColorScheme scheme) {
    try {
      if (ColorScheme.setColorScheme(scheme))
        refreshContent();
    }
    catch (Exception e) {
      handleException(e);
    }
  }

  /**
   * Reapplies the current scheme. It recolours the ad view and requests a new ad, drops the cached
   * bitmaps of the four grid views, and recolours and invalidates the root view. It is called
   * directly after a scheme change and through RefreshHandler from the restore worker.
   */
  @Override
  public void refreshContent() {
    AdView adView = (AdView) findViewById(R.id.ad);
    if (adView != null) {
      adView.setBackgroundColor(getBackgroundColor());
      adView.setTextColor(getForegroundColor());
      adView.requestFreshAd();
      adView.invalidate();
    }
    getGridView().clearBitmapCache();
    getCellView().clearBitmapCache();
    getGridOverlayView().clearBitmapCache();
    getCellOverlayView().clearBitmapCache();
    View view = findViewById(R.id.rootView);
    view.setBackgroundColor(getBackgroundColor());
    view.invalidate();
  }

  /**
   * Every exception caught in this class goes to the application's handler, along with this
   * activity.
   */
  private void handleException(Exception e) {
    SudokuApplication application = (SudokuApplication) getApplication();
    application.handleException(this, e);
  }

  /**
   * Builds a plain-text report of the app version, the model string, the grid, and the undo and
   * redo lists, then opens a chooser to send it. The version and the model string are optional: if
   * either throws, it is left out and the rest is still sent.
   */
  private void sendModelInfo(SudokuModel model) {
    String version = "";
    try {
      version = "Version: " + getPackageManager().getPackageInfo("info.galranix.games.android.sudoku", 0).versionName + "\n\n";
    }
    catch (PackageManager.NameNotFoundException e) {
      // The version is left out
    }
    String info = "";
    try {
      info = SudokuModelString.getString(model) + "\n\n";
    }
    catch (Exception e) {
      // The model string is left out
    }
    info += SudokuModelString.getGrid(model)  + "\n\n" +
            SudokuModelString.getUndos(model) + "\n\n" +
            SudokuModelString.getRedos(model) + "\n\n";
    Intent i = new Intent(Intent.ACTION_SEND);
    i.putExtra(Intent.EXTRA_EMAIL, new String[]{ "sudoku@developer.example" });
    // A random UUID in the subject gives each report a distinct subject line.
    i.putExtra(Intent.EXTRA_SUBJECT, "Sudoku Grid Information (" + UUID.randomUUID() + ")");
    i.putExtra(Intent.EXTRA_TEXT, version + info);
    i.setType("text/plain");
    startActivity(Intent.createChooser(i, "Send Sudoku Grid Information"));
  }
}
