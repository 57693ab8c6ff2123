package info.galranix.games.android.sudoku;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The host's part: managed dialogs as Android runs them. Activity.removeDialog dismisses the
 * dialog before it forgets it, and Activity.showDialog prepares a kept dialog again each time it
 * shows it; Robolectric's activity only forgets, and prepares a dialog only when it creates it.
 */
@Implements(Activity.class)
public class ShadowManagedDialogActivity extends ShadowActivity {

  @RealObject
  private Activity _activity;

  @Implementation
  @Override
  protected boolean showDialog(int id, Bundle args) {
    Dialog dialog = getDialogById(id);
    if (dialog == null) {
      return super.showDialog(id, args);
    }
    ReflectionHelpers.callInstanceMethod(Activity.class, _activity, "onPrepareDialog",
        ClassParameter.from(int.class, id), ClassParameter.from(Dialog.class, dialog),
        ClassParameter.from(Bundle.class, args));
    dialog.show();
    return true;
  }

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
