/*
 * Shows the dialog whose id is the message's what value on the activity's main looper. Skips the
 * message if the weakly held activity has been collected.
 */
package info.galranix.games.android.handlers;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

public class ShowDialogHandler extends Handler {

  private WeakReference<Activity> _activityRef;

  public ShowDialogHandler(Activity activity) {
    super(activity.getMainLooper());
    _activityRef = new WeakReference<Activity>(activity);
  }

  @Override
  public void handleMessage(Message msg) {
    Activity activity = _activityRef.get();
    if (activity != null) {
      activity.showDialog(msg.what);
    }
  }
}
