/*
 * Callbacks that mark the start and end of long-running work.
 */
package info.galranix.games.android;

public interface ProgressListener {

  void progressStarted();

  void progressEnded();
}
