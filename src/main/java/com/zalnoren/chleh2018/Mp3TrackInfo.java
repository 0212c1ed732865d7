package com.zalnoren.chleh2018;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** Reads the ID3v1 tag: the last 128 bytes, "TAG" + title 30 + artist 30 + album 30 + year 4. */
public class Mp3TrackInfo {

    public static class Mp3TagHolder {
        public String title = "";
        public String artist = "";
        public String album = "";
        public String year = "";
    }

    /** Reads the tag of a file of the given length from the stream's start, then closes the stream. */
    static Mp3TagHolder read(InputStream in, long length) throws IOException {
        Mp3TagHolder tag = new Mp3TagHolder();
        byte[] b = new byte[128];
        try (DataInputStream data = new DataInputStream(in)) {
            if (length < b.length)
                return tag;
            long skip = length - b.length;
            for (long n; skip > 0 && (n = data.skip(skip)) > 0; skip -= n) {
                // skip may stop short; the loop goes on until the tag is reached.
            }
            data.readFully(b);
        }
        if (b[0] == 'T' && b[1] == 'A' && b[2] == 'G') {
            tag.title = text(b, 3, 30);
            tag.artist = text(b, 33, 30);
            tag.album = text(b, 63, 30);
            tag.year = text(b, 93, 4);
        }
        return tag;
    }

    private static String text(byte[] b, int offset, int length) {
        String s = new String(b, offset, length, StandardCharsets.ISO_8859_1);
        int end = s.indexOf('\0');
        return (end < 0 ? s : s.substring(0, end)).trim();
    }
}
