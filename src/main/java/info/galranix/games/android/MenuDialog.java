/*
 * A dialog that ignores both outside touches and search requests; the caller's closeable flag
 * decides whether the back key cancels it.
 */
package info.galranix.games.android;

import android.app.Dialog;
import android.content.Context;

public class MenuDialog extends Dialog {

  public MenuDialog(Context context, boolean closeable) {
    super(context);
    setCanceledOnTouchOutside(false);
    setCancelable(closeable);
  }
  
  @Override
  public boolean onSearchRequested() {
    return false;
  }
}
