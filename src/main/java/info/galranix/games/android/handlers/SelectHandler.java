/*
 * Passes each message's what value to the overlay view's setSelectedIndex on the main looper, so
 * the index travels as the message code. Does nothing once the view is collected.
 */
package info.galranix.games.android.handlers;

import android.os.Handler;
import android.os.Message;

import info.galranix.games.android.sudoku.views.GridOverlayView;

import java.lang.ref.WeakReference;

public class SelectHandler extends Handler {

  private final WeakReference<GridOverlayView> _viewRef;

  public SelectHandler(GridOverlayView view) {
    super(view.getContext().getMainLooper());
    _viewRef = new WeakReference<GridOverlayView>(view);
  }

  @Override
  public void handleMessage(Message msg) {
    GridOverlayView view = _viewRef.get();
    if (view != null) {
      view.setSelectedIndex(msg.what);
    }
  }
}
