/*
 * Tests playback through the screen that Host.launch opens and the AudioService it binds. Each
 * helper performs one user action, such as a row tap, a button, a menu item or a seek, and then
 * calls Host.run so checks see settled state. play advances the paused main looper by simulated
 * time, moving the media player shadow forward. Host makes that shadow report every source as
 * Host.TRACK_MILLIS long. Tests compare the titles and formatted times on screen with the
 * service's state.
 */
package com.zalnoren.chleh2018;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    private Host host;
    private Audio494269 screen;
    private AudioService audio;
    private int last;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        screen = host.launch();
        audio = host.service(AudioService.class);
        // Index of the final playlist entry; the failure test treats it as the stream entry.
        last = audio.getPlaylist().size() - 1;
    }

    private void tapRow(int i) throws Exception {
        ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(i).itemView.performClick();
        host.run();
    }

    private void tap(int id) throws Exception {
        screen.findViewById(id).performClick();
        host.run();
    }

    private void menu(int id) throws Exception {
        shadowOf(screen).clickMenuItem(id);
        host.run();
    }

    private void play(long ms) throws Exception {
        // Advances the looper clock and runs whatever came due. For example, play(1000) moves the
        // position to about 1000 ms, so time_current shows "0:01".
        shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS);
        host.run();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private String playing() {
        // Returns the title while playing and otherwise the state name, such as "Stopped", so one
        // string covers both cases.
        return audio.isPlaying() ? audio.getCurrentItem().title : audio.getState().name();
    }

    @Test
    public void tapRowPlaysTrack() throws Exception {
        tapRow(1);
        assertEquals("Tone C (523 Hz)", playing());
        assertEquals("Tone C (523 Hz)", text(R.id.track_title));
        assertTrue(shown(R.id.pause) && !shown(R.id.play));
        // TRACK_MILLIS of 3000 is 0 minutes and 3 seconds, formatted as "0:03".
        assertEquals("0:03", text(R.id.time_total));
        play(1000);
        assertEquals("0:01", text(R.id.time_current));
        assertTrue(((SeekBar) screen.findViewById(R.id.seekbar)).getProgress() >= 1000);
    }

    @Test
    public void pauseAndPlayResume() throws Exception {
        tapRow(0);
        play(1000);
        tap(R.id.pause);
        assertTrue(audio.isPaused() && shown(R.id.play) && !shown(R.id.pause));
        play(1000);
        tap(R.id.play);
        assertEquals("Tone A (440 Hz)", playing());
        assertEquals("0:01", text(R.id.time_current));
        assertTrue(shown(R.id.pause));
    }

    @Test
    public void nextAndPrevious() throws Exception {
        // Next works before anything has played and starts row 1. A later prev, made after 1 s of
        // play on row 0, keeps row 0 playing with time_current still at 0:01.
        tap(R.id.next);
        assertEquals("Tone C (523 Hz)", playing());
        assertEquals("Tone C (523 Hz)", text(R.id.track_title));
        tap(R.id.prev);
        assertEquals("Tone A (440 Hz)", text(R.id.track_title));
        play(1000);
        tap(R.id.prev);
        assertEquals("Tone A (440 Hz)", playing());
        assertEquals("0:01", text(R.id.time_current));
    }

    @Test
    public void stopFromMenu() throws Exception {
        tapRow(0);
        play(1000);
        // Stop resets the shown position to 0:00 and brings back the play button.
        menu(R.id.stop);
        assertTrue(audio.isStopped() && shown(R.id.play));
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void seekBarSeeks() throws Exception {
        tapRow(0);
        SeekBar bar = screen.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true, as a drag would. 2000 ms becomes a
        // position of 2 s and the text "0:02".
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2000, true);
        host.run();
        assertEquals(2, audio.getCurrentPosition() / 1000);
        assertEquals("0:02", text(R.id.time_current));
    }

    @Test
    public void trackEndFollowsRepeatMode() throws Exception {
        tapRow(0);
        // With the default repeat mode, the end of row 0 moves on to row 1, while the end of the
        // last row stops playback.
        play(Host.TRACK_MILLIS);
        assertEquals("Tone C (523 Hz)", playing());
        tapRow(last);
        play(Host.TRACK_MILLIS);
        assertEquals("Stopped", playing());
        menu(R.id.repeat_mode_single);
        tapRow(1);
        // With single repeat, row 1 is replayed. After 3500 ms it has wrapped to a position under
        // 1000 ms.
        play(Host.TRACK_MILLIS + 500);
        assertEquals("Tone C (523 Hz)", playing());
        assertTrue(audio.getCurrentPosition() < 1000);
        menu(R.id.repeat_mode_all);
        // With repeat all, the end of the last row wraps round to row 0.
        tapRow(last);
        play(Host.TRACK_MILLIS);
        assertEquals("Tone A (440 Hz)", playing());
    }

    @Test
    public void autoPlayTrackPlaysOnceAcrossRecreate() throws Exception {
        // The AutoPlayTrack extra of 1 plays row 1 on the first setup. After a stop, recreating
        // the activity must not start it again.
        ActivityController<Audio494269> launched = Robolectric.buildActivity(Audio494269.class,
                new Intent(screen.getIntent()).putExtra("AutoPlayTrack", 1)).setup();
        host.run();
        assertEquals("Tone C (523 Hz)", playing());
        shadowOf(launched.get()).clickMenuItem(R.id.stop);
        host.run();
        launched.recreate();
        host.run();
        assertEquals("Stopped", playing());
    }

    @Test
    public void failingSourceShowsError() throws Exception {
        AudioItem stream = audio.getPlaylist().getItem(last);
        // Setting this data source now throws IOException, so the screen shows "Unable to play"
        // followed by the track title.
        ShadowMediaPlayer.addException(DataSource.toDataSource(stream.uri), new IOException());
        tapRow(last);
        assertEquals("Stopped", playing());
        assertEquals("Unable to play " + stream.title, text(R.id.track_title));
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(Host.TRACK_MILLIS, 0);
        // Every source now reports an error at 500 ms of playback, so row 2 stops within
        // play(1000).
        info.scheduleErrorAtOffset(500, 1, 0);
        ShadowMediaPlayer.setMediaInfoProvider(source -> info);
        tapRow(2);
        play(1000);
        assertEquals("Stopped", playing());
        assertEquals("Unable to play Tone E (659 Hz)", text(R.id.track_title));
    }
}
