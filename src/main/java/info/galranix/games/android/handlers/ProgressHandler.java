/*
 * Turns ProgressListener calls, which may come from any thread, into messages on the activity's
 * main looper that show or remove one dialog by id. Message 0 shows the dialog and 1 removes it.
 * The activity is held weakly, so a message does nothing once it is gone.
 */
package info.galranix.games.android.handlers;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import info.galranix.games.android.ProgressListener;

import java.lang.ref.WeakReference;

public class ProgressHandler extends Handler implements ProgressListener {

  private final WeakReference<Activity> _activityRef;
  private int _dialogID;

  public ProgressHandler(Activity activity, int dialogID) {
    super(activity.getMainLooper());
    _activityRef = new WeakReference<Activity>(activity);
    _dialogID = dialogID;
  }

  @Override
  public void progressStarted() {
    sendEmptyMessage(0);
  }

  @Override
  public void progressEnded() {
    sendEmptyMessage(1);
  }

  @Override
  public void handleMessage(Message msg) {
    if (msg.what == 0) {
      Activity activity = _activityRef.get();
      if (activity != null) {
        activity.showDialog(_dialogID);
      }
    }
    else if (msg.what == 1) {
      Activity activity = _activityRef.get();
      if (activity != null) {
        activity.removeDialog(_dialogID);
      }
    }
  }
}
