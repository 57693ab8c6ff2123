/*
 * Stand-in for the ad SDK's banner view, which is not rebuilt here: it fetches and shows no ads.
 * It draws a plain banner in the colours the game gives it, so the layout keeps its place for it.
 */
package com.admob.android.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {

  public AdView(Context context, AttributeSet attrs) {
    super(context, attrs);
    setGravity(Gravity.CENTER);
    setText("Ad banner");
  }

  /** Asks for a new banner: the stand-in only redraws itself in its current colours. */
  public void requestFreshAd() {
    invalidate();
  }
}
