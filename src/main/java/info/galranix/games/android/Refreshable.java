/*
 * Implemented by an activity so that RefreshHandler can ask it to refresh its content.
 */
package info.galranix.games.android;

public interface Refreshable {
  
  void refreshContent();
}
