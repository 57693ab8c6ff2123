/*
 * A handler on the view's main looper that invalidates the view on any message. It holds the view
 * weakly, so a pending message does not keep the view alive.
 */
package info.galranix.games.android.handlers;

import android.os.Handler;
import android.os.Message;
import android.view.View;

import java.lang.ref.WeakReference;

public class InvalidateHandler extends Handler {

  private final WeakReference<View> _viewRef;

  public InvalidateHandler(View view) {
    super(view.getContext().getMainLooper());
    _viewRef = new WeakReference<View>(view);
  }

  @Override
  public void handleMessage(Message msg) {
    View view = _viewRef.get();
    if (view != null) {
      view.invalidate();
    }
  }

}
