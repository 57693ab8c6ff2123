/*
 * A titleless dialog in the help style that ignores search requests. The back key can close it,
 * but a touch outside it cannot.
 */
package info.galranix.games.android;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;

import info.galranix.games.android.sudoku.R;

public class HelpDialog extends Dialog {

  public HelpDialog(Context context) {
    super(context, R.style.HelpDialog);
    setCanceledOnTouchOutside(false);
    setCancelable(true);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
  }

  @Override
  public boolean onSearchRequested() {
    return false;
  }
}
