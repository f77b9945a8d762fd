/*
 * Exercises playback as a user would: a fresh AppHost launches the Audio532051 screen and returns
 * the AudioService, and the tests then tap list rows, click buttons and menu items, and advance
 * the main looper's clock. Every helper that acts calls host.run afterwards, so the service has
 * reacted fully before the assertions read the service state or the views. The tests expect the
 * playlist to hold Bell, Chime and Beep at rows 0 to 2. Media timing comes from Robolectric's
 * ShadowMediaPlayer, and some tests switch an item's URI to a remote one to control its
 * preparation or make it fail.
 */
package com.Belvera.Sounds.Notification.Effects.Music.Ringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuffColorFilter;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Playback from the screen, through AudioService as the host runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    private AppHost host;
    private Audio532051 screen;
    private AudioService service;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        screen = host.launch();
        service = host.service(AudioService.class);
    }

    private void tapRow(int position) throws Exception {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Row positions match playlist indices only while every row is laid out as a child of the
        // list.
        list.getChildAt(position).performClick();
        host.run();
    }

    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        host.run();
    }

    private void idleFor(long millis) throws Exception {
        // Advances the simulated clock, so the playback position and the periodic UI updates move
        // by exactly this amount.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.run();
    }

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private int tint(int id) {
        // Reads the colour of the button's PorterDuff filter; the tests compare it with the
        // off-state colour, never with a fixed value.
        return ((PorterDuffColorFilter) ((ImageButton) screen.findViewById(id)).getColorFilter()).getColor();
    }

    @Test
    public void tappingATrackPlaysIt() throws Exception {
        tapRow(1);

        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals("Chime", service.getCurrentItem().title);
        assertTrue(shown(R.id.pause));
        assertTrue(!shown(R.id.play));
        assertEquals("Chime", text(R.id.track_title));
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        assertTrue(seekBar.isEnabled());
        // The seek bar's maximum is the track duration in milliseconds, so 3000 ms shows as
        // "0:03".
        assertEquals(3000, seekBar.getMax());
        assertEquals("0:03", text(R.id.time_total));
        idleFor(1500);
        // After 1500 ms the time text shows whole seconds, "0:01", while the bar's progress is at
        // least 1000.
        assertEquals("0:01", text(R.id.time_current));
        assertTrue(seekBar.getProgress() >= 1000);
    }

    @Test
    public void pauseThenPlayResumesTheSameTrackAndStopResetsTheControls() throws Exception {
        tapRow(2);
        idleFor(1000);
        click(R.id.pause);
        assertEquals(AudioService.State.Paused, service.getState());
        assertTrue(shown(R.id.play));
        // Captured at the moment of pausing; the resumed position must not be behind it.
        int pausedAt = service.getCurrentPosition();
        idleFor(500);
        // While paused, the current-time text blinks: it is hidden after 500 ms and shown again
        // after another 500 ms.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        idleFor(500);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());

        click(R.id.play);
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals("Beep", service.getCurrentItem().title);
        assertTrue(service.getCurrentPosition() >= pausedAt && pausedAt >= 1000);

        // Stop resets the controls: play is shown, the time reads "0:00", and getCurrentPosition
        // returns -1.
        shadowOf(screen).clickMenuItem(R.id.stop);
        host.run();
        assertEquals(AudioService.State.Stopped, service.getState());
        assertTrue(shown(R.id.play));
        assertTrue(!shown(R.id.pause));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(-1, service.getCurrentPosition());
    }

    @Test
    public void tappingAnotherTrackWhilePausedPlaysThatTrackFromTheStart() throws Exception {
        tapRow(0);
        idleFor(1000);
        click(R.id.pause);
        // Tapping a row while paused starts the new track from the beginning (under 1000 ms)
        // instead of resuming at the old position.
        tapRow(1);
        assertEquals("Chime", service.getCurrentItem().title);
        assertTrue(service.getCurrentPosition() < 1000);
    }

    @Test
    public void nextAndPreviousMoveToTheNeighbouringTrack() throws Exception {
        tapRow(1);
        click(R.id.next);
        assertEquals("Beep", service.getCurrentItem().title);
        // Two presses of prev from Beep at index 2 land on Bell at index 0.
        click(R.id.prev);
        click(R.id.prev);
        assertEquals("Bell", service.getCurrentItem().title);
        assertEquals(AudioService.State.Playing, service.getState());

        // With the service's playlist cleared, next still advances the manager's current playlist,
        // from Bell at index 0 to index 1.
        service.setPlaylist(null);
        click(R.id.next);
        assertEquals(1, Audio532051_PlaylistManager.getCurrentPlaylist().getCurrentIndex());
    }

    @Test
    public void theEndOfTheLastTrackGoesOnAsTheRepeatModeSays() throws Exception {
        tapRow(2);
        // 3100 ms passes the end of the 3000 ms last track; with repeat off, playback stops there.
        idleFor(3100);
        assertEquals(AudioService.State.Stopped, service.getState());

        // The first click on repeat selects ONE_TRACK, so Beep restarts when it ends; the second
        // selects ALL_TRACKS, so the end of Beep wraps to Bell.
        click(R.id.indicator_repeat);
        tapRow(2);
        idleFor(3100);
        assertEquals("Beep", service.getCurrentItem().title);
        assertEquals(AudioService.State.Playing, service.getState());

        click(R.id.indicator_repeat);
        idleFor(3100);
        assertEquals("Bell", service.getCurrentItem().title);
        assertEquals(AudioService.State.Playing, service.getState());
    }

    @Test
    public void shuffleWithRepeatOffPlaysEveryTrackOnceFromAnyTrack() throws Exception {
        // Records the now-playing text changes to see which tracks shuffle plays, and in what
        // number.
        List<Intent> changes = host.record("com.Belvera.Sounds.Notification.Effects.Music.Ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED");
        click(R.id.indicator_shuffle);
        for (int row = 0; row < 3; row++) {
            changes.clear();
            tapRow(row);
            // The test expects ten seconds to cover all three tracks; with repeat off, each track
            // must play exactly once whichever row started, and playback then stops.
            idleFor(10000);
            List<String> played = new ArrayList<>();
            for (Intent change : changes) {
                played.add(change.getStringExtra("com.Belvera.Sounds.Notification.Effects.Music.Ringtones.extra.NOW_PLAYING_TEXT"));
            }
            assertEquals(3, played.size());
            assertEquals(Set.of("Bell", "Chime", "Beep"), Set.copyOf(played));
            assertEquals(AudioService.State.Stopped, service.getState());
        }
    }

    @Test
    public void aPauseWhilePreparingKeepsTheTrackFromStartingUntilPlay() throws Exception {
        AudioItem item = Audio532051_PlaylistManager.getCurrentPlaylist().getItem(1);
        item.uri = "http://example.invalid/wind.mp3";
        item.type = AudioItem.Type.REMOTE;
        // A remote source with a 3000 ms duration and a 500 ms preparation delay keeps the service
        // in Preparing until the clock moves.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(item.uri), new ShadowMediaPlayer.MediaInfo(3000, 500));
        tapRow(1);
        assertEquals(AudioService.State.Preparing, service.getState());
        // Pause, play and pause again during preparation leave the state Preparing; once the clock
        // passes the delay, the last pause wins and the track waits, paused, until play is
        // pressed.
        click(R.id.pause);
        click(R.id.play);
        assertEquals(AudioService.State.Preparing, service.getState());
        click(R.id.pause);
        idleFor(1000);
        assertEquals(AudioService.State.Paused, service.getState());
        assertTrue(shown(R.id.play));

        click(R.id.play);
        assertEquals(AudioService.State.Playing, service.getState());
        assertTrue(!shown(R.id.play));
    }

    @Test
    public void playingShowsANotificationThatReopensTheScreenWithoutARestart() throws Exception {
        tapRow(1);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Ringtones", shadowOf(notification).getContentTitle());
        assertEquals("Chime", shadowOf(notification).getContentText());
        assertEquals(AudioService.State.Playing, service.getState());
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel named by the notification must be registered with the NotificationManager.
        assertTrue(notifications.getNotificationChannel(notification.getChannelId()) != null);

        idleFor(1000);
        // Destroying the screen leaves the service playing; the notification's content intent then
        // rebuilds the screen with fromNotification set, and playback continues at least 1000 ms
        // in instead of restarting.
        host.controller.pause().stop().destroy();
        host.run();
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Audio532051.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));
        host.controller = Robolectric.buildActivity(Audio532051.class, open).setup();
        host.run();
        assertEquals("Chime", service.getCurrentItem().title);
        assertTrue(service.getCurrentPosition() >= 1000);

        shadowOf(host.controller.get()).clickMenuItem(R.id.stop);
        host.run();
        // Stopping from the rebuilt screen also takes the service out of the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void anAutoPlayTrackFromTheLaunchIsNotPlayedAgainWhenTheScreenIsRecreated() throws Exception {
        // Stops the launch's own playback first, so that only the AutoPlayTrack extra can start
        // Beep.
        shadowOf(screen).clickMenuItem(R.id.stop);
        host.controller.pause().stop().destroy();
        host.controller = Robolectric.buildActivity(Audio532051.class,
                new Intent(host.app, Audio532051.class).putExtra("AutoPlayTrack", 2)).setup();
        host.run();
        assertEquals("Beep", service.getCurrentItem().title);
        shadowOf(host.controller.get()).clickMenuItem(R.id.stop);
        host.run();

        // Recreation keeps the launching intent and its extra; the track, already stopped, must
        // not start again.
        host.controller.recreate();
        host.run();
        assertEquals(AudioService.State.Stopped, service.getState());
    }

    @Test
    public void draggingTheSeekBarSeeksThePlayer() throws Exception {
        tapRow(0);
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser set to true, as a drag would, moving the
        // player to 2000 ms ("0:02").
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        host.run();
        assertTrue(service.getCurrentPosition() >= 2000);
        assertEquals("0:02", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatButtonsCycleTheirModesAndAreKept() throws Exception {
        int offTint = tint(R.id.indicator_shuffle);
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertNotEquals(offTint, tint(R.id.indicator_shuffle));
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals(offTint, tint(R.id.indicator_shuffle));

        // Parallel arrays: each click on repeat steps through ONE_TRACK, ALL_TRACKS and OFF with
        // the matching toast, ending in the off state with the off tint.
        String[] toasts = {"Repeating current song", "Repeating all songs", "Repeat is off"};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        for (int i = 0; i < 3; i++) {
            click(R.id.indicator_repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], service.getRepeatMode());
        }
        assertEquals(offTint, tint(R.id.indicator_repeat));

        // Leaves shuffle on and repeat at ONE_TRACK, then destroys and relaunches the screen; the
        // service and the repeat button's tint must still show those modes.
        click(R.id.indicator_shuffle);
        click(R.id.indicator_repeat);
        host.controller.pause().stop().destroy();
        host.run();
        screen = host.launch();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        assertNotEquals(offTint, tint(R.id.indicator_repeat));
    }

    @Test
    public void theOptionsMenuSetsTheModes() throws Exception {
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        // With no track current yet, going to the current track only shows a toast.
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPlayForAPlaylistTheServiceLacksWaitsForItsLoad() throws Exception {
        String extra = "com.Belvera.Sounds.Notification.Effects.Music.Ringtones.extra.";
        // Clears the service's playlist, so the play request has to use its PLAYLIST_LOAD_INTENT,
        // a PendingIntent that starts the manager's load of the saved playlist file; track 2,
        // Beep, then plays.
        service.setPlaylist(null);
        Intent load = Audio532051_PlaylistManager.createLoadIntent(host.app, "Audio532051_playlist.json");
        host.start(new Intent(service.getPlayAction(), null, host.app, AudioService.class)
                .putExtra(extra + "TRACK_INDEX", 2)
                .putExtra(extra + "PLAYLIST_ID", "Audio532051/playlist_0")
                .putExtra(extra + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, 1, load, 0)));
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals("Beep", service.getCurrentItem().title);
    }

    @Test
    public void aTrackThatCannotBePlayedGivesAnError() throws Exception {
        List<Intent> errors = host.record("com.Belvera.Sounds.Notification.Effects.Music.Ringtones.broadcast.ERROR");
        AudioItem item = Audio532051_PlaylistManager.getCurrentPlaylist().getItem(1);
        item.uri = "http://example.invalid/missing.mp3";
        item.type = AudioItem.Type.REMOTE;
        // Setting the data source for this URI throws IOException, so playing it fails: the
        // service stops, broadcasts ERROR with the message, and the screen shows that same text as
        // its title.
        ShadowMediaPlayer.addException(DataSource.toDataSource(item.uri), new IOException("missing"));
        tapRow(1);
        assertEquals(AudioService.State.Stopped, service.getState());
        assertEquals("Unable to play Chime", errors.get(0).getStringExtra(
                "com.Belvera.Sounds.Notification.Effects.Music.Ringtones.extra.ERROR_MESSAGE"));
        assertEquals("Unable to play Chime", text(R.id.track_title));
    }
}
