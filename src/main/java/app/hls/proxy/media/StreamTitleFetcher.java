/*
 * Opens one HTTP request per load call asking for ICY metadata, skips the first icy-metaint bytes
 * of audio, reads the length-prefixed block that follows and keeps its StreamTitle value. getTitle
 * returns whatever the last load left, so read it only after load returns.
 */
package app.hls.proxy.media;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the current title of a SHOUTcast/Icecast stream. The request asks for ICY metadata; the
 * server then sends a metadata block after every icy-metaint bytes of audio, and its StreamTitle
 * field is the title.
 */
public class StreamTitleFetcher {
    private final String url;
    private String title = "";

    public StreamTitleFetcher(String url) {
        this.url = url;
    }

    /**
     * Fetches the first metadata block. The title stays "" when the stream sends no metadata or
     * no StreamTitle; metadata characters are kept as ISO-8859-1.
     */
    public void load() throws IOException {
        // Cleared first so a failed or metadata-free load leaves no earlier title behind.
        title = "";
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestProperty("Icy-MetaData", "1");
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        try {
            String metaInt = connection.getHeaderField("icy-metaint");
            if (metaInt == null) return;
            DataInputStream input = new DataInputStream(connection.getInputStream());
            input.readFully(new byte[Integer.parseInt(metaInt.trim())]);
            // The length byte counts 16-byte units: a byte of 3 means 48 bytes, and 0 gives an
            // empty block with no match.
            byte[] metadata = new byte[input.readUnsignedByte() * 16];
            input.readFully(metadata);
            input.close();
            Matcher matcher = Pattern.compile("StreamTitle='(.*?)';").matcher(new String(metadata, "ISO-8859-1"));
            if (matcher.find()) title = matcher.group(1).trim();
        } finally {
            connection.disconnect();
        }
    }

    public String getTitle() {
        return title;
    }
}
