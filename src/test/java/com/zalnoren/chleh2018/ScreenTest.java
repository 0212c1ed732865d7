/*
 * Drives a newly launched Audio494269 through its views, options menu, long-press context menu and
 * dialogs. It checks what the screen shows, what it saves in the
 * com.zalnoren.chleh2018.AudioActivity preferences and what the running AudioService reports.
 * open() builds a new Host and screen before each test, so no state carries over between tests.
 */
package com.zalnoren.chleh2018;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    private Host host;
    private Audio494269 a;

    @Before
    public void open() throws Exception {
        host = new Host();
        a = host.launch();
    }

    private String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private String dialogText(int id) {
        // Reads from whichever dialog was shown last, so it must follow the action that opened the
        // dialog in question.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    private View row(int position) {
        // getChildAt counts laid-out rows, so position equals the track index only while the list
        // shows from its top.
        return ((RecyclerView) a.findViewById(R.id.recycler)).getChildAt(position);
    }

    private void menu(int id) {
        // Calls the handler directly with the item from the prepared menu, as a tap would, without
        // opening the menu.
        a.onOptionsItemSelected(shadowOf(a).getOptionsMenu().findItem(id));
    }

    /** The submenu entry's check after the menu is prepared again. */
    private boolean checked(int id) throws Exception {
        a.invalidateOptionsMenu();
        host.run();
        return shadowOf(a).getOptionsMenu().findItem(id).isChecked();
    }

    private String stored(String key) {
        // Mode 0 is MODE_PRIVATE; null means the key was never saved.
        return a.getSharedPreferences("com.zalnoren.chleh2018.AudioActivity", 0).getString(key, null);
    }

    /** Long-presses a row and picks the entry at index in its context menu. */
    private void contextEntry(int position, int index) {
        row(position).performLongClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(index);
    }

    private String shared() {
        // Robolectric hands out each started activity once, so each share must be read by exactly
        // one call here.
        Intent send = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void opensWithShippedTracksAndIdleControls() {
        assertEquals("Audio", ((Toolbar) a.findViewById(R.id.toolbar)).getTitle().toString());
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < ((RecyclerView) a.findViewById(R.id.recycler)).getChildCount(); i++)
            rows.add(((TextView) row(i)).getText().toString());
        // Only the first row carries the leading triangle marker, even though nothing plays yet.
        assertEquals(Arrays.asList("\u25B6 Tone A (440 Hz)", "Tone C (523 Hz)", "Tone E (659 Hz)", "Local Radio"), rows);
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("0:00", text(R.id.time_total));
        assertEquals("No track", text(R.id.track_title));
        assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void shuffleButtonAndSubmenu() throws Exception {
        ImageButton shuffle = a.findViewById(R.id.indicator_shuffle), play = a.findViewById(R.id.play);
        // Shuffle starts off, so its tint differs from the play button's tint; turning it on makes
        // the two filters equal.
        assertNotEquals(play.getColorFilter(), shuffle.getColorFilter());
        shuffle.performClick();
        assertEquals("SHUFFLE", stored("PLAYLIST_MODE"));
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(play.getColorFilter(), shuffle.getColorFilter());
        // The mode reaches the service too, not only the preferences.
        assertEquals(Playlist.Mode.SHUFFLE, host.service(AudioService.class).getPlaylistMode());
        assertTrue(checked(R.id.shuffle_mode_on));
        menu(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", stored("PLAYLIST_MODE"));
        assertNotEquals(play.getColorFilter(), shuffle.getColorFilter());
        menu(R.id.shuffle_mode_on);
        assertEquals("SHUFFLE", stored("PLAYLIST_MODE"));
    }

    @Test
    public void repeatButtonCyclesAndSubmenuSets() throws Exception {
        ImageButton repeat = a.findViewById(R.id.indicator_repeat), play = a.findViewById(R.id.play);
        // Starting from OFF, each click moves one step: ONE_TRACK, then ALL_TRACKS, then back to
        // OFF, each with its own toast.
        String[][] cycle = {{"ONE_TRACK", "Repeating the current song"}, {"ALL_TRACKS", "Repeating all songs"}, {"OFF", "Repeat is off"}};
        for (String[] step : cycle) {
            repeat.performClick();
            assertEquals(step[0], stored("REPEAT_MODE"));
            assertEquals(step[1], ShadowToast.getTextOfLatestToast());
            assertEquals(Playlist.RepeatMode.valueOf(step[0]), host.service(AudioService.class).getRepeatMode());
            // The button shares the play button's tint exactly when repeat is on.
            assertEquals(!"OFF".equals(step[0]), play.getColorFilter().equals(repeat.getColorFilter()));
        }
        // The submenu sets a mode directly, whatever the click cycle would give next.
        menu(R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", stored("REPEAT_MODE"));
        assertTrue(checked(R.id.repeat_mode_all));
        menu(R.id.repeat_mode_single);
        assertEquals("ONE_TRACK", stored("REPEAT_MODE"));
        assertTrue(checked(R.id.repeat_mode_single));
        menu(R.id.repeat_mode_off);
        assertEquals("OFF", stored("REPEAT_MODE"));
    }

    @Test
    public void shareSendsTheCurrentTrack() {
        menu(R.id.share);
        // With nothing playing, the share names the first track, the one with the marker.
        assertEquals("Listening to Tone A (440 Hz)", shared());
    }

    @Test
    public void goToCurrentTrackToasts() {
        menu(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareTrackFromContextMenu() {
        // Entry 1 of the context menu shares the pressed row, here the second track.
        contextEntry(1, 1);
        assertEquals("Listening to Tone C (523 Hz)", shared());
    }

    @Test
    public void shareTextRules() throws Exception {
        // Items are edited in place through the adapter's own playlist, so the next share reads
        // the new fields.
        Playlist list = ((PlaylistAdapter) ((RecyclerView) a.findViewById(R.id.recycler)).getAdapter()).playlist;
        // The shipped tracks name no artist, album or year: give them some.
        AudioItem tone = list.getItem(0);
        tone.artist = "A";
        tone.year = "1999";
        menu(R.id.share);
        assertEquals("Listening to Tone A (440 Hz) (A, 1999)", shared());
        tone.artist = null;
        tone.album = "B";
        menu(R.id.share);
        // Traced: artist A and year 1999 give "(A, 1999)"; with no artist, the album B takes its
        // place, giving "(B, 1999)".
        assertEquals("Listening to Tone A (440 Hz) (B, 1999)", shared());
        list.getItem(3).artist = "A";
        contextEntry(3, 1);
        // Row 3 has no year set, so only "(A)" follows the title, then its stream link.
        assertTrue(shared().matches("Listening to Local Radio \\(A\\) http://127\\.0\\.0\\.1:8765/.+"));
        // While a track plays, the share names what the service plays and its link.
        row(3).performClick();
        host.run();
        menu(R.id.share);
        assertTrue(shared().matches("Listening to Local Radio http://127\\.0\\.0\\.1:8765/.+"));
    }

    @Test
    public void recreateBringsTheScreenBack() throws Exception {
        // Sets up state that must survive recreation: shuffle on, the radio row playing and its
        // track info dialog open.
        a.findViewById(R.id.indicator_shuffle).performClick();
        row(3).performClick();
        host.run();
        contextEntry(3, 0);
        host.run();
        String info = dialogText(R.id.title_text), playing = text(R.id.track_title);
        Audio494269 old = a;
        a.recreate();
        host.run();
        // recreate() builds a new activity while this test still holds the old one, so the new
        // instance is read from the old shadow's controller.
        a = (Audio494269) ReflectionHelpers.<ActivityController<?>>getField(shadowOf(old), "controller").get();
        assertNotSame(old, a);
        // Robolectric does not restore managed dialogs: show the saved one as the framework would.
        a.showDialog(2);
        assertEquals(info, dialogText(R.id.title_text));
        assertEquals("Internet radio on this machine", dialogText(R.id.description_text));
        assertEquals(playing, text(R.id.track_title));
        // Playback outlives the screen: the pause button shows on the new one.
        assertEquals(View.VISIBLE, a.findViewById(R.id.pause).getVisibility());
        assertEquals(((ImageButton) a.findViewById(R.id.play)).getColorFilter(), ((ImageButton) a.findViewById(R.id.indicator_shuffle)).getColorFilter());
        assertNotNull(shadowOf(a).getOptionsMenu().findItem(R.id.refresh));
    }
}
