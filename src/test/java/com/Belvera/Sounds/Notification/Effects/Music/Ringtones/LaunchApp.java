/*
 * Launches the app's screen through AppHost, lets it settle, and prints the action bar title, each
 * displayed row of the track list and the state of the player controls. It asserts nothing; it is
 * a way to run the app under Robolectric and read what it shows.
 */
package com.Belvera.Sounds.Notification.Effects.Music.Ringtones;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * The start: opens the app through AppHost and prints what its screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        AppHost host = new AppHost();
        Audio532051 screen = host.launch();
        // Advances the main looper by half a second so that UI updates posted during launch run
        // before the views are read; host.run then handles the work the host has queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        host.run();
        StringBuilder out = new StringBuilder("\n== " + screen.getSupportActionBar().getTitle() + " ==\n");
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Iterates over child views, which covers only the rows the RecyclerView has laid out, not
        // necessarily every playlist item.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            out.append("  ").append(((TextView) row.findViewById(R.id.track_name)).getText())
                    .append(" - ").append(((TextView) row.findViewById(R.id.track_description)).getText()).append('\n');
        }
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // Builds one line for the title, one for which controls are visible, and one for the seek
        // bar's enabled state with its current and total time texts.
        out.append("title: ").append(((TextView) screen.findViewById(R.id.track_title)).getText()).append('\n')
                .append("play: ").append(shown(screen, R.id.play)).append(", pause: ").append(shown(screen, R.id.pause))
                .append(", prev: ").append(shown(screen, R.id.prev)).append(", next: ").append(shown(screen, R.id.next))
                .append(", shuffle: ").append(shown(screen, R.id.indicator_shuffle))
                .append(", repeat: ").append(shown(screen, R.id.indicator_repeat)).append('\n')
                .append("seek bar: ").append(seekBar.isEnabled() ? "enabled" : "disabled")
                .append(" at ").append(((TextView) screen.findViewById(R.id.time_current)).getText())
                .append(" of ").append(((TextView) screen.findViewById(R.id.time_total)).getText()).append('\n');
        System.out.println(out);
    }

    private static String shown(Audio532051 screen, int id) {
        // Any visibility other than VISIBLE, including INVISIBLE and GONE, prints as hidden.
        return screen.findViewById(id).getVisibility() == View.VISIBLE ? "shown" : "hidden";
    }
}
