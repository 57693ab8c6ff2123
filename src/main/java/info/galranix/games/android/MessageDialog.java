/*
 * A titleless dialog in the message style that shows text from the message layout and closes on
 * the back key or a touch outside.
 */
package info.galranix.games.android;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.TextView;

import info.galranix.games.android.sudoku.R;

public class MessageDialog extends Dialog {

  public MessageDialog(Context context) {
    super(context, R.style.MessageDialog);
    setCanceledOnTouchOutside(true);
    setCancelable(true);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.message);
  }

  @Override
  public boolean onSearchRequested() {
    return false;
  }

  /**
   * Relies on the layout set in the constructor, since it finds the text view by id.
   */
  public void setMessage(String message) {
    ((TextView)findViewById(R.id.message)).setText(message);
  }
}
