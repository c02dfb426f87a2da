package unnamed;

import android.content.Context;
import android.media.MediaPlayer;

import java.util.ArrayList;
import java.util.Random;

import music.dzu.musicplayer.model.TrackObject;

/**
 * Singleton holding the play queue, the current track, the MediaPlayer and the registered
 * PlaybackListener. MusicService keeps all of its state here, so any service instance can serve
 * the next command. Meant to be used on the main thread.
 */
public class PlayerController {
  public static final String TAG = PlayerController.class.getSimpleName();

  private static PlayerController instance;

  private ArrayList<TrackObject> playlist;
  private TrackObject currentTrack;
  /**
   * Position of the current track in the queue when it was last found there. It still points at
   * the old slot after the current track has been taken out of the queue, so next and previous
   * go on from that slot.
   */
  private int currentIndex = -1;
  private MediaPlayer mediaPlayer;
  private PlaybackListener listener;
  private boolean loading;
  /**
   * Grows with every start and end of loading; a fetched address whose number no longer matches
   * belongs to a PLAY that a newer PLAY or a STOP has replaced.
   */
  private long loadingRequest;
  private final Random random = new Random();

  public static synchronized PlayerController getInstance() {
    if (instance == null) {
      instance = new PlayerController();
    }
    return instance;
  }

  private PlayerController() {

  }

  public TrackObject getCurrentTrack() {
    return currentTrack;
  }

  public ArrayList<TrackObject> getPlaylist() {
    return playlist;
  }

  /**
   * Replaces the queue. The current track stays current; its index is looked up in the new queue.
   */
  public void setPlaylist(ArrayList<TrackObject> playlist) {
    this.playlist = playlist;
    currentIndex = indexOfCurrent();
  }

  /**
   * Makes the queue's track with the same id current, without starting playback. False when there
   * is no queue or no track with that id in it.
   */
  public boolean playTrack(TrackObject track) {
    if (track == null || playlist == null || playlist.size() <= 0) {
      return false;
    }
    int index = indexOf(track.getId());
    if (index < 0) {
      return false;
    }
    currentTrack = playlist.get(index);
    currentIndex = index;
    return true;
  }

  /**
   * The track to play after the current one, or null when there is none. Shuffle on gives a random
   * other track (the same one when it is alone). Shuffle off gives the following track; after the
   * last one, repeat all (2) wraps to the first, any other mode gives null. Repeat one is not
   * looked at: replaying a finished track is the service's part.
   */
  public TrackObject getNextTrack(Context context) {
    return getAdjacentTrack(context, 1);
  }

  /**
   * The track to play before the current one, or null when there is none. Shuffle on gives a
   * random other track. Shuffle off gives the preceding track; before the first one, repeat all
   * (2) wraps to the last, any other mode gives null so the current track stays.
   */
  public TrackObject getPreviousTrack(Context context) {
    return getAdjacentTrack(context, -1);
  }

  /**
   * The track step (1 or -1) places from the current one, by the shuffle and repeat settings.
   */
  private TrackObject getAdjacentTrack(Context context, int step) {
    if (playlist == null || playlist.size() <= 0) {
      return null;
    }
    int size = playlist.size();
    int index = indexOfCurrent();
    if (AppPreferences.isShuffle(context)) {
      return playlist.get(randomIndex(index, size));
    }
    int target;
    if (index >= 0) {
      target = index + step;
    } else {
      // When the current track has left the queue, the track that took its slot comes next and
      // the one before that slot comes before it.
      target = step > 0 ? Math.max(currentIndex, 0) : Math.min(currentIndex - 1, size - 1);
    }
    if (target < 0 || target >= size) {
      if (AppPreferences.getRepeatMode(context) != 2) {
        return null;
      }
      target = step > 0 ? 0 : size - 1;
    }
    return playlist.get(target);
  }

  /**
   * A random index below size other than exclude; 0 when the queue holds one track.
   */
  private int randomIndex(int exclude, int size) {
    if (size <= 1) {
      return 0;
    }
    if (exclude < 0 || exclude >= size) {
      return random.nextInt(size);
    }
    int index = random.nextInt(size - 1);
    return index >= exclude ? index + 1 : index;
  }

  /**
   * Looks the current track up by id and remembers where it was found; -1 when it is not queued.
   */
  private int indexOfCurrent() {
    if (currentTrack == null) {
      return -1;
    }
    int index = indexOf(currentTrack.getId());
    if (index >= 0) {
      currentIndex = index;
    }
    return index;
  }

  private int indexOf(long id) {
    if (playlist != null) {
      for (int i = 0; i < playlist.size(); i++) {
        if (playlist.get(i).getId() == id) {
          return i;
        }
      }
    }
    return -1;
  }

  /**
   * True when a MediaPlayer exists and is playing.
   */
  public boolean isPlaying() {
    return mediaPlayer != null && mediaPlayer.isPlaying();
  }

  public MediaPlayer getMediaPlayer() {
    return mediaPlayer;
  }

  /**
   * Releases the player held so far (unless it is the same one) and keeps the given one; null
   * only releases.
   */
  public void setMediaPlayer(MediaPlayer player) {
    MediaPlayer old = mediaPlayer;
    mediaPlayer = player;
    if (old != null && old != player) {
      try {
        old.release();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  public PlaybackListener getListener() {
    return listener;
  }

  public void setListener(PlaybackListener listener) {
    this.listener = listener;
  }

  /**
   * True from the start of a PLAY until its track is prepared, fails or is stopped.
   */
  public boolean isLoading() {
    return loading;
  }

  /**
   * Marks a track as loading and returns the number of this load for isLoadingRequest.
   */
  public long startLoading() {
    loading = true;
    loadingRequest++;
    return loadingRequest;
  }

  /**
   * True while the given load is the latest one and has not ended.
   */
  public boolean isLoadingRequest(long request) {
    return loading && request == loadingRequest;
  }

  /**
   * Ends loading; a load still in flight is dropped when its result arrives.
   */
  public void endLoading() {
    loading = false;
    loadingRequest++;
  }

  /**
   * Releases the player, forgets the queue, the current track and the listener, and drops the
   * instance, so the next getInstance starts empty.
   */
  public void destroy() {
    setMediaPlayer(null);
    playlist = null;
    currentTrack = null;
    currentIndex = -1;
    listener = null;
    loading = false;
    synchronized (PlayerController.class) {
      if (instance == this) {
        instance = null;
      }
    }
  }
}
