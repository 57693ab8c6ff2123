/*
 * Calls refreshContent on the main looper for any message, but only if the weakly held activity
 * implements Refreshable. The instanceof test also fails for a collected, null activity.
 */
package info.galranix.games.android.handlers;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import info.galranix.games.android.Refreshable;

import java.lang.ref.WeakReference;

public class RefreshHandler extends Handler {

  private WeakReference<Activity> _activityRef;

  public RefreshHandler(Activity activity) {
    super(activity.getMainLooper());
    _activityRef = new WeakReference<Activity>(activity);
  }

  @Override
  public void handleMessage(Message msg) {
    Activity activity = _activityRef.get();
    if (activity instanceof Refreshable) {
      ((Refreshable)activity).refreshContent();
    }
  }
}
