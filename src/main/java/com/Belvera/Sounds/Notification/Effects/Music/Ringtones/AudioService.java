/*
 * Holds a single player, its playlist and a State. setState mirrors the State into the playlist,
 * into foreground status and into a STATE_CHANGED broadcast. A track goes through playCurrent,
 * which releases the old player, sets the data source and prepares asynchronously. onPrepared then
 * seeks and starts the track unless a pause arrived in the meantime. On completion the service
 * asks the playlist for the next track, and errors go through fail. A static instance lets the
 * playlist manager hand over a playlist that a PLAY request was waiting for, on the main thread.
 */
package com.Belvera.Sounds.Notification.Effects.Music.Ringtones;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with MediaPlayer and reports what it does as local broadcasts.
 * Clients bind to it for its state and start it with the play, pause, stop, previous and next
 * actions. From the first play until playback stops it runs in the foreground with a notification
 * that opens the screen.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, AudioManager.OnAudioFocusChangeListener {

    public enum State { Preparing, Playing, Paused, Stopped }

    private static final String PREFIX = "com.Belvera.Sounds.Notification.Effects.Music.Ringtones.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";

    /**
     * The running service, which the playlist manager's static calls reach.
     */
    private static AudioService instance;

    /**
     * Offset in milliseconds at which playIndex starts a new track; previous, next and completion
     * always start from 0.
     */
    public int startPosition;

    private Playlist playlist;
    /**
     * Kept so that a repeat mode set before any playlist exists is still reported by
     * getRepeatMode.
     */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private MediaPlayer player;
    private AudioItem loadedItem;
    /**
     * True only between onPrepared and the next releasePlayer. Position, duration, seeking and
     * starting touch the player only while it holds.
     */
    private boolean prepared;
    /**
     * Position to seek to once the player is prepared; 0 means start from the beginning.
     */
    private int seekOnPrepare;
    private State state = State.Stopped;
    private boolean autoResume;
    /**
     * Set when a transient focus loss paused playback, so that regaining focus may resume it.
     */
    private boolean pausedByFocusLoss;
    /**
     * Playlist id that a PLAY is waiting for; takePendingPlaylist clears it when that playlist
     * arrives.
     */
    private String pendingPlaylistId;
    private int pendingTrackIndex;
    private LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        instance = this;
        // Notification channels exist only from Android O (API 26); earlier versions post the
        // notification without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel("audio_playback", getString(R.string.audio_playback_notification_channel),
                            NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // Clears the static reference only if it still points here, so a newer instance is left in
        // place.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is treated like an intent with no action.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            play(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            // Playback restarts from 0 only when the playlist reports that it moved.
            if (playlist != null && playlist.previous()) {
                playCurrent(0);
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.next(Playlist.Advance.MANUAL)) {
                playCurrent(0);
            }
        }
        // With START_NOT_STICKY, the system does not restart the service to redeliver an intent if
        // the process is killed.
        return START_NOT_STICKY;
    }

    /**
     * Plays the track at TRACK_INDEX from startPosition, or resumes it when it is the paused
     * track. A PLAYLIST_ID this service does not hold is waited for: the PLAYLIST_LOAD_INTENT is
     * sent and the track plays once the manager reports that playlist.
     */
    private void play(Intent intent) {
        int index = intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", -1);
        String playlistId = intent.getStringExtra(PREFIX + "extra.PLAYLIST_ID");
        // A request without PLAYLIST_ID plays from the playlist already held. A request naming
        // another playlist is parked until takePendingPlaylist sees that id.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            pendingPlaylistId = playlistId;
            pendingTrackIndex = index;
            PendingIntent loadIntent = intent.getParcelableExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT");
            if (loadIntent != null) {
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled load intent means the playlist will never be reported, so the
                    // wait is dropped. pendingTrackIndex is left as it is and is overwritten by
                    // the next wait.
                    pendingPlaylistId = null;
                }
            }
            return;
        }
        playIndex(index);
    }

    private void playIndex(int index) {
        // With no playlist or an empty one, play does nothing, not even a state change.
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            // An invalid index, such as the -1 default when TRACK_INDEX is absent, plays the first
            // track.
            index = 0;
        }
        // Matching by normalized URI means a paused track resumes where it stopped rather than
        // restarting, even if the item object was rebuilt.
        if (state == State.Paused && AudioItem.isSameItem(playlist.getItem(index), loadedItem)) {
            playlist.setCurrentIndex(index);
            resume();
            return;
        }
        playlist.setCurrentIndex(index);
        if (playlist.shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
            // A new order from the chosen track, so that every track plays before repeat off stops.
            playlist.shuffle();
        }
        playCurrent(startPosition);
    }

    private void playCurrent(int position) {
        AudioItem item = playlist.getCurrentItem();
        // The old player is released before the next one is made, so only one MediaPlayer exists
        // at a time; releasing also clears prepared.
        releasePlayer();
        if (item == null) {
            stop();
            return;
        }
        loadedItem = item;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                AssetFileDescriptor descriptor = getAssets().openFd(item.assetPath(playlist.folder));
                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                        descriptor.getLength());
                // The descriptor can be closed once setDataSource has returned; the player holds
                // its own reference to the data.
                descriptor.close();
            } else {
                player.setDataSource(item.uri);
            }
        } catch (IOException | RuntimeException e) {
            // A bad asset path, an unreachable URI or a player in the wrong state all end in fail,
            // which stops playback and broadcasts ERROR.
            fail(item);
            return;
        }
        // Stored rather than applied now, because seekTo needs a prepared player.
        seekOnPrepare = position;
        setState(State.Preparing);
        broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
        broadcast(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED")
                .putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getNowPlayingText()));
        // prepareAsync returns at once; onPrepared or onError follows later.
        player.prepareAsync();
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        prepared = true;
        if (seekOnPrepare > 0) {
            mediaPlayer.seekTo(seekOnPrepare);
        }
        // A pause while preparing leaves the track unstarted until play.
        if (state == State.Preparing) {
            resume();
        }
    }

    /**
     * Goes on as the playlist's repeat and shuffle modes say, or stops after the last track.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // TRACK_ENDED lets the playlist tell a finished track apart from a user's next, which the
        // NEXT action passes as MANUAL.
        if (playlist != null && playlist.next(Playlist.Advance.TRACK_ENDED)) {
            playCurrent(0);
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        fail(loadedItem);
        // Returning true tells MediaPlayer that the error was handled, so onCompletion is not
        // called after it.
        return true;
    }

    private void fail(AudioItem item) {
        releasePlayer();
        setState(State.Stopped);
        // The message names the item's title, or uses an empty string when no item is known.
        broadcast(new Intent(PREFIX + "broadcast.ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE",
                getString(R.string.error_playing_track, item != null ? item.title : "")));
    }

    private void resume() {
        if (!prepared) {
            // Play pressed again before the track is ready: onPrepared starts it.
            setState(State.Preparing);
            return;
        }
        ((AudioManager) getSystemService(Context.AUDIO_SERVICE))
                .requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        // The focus request above names this service as the listener for later changes. Clearing
        // the flag here means a manual play also ends any pending auto-resume.
        pausedByFocusLoss = false;
        player.start();
        setState(State.Playing);
    }

    private void pause() {
        // Other states do nothing. While preparing there is no started player to pause, so only
        // the state changes.
        if (state == State.Playing) {
            player.pause();
            setState(State.Paused);
        } else if (state == State.Preparing) {
            setState(State.Paused);
        }
    }

    private void stop() {
        // stop releases the player and abandons audio focus, whereas pause keeps both.
        releasePlayer();
        ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(this);
        setState(State.Stopped);
    }

    /**
     * A transient loss of audio focus pauses; regaining it resumes only with auto-resume set.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            if (pausedByFocusLoss && autoResume && state == State.Paused) {
                resume();
            }
        } else if (state == State.Playing) {
            // Example: AUDIOFOCUS_LOSS_TRANSIENT pauses and sets the flag, so a later GAIN resumes
            // playback when autoResume is on. A permanent AUDIOFOCUS_LOSS pauses with the flag
            // false, so GAIN does not resume. Any other change, including a loss that allows
            // ducking, also pauses.
            pause();
            pausedByFocusLoss = focusChange != AudioManager.AUDIOFOCUS_LOSS;
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            // Mirrored into the playlist's playerState on every change.
            playlist.playerState = newState;
        }
        if (newState == State.Playing) {
            // The notification is rebuilt on every switch to Playing, so its text shows the
            // current title. Paused and Preparing keep whatever foreground status was already set.
            startForeground(R.id.audio_playback_notification, buildNotification());
        } else if (newState == State.Stopped) {
            // Passing true removes the notification along with foreground status.
            stopForeground(true);
        }
        broadcast(new Intent(PREFIX + "broadcast.STATE_CHANGED")
                .putExtra(PREFIX + "extra.STATE", newState.name())
                .putExtra(PREFIX + "extra.PLAYER_TYPE", 0));
    }

    /**
     * The app's name and what plays; a tap opens the screen, which then does not autoplay.
     */
    private Notification buildNotification() {
        Intent open = new Intent(this, Audio532051.class).putExtra("fromNotification", true);
        return new NotificationCompat.Builder(this, "audio_playback")
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getNowPlayingText())
                .setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_IMMUTABLE))
                .build();
    }

    private void broadcast(Intent intent) {
        // Every broadcast carries CATEGORY_DEFAULT, so a receiver's filter must list that category
        // to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    static void onPlaylistLoaded(Playlist loaded) {
        takePendingPlaylist(loaded);
    }

    static void onPlaylistExpanded(Playlist expanded) {
        takePendingPlaylist(expanded);
    }

    /**
     * Called from the playlist manager's worker thread; the service takes the playlist on the
     * main thread when it is the one a PLAY waits for, and plays the waiting track.
     */
    private static void takePendingPlaylist(final Playlist playlist) {
        // Posting to the main looper runs the hand-over on the main thread, where onStartCommand
        // also runs, so pendingPlaylistId is read and changed on one thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                // A playlist whose id differs from the awaited one is ignored, and the wait ends
                // only on a match. If no service is running, the playlist is dropped.
                if (service != null && playlist != null && service.pendingPlaylistId != null
                        && service.pendingPlaylistId.equals(playlist.id)) {
                    service.pendingPlaylistId = null;
                    service.playlist = playlist;
                    // playIndex applies the same empty-playlist and index rules as a direct play.
                    service.playIndex(service.pendingTrackIndex);
                }
            }
        });
    }

    public State getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    /**
     * The player's position in milliseconds, -1 without a prepared player.
     */
    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        // A seek before preparation is dropped, and POSITION_CHANGED is sent only for seeks that
        // reach the player.
        if (prepared) {
            player.seekTo(position);
            broadcast(new Intent(PREFIX + "broadcast.POSITION_CHANGED")
                    .putExtra(PREFIX + "extra.SEEK_POSITION", position));
        }
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    public boolean isActive() {
        return state == State.Playing || state == State.Paused;
    }

    public boolean isStreaming() {
        // True only while playing a non-asset item, whether a remote file or a live stream.
        return state == State.Playing && loadedItem != null && loadedItem.isRemote();
    }

    public String getNowPlayingText() {
        AudioItem item = getCurrentItem();
        return item != null && item.title != null ? item.title : "";
    }

    public AudioItem getCurrentItem() {
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Falls back to the service's own mode when no playlist is held.
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        // Stored in both places so the mode is remembered without a playlist; setPlaylist leaves
        // the new playlist's own mode in place.
        repeatMode = mode;
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // Without a playlist, the mode reads as SEQUENTIAL.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}
