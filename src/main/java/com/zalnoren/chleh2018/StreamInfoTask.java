/*
 * Looks up the status of the SHOUTcast v1 server a stream comes from. It builds the server's
 * /7.html address from the stream URL, fetches the page and hands the text to ShoutcastInfo.parse.
 * Any failure, network or parsing, gives the shared empty() instance. The stream URL is recorded
 * as a STREAM item for the listener.
 */
package com.zalnoren.chleh2018;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/** Reads the SHOUTcast v1 status page (7.html) of the server a stream comes from. */
public class StreamInfoTask extends TrackInfoTask<String, ShoutcastInfo> {

    public StreamInfoTask(TrackInfoTaskListener<ShoutcastInfo> listener) {
        super(listener);
    }

    @Override
    protected ShoutcastInfo doInBackground(String... params) {
        item = new AudioItem(params[0], null, null, AudioItem.Type.STREAM);
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(params[0]);
            connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
            // Each connect and read waits at most 5 s, so a silent server ends in the empty
            // result.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            // SHOUTcast v1 answers 7.html only to browsers; other clients get the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            StringBuilder page = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"))) {
                String line;
                // Lines are joined without separators; parse strips the HTML tags and splits the
                // rest on commas.
                while ((line = reader.readLine()) != null)
                    page.append(line);
            }
            return ShoutcastInfo.parse(page.toString());
        } catch (IOException | RuntimeException ex) {
            return ShoutcastInfo.empty();
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }
}
