/*
 * Opens the track info dialog for a row and checks which fields it fills and which it hides.
 * trackInfo() launches the screen only on first use, so a test that saves a one-track playlist
 * through PlaylistTest.write must do so before calling it. text() yields null for a hidden field,
 * which is how the asserts tell a hidden field from an empty one.
 */
package com.zalnoren.chleh2018;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private Host host;
    private Audio494269 screen;
    private Dialog info;

    @Before
    public void setUp() {
        Host.radio();
        host = new Host();
    }

    /** Long-presses the row, picks Track info in its context menu; the progress dialog shows until the info dialog replaces it. */
    private void trackInfo(int row) throws Exception {
        if (screen == null)
            screen = host.launch();
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(row).performLongClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        host.run();
        // Dialog 3 is the progress dialog; after the run it must be removed, not just hidden.
        assertNull(shadowOf(screen).getDialogById(3));
        info = ShadowDialog.getLatestDialog();
        // The info dialog is the support library AlertDialog, unlike the platform one used for the
        // context menu.
        assertTrue(info instanceof android.support.v7.app.AlertDialog && info.isShowing());
    }

    private String text(int id) {
        TextView view = info.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void streamInfoShowsTheRadioFigures() throws Exception {
        try (InputStream listener = new URL("http://127.0.0.1:8765/stream").openStream()) {
            // Reading one byte makes sure the server has taken this listener, so one listener is
            // counted while the dialog loads; the connection stays open until trackInfo returns.
            listener.read();
            trackInfo(3);
        }
        String line = System.lineSeparator();
        // Station name, a blank line, then the song that the status page reports.
        assertEquals("Local Radio" + line + line + "Stub Radio - 440 Hz tone", text(R.id.title_text));
        // Figures traced from the status page with one connection: the two listener counts are 1
        // and 1, the peak is 1, the maximum is 32, and the bitrate is 8000 bytes a second times 8
        // over 1000, which is 64.
        assertEquals(screen.getString(R.string.metadata_status_online) + line
                + screen.getString(R.string.metadata_current_listeners, 1, 1) + line
                + screen.getString(R.string.metadata_peak_listeners, 1) + line
                + screen.getString(R.string.metadata_max_listeners, 32) + line
                + screen.getString(R.string.metadata_bitrate, 64), text(R.id.shoutcast_text));
        info.dismiss();
        screen.removeDialog(2); // Robolectric prepares a managed dialog only when it creates it
        trackInfo(0); // a tone's info then shows no stream lines
        assertNull(text(R.id.shoutcast_text));
    }

    @Test
    public void assetInfoOpensAsTheScreenFillsIt() throws Exception {
        trackInfo(0);
        // An asset tone has no title of its own, so the no-title string shows and the stream and
        // description lines stay hidden.
        assertEquals(screen.getString(R.string.track_has_no_title), text(R.id.title_text));
        assertNull(text(R.id.shoutcast_text));
        assertNull(text(R.id.description_text));
    }

    @Test
    public void fileInfoShowsItsTag() throws Exception {
        // The last 128 bytes, from offset 1000, form an ID3v1 tag: "TAG", then title at 3, artist
        // at 33, album at 63 and year at 93; the zero bytes left over end each field.
        byte[] data = new byte[1128];
        String[][] fields = {{"TAG", "0"}, {"Song", "3"}, {"Singer", "33"}, {"Record", "63"}, {"2018", "93"}};
        for (String[] field : fields)
            System.arraycopy(field[0].getBytes(StandardCharsets.ISO_8859_1), 0, data, 1000 + Integer.parseInt(field[1]), field[0].length());
        File file = new File(host.app.getFilesDir(), "tagged.mp3");
        Files.write(file.toPath(), data);
        Playlist saved = new Playlist.PlaylistExpander("Audio494269/playlist_928728_729038_494269", null)
                .setTracks(new String[] {file.getPath()}, new String[] {"Tagged"}, new String[] {"A file"}, new String[] {"file"}).build();
        // Saved before trackInfo first launches the screen, which then opens with just this track.
        PlaylistTest.write(saved, PlaylistTest.FILE);
        trackInfo(0);
        assertEquals("Song", text(R.id.title_text));
        assertEquals("Singer", text(R.id.artist_text));
        assertEquals("Record", text(R.id.album_text));
        assertEquals("2018", text(R.id.year_text));
    }

    @Test
    public void streamWithoutServerStillOpensInfo() throws Exception {
        int closedPort;
        // The port is free when picked and closed again at the end of the block, so nothing
        // answers there.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        String[] uri = {"http://127.0.0.1:" + closedPort + "/stream"};
        Playlist saved = new Playlist.PlaylistExpander("Audio494269/playlist_928728_729038_494269", null)
                .setTracks(uri, new String[] {"Gone Radio"}, new String[] {"Off the air"}, new String[] {"stream"}).build();
        PlaylistTest.write(saved, PlaylistTest.FILE);
        trackInfo(0);
        assertEquals("Gone Radio", text(R.id.title_text));
        assertNull(text(R.id.shoutcast_text));
        assertEquals("Off the air", text(R.id.description_text));
    }
}
