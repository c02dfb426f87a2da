/*
 * Callbacks from playback to the UI: play state changes, previous and next, play, pause, stop,
 * progress, plus hooks for a progress dialog and back press.
 */
package unnamed;

public interface PlaybackListener {
  void onPlaybackStateChanged(boolean isPlaying);
  void onPrevious();
  void onNext();
  void onPlay();
  void onPlaybackPaused();
  void onPlaybackStopped();
  void onProgress(int progress);
  void initProgressDialog();
  void handleBackPress();
}
