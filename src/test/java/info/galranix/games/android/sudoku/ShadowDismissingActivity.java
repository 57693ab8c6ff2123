package info.galranix.games.android.sudoku;

import android.app.Activity;
import android.app.Dialog;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * The host's part: Android's Activity.removeDialog dismisses a managed dialog before it forgets
 * it, while Robolectric's only forgets it.
 */
@Implements(Activity.class)
public class ShadowDismissingActivity extends ShadowActivity {

  @Implementation
  @Override
  protected void removeDialog(int id) {
    Dialog dialog = getDialogById(id);
    if (dialog != null) {
      dialog.dismiss();
    }
    super.removeDialog(id);
  }
}
