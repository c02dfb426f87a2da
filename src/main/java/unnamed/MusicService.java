package unnamed;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import music.dzu.musicplayer.MainActivity;
import music.dzu.musicplayer.R;
import music.dzu.musicplayer.model.TrackObject;

/**
 * Plays PlayerController's current track with MediaPlayer. Commands arrive as intent actions
 * named the package name plus ".action.PLAY", ".action.TOGGLE_PLAYBACK", ".action.NEXT",
 * ".action.PREVIOUS", ".action.STOP" or ".action.SEEK" (int extra "value", position in ms). All
 * state lives in PlayerController, so each command may reach a new instance. Commands, MediaPlayer
 * callbacks and every listener call run on the main thread; only the stream address is fetched on
 * the primary pool.
 */
public class MusicService extends Service {
  public static final String TAG = MusicService.class.getSimpleName();

  private static final String CHANNEL_ID = "playback";
  private static final int NOTIFICATION_ID = 1;
  private static final long PROGRESS_INTERVAL = 1000;

  private final Handler mainHandler = new Handler(Looper.getMainLooper());

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    String action = intent != null ? intent.getAction() : null;
    if (action != null) {
      String prefix = getPackageName();
      if (action.equals(prefix + ".action.PLAY")) {
        play();
      } else if (action.equals(prefix + ".action.TOGGLE_PLAYBACK")) {
        togglePlayback();
      } else if (action.equals(prefix + ".action.NEXT")) {
        playTrack(PlayerController.getInstance().getNextTrack(this));
      } else if (action.equals(prefix + ".action.PREVIOUS")) {
        playTrack(PlayerController.getInstance().getPreviousTrack(this));
      } else if (action.equals(prefix + ".action.STOP")) {
        stop();
      } else if (action.equals(prefix + ".action.SEEK")) {
        seekTo(intent.getIntExtra("value", 0));
      }
    }
    // Nothing to resume after the process is killed: the queue lives in memory.
    return START_NOT_STICKY;
  }

  private static PlaybackListener getListener() {
    return PlayerController.getInstance().getListener();
  }

  /**
   * Makes the track current and plays it; null (no next or previous track) does nothing.
   */
  private void playTrack(TrackObject track) {
    if (track != null && PlayerController.getInstance().playTrack(track)) {
      play();
    }
  }

  /**
   * Plays the current track: the address is fetched off the main thread, then a new MediaPlayer
   * prepares it. The player in use keeps going until the address arrives.
   */
  private void play() {
    PlayerController controller = PlayerController.getInstance();
    final TrackObject track = controller.getCurrentTrack();
    if (track == null) {
      return;
    }
    final long request = controller.startLoading();
    PlaybackListener listener = getListener();
    if (listener != null) {
      listener.initProgressDialog();
    }
    final Context context = getApplicationContext();
    ThreadPoolManager.getInstance().getPrimaryPool().execute(new Runnable() {
      @Override
      public void run() {
        String address = null;
        try {
          address = track.getStreamLink(context);
        } catch (Exception e) {
          e.printStackTrace();
        }
        final String url = address;
        mainHandler.post(new Runnable() {
          @Override
          public void run() {
            prepare(track, request, url);
          }
        });
      }
    });
  }

  /**
   * Runs on the main thread with the fetched address. A result whose load was replaced by a newer
   * PLAY or ended by STOP is dropped.
   */
  private void prepare(final TrackObject track, final long request, String url) {
    PlayerController controller = PlayerController.getInstance();
    if (!controller.isLoadingRequest(request) || controller.getCurrentTrack() != track) {
      return;
    }
    if (StringUtils.isEmpty(url)) {
      onPlayError();
      return;
    }
    MediaPlayer player = new MediaPlayer();
    controller.setMediaPlayer(player);
    try {
      player.setAudioStreamType(AudioManager.STREAM_MUSIC);
      player.setDataSource(url);
      player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
          onPlayerPrepared(mp, track, request);
        }
      });
      player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
          onPlayerCompleted(mp);
        }
      });
      player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
          Logger.error(TAG, "MediaPlayer error what=" + what + " extra=" + extra);
          // Only the player in use is reported; true keeps onCompletion from following.
          if (PlayerController.getInstance().getMediaPlayer() == mp) {
            onPlayError();
          }
          return true;
        }
      });
      player.prepareAsync();
    } catch (Exception e) {
      e.printStackTrace();
      onPlayError();
    }
  }

  private void onPlayerPrepared(MediaPlayer mp, TrackObject track, long request) {
    PlayerController controller = PlayerController.getInstance();
    // A player whose load was replaced meanwhile is not started; the newer load releases it.
    if (controller.getMediaPlayer() != mp || !controller.isLoadingRequest(request)) {
      return;
    }
    mp.start();
    controller.endLoading();
    PlaybackListener listener = getListener();
    if (listener != null) {
      listener.onPlay();
      listener.onPlaybackStateChanged(true);
    }
    startProgressUpdates(mp);
    showNotification(track);
  }

  /**
   * Repeat one plays the track again on the same player; otherwise the next track by shuffle and
   * repeat plays, and with none left playback stops.
   */
  private void onPlayerCompleted(MediaPlayer mp) {
    PlayerController controller = PlayerController.getInstance();
    if (controller.getMediaPlayer() != mp) {
      return;
    }
    if (AppPreferences.getRepeatMode(this) == 1) {
      mp.seekTo(0);
      mp.start();
      return;
    }
    TrackObject next = controller.getNextTrack(this);
    if (next != null && controller.playTrack(next)) {
      play();
    } else {
      stop();
    }
  }

  private void onPlayError() {
    PlayerController.getInstance().endLoading();
    Toast.makeText(getApplicationContext(), R.string.info_play_error, Toast.LENGTH_SHORT).show();
    stop();
  }

  /**
   * Reports the position about every second while this player plays. The updates end once the
   * player is no longer PlayerController's (released by STOP or replaced by another track); they
   * are skipped while another track loads.
   */
  private void startProgressUpdates(final MediaPlayer player) {
    mainHandler.postDelayed(new Runnable() {
      @Override
      public void run() {
        PlayerController controller = PlayerController.getInstance();
        if (controller.getMediaPlayer() != player) {
          return;
        }
        if (!controller.isLoading() && player.isPlaying()) {
          PlaybackListener listener = getListener();
          if (listener != null) {
            listener.onProgress(player.getCurrentPosition());
          }
        }
        mainHandler.postDelayed(this, PROGRESS_INTERVAL);
      }
    }, PROGRESS_INTERVAL);
  }

  /**
   * Pauses or resumes the player. With no player but a current track, that track is played. Does
   * nothing while a track is loading.
   */
  private void togglePlayback() {
    PlayerController controller = PlayerController.getInstance();
    if (controller.isLoading()) {
      return;
    }
    MediaPlayer player = controller.getMediaPlayer();
    if (player == null) {
      if (controller.getCurrentTrack() != null) {
        play();
      }
      return;
    }
    PlaybackListener listener = getListener();
    if (player.isPlaying()) {
      player.pause();
      if (listener != null) {
        listener.onPlaybackPaused();
        listener.onPlaybackStateChanged(false);
      }
      // The notification stays but may be dismissed while paused.
      stopForeground(false);
    } else {
      player.start();
      if (listener != null) {
        listener.onPlaybackStateChanged(true);
      }
      TrackObject track = controller.getCurrentTrack();
      if (track != null) {
        showNotification(track);
      }
    }
  }

  private void seekTo(int position) {
    PlayerController controller = PlayerController.getInstance();
    MediaPlayer player = controller.getMediaPlayer();
    if (player == null || controller.isLoading()) {
      return;
    }
    player.seekTo(position);
    PlaybackListener listener = getListener();
    if (listener != null) {
      listener.onProgress(position);
    }
  }

  /**
   * Releases the player, drops a load in flight, tells the listener that playback stopped and the
   * player is closed, removes the notification and stops the service.
   */
  private void stop() {
    PlayerController controller = PlayerController.getInstance();
    controller.endLoading();
    // Progress updates end with the player, see startProgressUpdates.
    controller.setMediaPlayer(null);
    PlaybackListener listener = getListener();
    if (listener != null) {
      listener.onPlaybackStopped();
      listener.handleBackPress();
    }
    stopForeground(true);
    NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    if (manager != null) {
      // Another instance of this service may have posted it.
      manager.cancel(NOTIFICATION_ID);
    }
    stopSelf();
  }

  /**
   * Shows the track in the foreground notification; tapping it opens MainActivity with the player
   * expanded (extra "value" = true).
   */
  private void showNotification(TrackObject track) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
      if (manager != null && manager.getNotificationChannel(CHANNEL_ID) == null) {
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
            getString(R.string.title_playback), NotificationManager.IMPORTANCE_LOW);
        manager.createNotificationChannel(channel);
      }
    }
    Intent intent = new Intent(this, MainActivity.class);
    intent.putExtra("value", true);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    int flags = PendingIntent.FLAG_UPDATE_CURRENT;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      flags |= PendingIntent.FLAG_IMMUTABLE;
    }
    PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, flags);
    Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
        .setSmallIcon(android.R.drawable.ic_media_play)
        .setContentTitle(track.getTitle())
        .setContentText(track.getAuthor())
        .setContentIntent(contentIntent)
        .setOnlyAlertOnce(true)
        .build();
    startForeground(NOTIFICATION_ID, notification);
  }
}
