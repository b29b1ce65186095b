/*
 * Serves an HLS playlist, remote or local, as one open-ended chunked video/mpeg HTTP response on a
 * local port, so a DLNA renderer can play it as a single stream. start() launches a thread that
 * opens the listening socket. Each such thread accepts one client, starts the next acceptor on the
 * same Runnable, and then serves its own client, so earlier clients keep streaming while one new
 * thread waits in accept(). For a stream.mpeg request, handleClient polls parseM3U8 about every 2
 * s, sends each new segment once, decrypts AES-128 segments in CBC with a key cached across
 * segments, and reports duration and position to the ResultReceiver. The url, key cache and
 * isLiveStream fields are shared by every client thread; stop() clears running so the loops end at
 * their next check, and closes the socket.
 */
package app.hls.proxy;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.util.Log;

import app.media.list.ItemInfo;

import com.velmevel.android.service.TranscodeService;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class DlnaHlsServer implements Runnable {
    /**
     * Read by every accept and client thread. start() sets it before the first thread starts, and
     * stop() clears it, which ends the accept chain, the poll loop and each pipe loop at their
     * next check.
     */
    private volatile boolean running;
    /**
     * Holds the thread most recently set up to wait in accept(). Each new acceptor overwrites it,
     * so stop() joins only that one.
     */
    private volatile Thread acceptThread;
    /**
     * One listening socket shared by all threads. The first run() creates it and later ones reuse
     * it; stop() closes it and sets it to null.
     */
    private ServerSocket serverSocket;

    // Cached AES key of the last key line
    private byte[] key = null;
    /**
     * Holds the whole #EXT-X-KEY line that produced key. A segment whose key line is equal to it
     * reuses key without another download.
     */
    private String lastKeyUrl = null;

    /**
     * Starts true and is only ever cleared, by parseM3U8 when it meets #EXT-X-ENDLIST. It ends the
     * poll loop and selects the seek branch when reporting to the receiver.
     */
    private boolean isLiveStream = true;
    private int port;
    /**
     * parseM3U8 rewrites url to the final address after redirects and then to the chosen variant,
     * so later polls fetch the media playlist directly. headers is a JSON object string of request
     * headers. userAgent is sent as User-Agent only when it is non-empty.
     */
    private String url, headers, userAgent;
    /**
     * Receives bundles with result code 100, carrying duration and position, on each poll that
     * finds segments. It may be null.
     */
    private ResultReceiver receiver;
    /**
     * Used to find the storage path for subtitles and to stop TranscodeService.
     */
    private Context context;

    /**
     * Only stores the arguments; nothing listens until start() is called.
     */
    public DlnaHlsServer(Context context, int port, String url, String headers, String userAgent, ResultReceiver receiver) {
        this.context = context;
        this.port = port;
        this.url = url;
        this.headers = headers;
        this.userAgent = userAgent;
        this.receiver = receiver;
    }

    /**
     * Returns the segments of the current playlist in order. Each carries the last key line seen
     * before it, its #EXTINF line, its resolved URL, and a sequence number counting up from
     * #EXT-X-MEDIA-SEQUENCE (0 when that tag is absent). For a master playlist, it follows the
     * first resolvable variant URI and returns that playlist's segments instead.
     */
    private List<ItemInfo> parseM3U8(){
        List<ItemInfo> list = new ArrayList<>();
        String response = "";
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            response = FileUtils.readFile(url);
        } else {
            HttpHelper httpHelper = new HttpHelper();
            HttpURLConnection connection = httpHelper.openConnection(url, null, headers, userAgent);
            if (connection != null) {
                try {
                    URL finalUrl = connection.getURL();
                    // Rebuilds url from the connection's final URL, so relative entries resolve
                    // against the address reached after redirects. A fragment or user info in that
                    // URL is not copied.
                    String uriStr = finalUrl.getProtocol() + "://" + finalUrl.getHost();
                    // getPort is -1 when the URL uses its scheme's default port, which then stays
                    // implicit.
                    if (finalUrl.getPort() != -1) uriStr += ":" + finalUrl.getPort(); //add port
                    uriStr += finalUrl.getPath();
                    if (finalUrl.getQuery() != null) uriStr += "?" + finalUrl.getQuery(); //add query
                    url = uriStr;

                    InputStream inputStream = connection.getInputStream();
                    response = new HttpHelper().readStream(inputStream, connection.getContentType());
                    inputStream.close();
                    connection.disconnect();
                } catch (Exception e) {
                    // A failed fetch leaves response empty, so this poll returns no segments and
                    // counts as an empty poll.
                    e.printStackTrace();
                }
            }
        }

        //mediaSequence
        int mediaSequence = 0;
        // Only the first match counts. Example: #EXT-X-MEDIA-SEQUENCE:120 numbers the first
        // segment 120 and the next 121.
        Pattern pattern = Pattern.compile("#EXT-X-MEDIA-SEQUENCE:\\s*(\\d+)");
        Matcher matcher = pattern.matcher(response);
        if (matcher.find()) {
            mediaSequence = Integer.parseInt(matcher.group(1));
        }

        //parse
        String keyInf = null, infInf = null, newUrl, streamInf = null;
        // A playlist with CRLF line endings still parses, because each line is trimmed before
        // matching.
        String[] lines = response.split("\n"); // Split the response by lines

        for (String line : lines) {
            String trimmedLine = line.trim();
            if (trimmedLine.startsWith("#EXT-X-KEY:")) {
                keyInf = trimmedLine;
            } else if(trimmedLine.startsWith("#EXT-X-STREAM-INF:")) {
                streamInf = trimmedLine;
            } else if (trimmedLine.startsWith("#EXTINF:")) {
                infInf = trimmedLine;
            } else if (!trimmedLine.startsWith("#")) {
                // Once any #EXT-X-STREAM-INF line has been seen, a URI is taken as a variant
                // playlist. url is replaced and the whole parse restarts on it, so the first
                // resolvable variant wins and the rest of this list is dropped.
                if (streamInf != null) {
                    newUrl = resolveEntry(url, trimmedLine);
                    if (!newUrl.equals("error")) {
                        url = newUrl;
                        return parseM3U8();
                    }
                } else {
                    // A URI is kept only right after an #EXTINF line. Resetting infInf to empty
                    // means a second URI without its own #EXTINF line is ignored.
                    if (infInf != null && !infInf.equals("")) {
                        newUrl = resolveEntry(url, trimmedLine);
                        if (!newUrl.equals("error")) {
                            // handleClient reads these back as getTitle (the key line, null before
                            // any key line), getUrl (the #EXTINF line), getDescription (the
                            // segment URL) and getIndex (the sequence number).
                            list.add(new ItemInfo(
                                keyInf, infInf, newUrl, mediaSequence++
                            ));
                            infInf = "";
                        }
                    }
                }
            } else if (trimmedLine.startsWith("#EXT-X-ENDLIST")) {
                // Marks the list as finished. Nothing sets the flag back, so the poll loop ends
                // after the pass that sees this tag.
                isLiveStream = false;
            }
        }

        return list;
    }

    // Resolves a playlist entry: remote playlists only refer to remote entries,
    // local playlists only to files inside the playlist's folder
    private String resolveEntry(String playlistUrl, String entry) {
        if (playlistUrl.startsWith("http://") || playlistUrl.startsWith("https://")) {
            String resolved = MediaUtils.resolveUrl(playlistUrl, entry);
            if (resolved == null || !(resolved.startsWith("http://") || resolved.startsWith("https://"))) {
                return "error";
            }
            return resolved;
        }
        // folder keeps its trailing slash; a path with no slash gives an empty folder, whose
        // canonical base is the working directory. Example: /sdcard/v/list.m3u8 with entry ../x.ts
        // gives /sdcard/v/../x.ts, canonically /sdcard/x.ts. That lies outside /sdcard/v/, so the
        // result is error.
        String folder = playlistUrl.substring(0, playlistUrl.lastIndexOf("/")+1);
        String resolved = folder + entry;
        try {
            String base = new File(folder.isEmpty() ? "." : folder).getCanonicalPath();
            // The trailing separator stops a sibling folder that shares the prefix, such as
            // /sdcard/v2 against /sdcard/v, from passing the check.
            if (!base.endsWith(File.separator)) base += File.separator;
            if (!new File(resolved).getCanonicalPath().startsWith(base)) {
                return "error";
            }
        } catch (IOException e) {
            return "error";
        }
        return resolved;
    }

    /**
     * running is set before the thread starts, so its run() passes the running check and opens the
     * socket.
     */
    public void start(){
        running = true;

        Thread clientThread = new Thread(this);
        clientThread.start();
    }

    /**
     * Closing the socket makes a thread blocked in accept() throw, which run() catches. Streaming
     * clients see running as false and leave their loops, but they are not joined.
     */
    public void stop() {
        try {
            running = false;
            if (serverSocket != null) {
                serverSocket.close();
                serverSocket = null;
            }
            // The port is free once the accepting thread has left accept(); a server started next
            // on the same port can then listen.
            if (acceptThread != null) {
                // Waits at most 1 s. An interrupt is only printed.
                acceptThread.join(1000);
            }
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Body of every server thread: accept one client, start a new thread on this same Runnable to
     * accept the next, then serve this client until its stream ends.
     */
    @Override
    public void run() {
        try {
            // A thread started just before stop() must not listen again
            if (serverSocket == null && running) {
                // A failure here, such as the port already being in use, goes to the outer catch,
                // which calls stop().
                serverSocket = new ServerSocket(port);
            }

            if (running) {
                Socket socket = null;
                try {
                    // Set before accept() so that stop() can join the thread actually blocked
                    // there.
                    acceptThread = Thread.currentThread();
                    socket = serverSocket.accept();
                    // The next acceptor is started before handleClient, which blocks this thread
                    // for the whole stream.
                    Thread clientThread = new Thread(this);
                    clientThread.start();

                    handleClient(socket);
                    socket.close();
                } catch (Exception e) {
                    // This also catches the exception accept() throws after stop() closes the
                    // socket.
                    e.printStackTrace();
                }

                if(socket != null) {
                    socket.close();
                }
            }

        } catch (Exception e) {
            // A failure outside the per-client block shuts down the whole server, not just this
            // thread.
            stop();
        }
    }

    /**
     * Reads the request headers, then answers stream.mpeg with a chunked 200 response. Unless the
     * request is HEAD, it then runs a loop that polls the playlist, picks a start segment and
     * pipes segments into the response. Any other path gets a 500. Errors are printed and end only
     * this client.
     */
    private void handleClient(Socket socket) {
        Boolean isCaptionInfo = false;
        Boolean isHead = false;
        Boolean isContentFeature = false;
        String data;

        BufferedReader reader;
        PrintStream output;
        SimpleDateFormat dateFormat;
        Calendar calendar;
        ChunkedOutput chunkedOutput;
        InputStream inputStream = null;

        try {
            // Initialize BufferedReader
            reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));

            // Handle GET and HEAD request
            // Finding ?startPosition=xx for seek stream
            String urlPosition = null;
            // Reads up to the blank line that ends the request headers; a null at end of stream
            // also stops the loop. Lines are matched by case-sensitive prefix, so other spellings
            // of the DLNA header names are not recognised.
            while (!TextUtils.isEmpty((data = reader.readLine()))) {
                if (data.startsWith("GET /")) {
                    // Takes the request target without its leading slash, up to the next space.
                    // Example: GET /stream.mpeg?startPosition=90 HTTP/1.1 gives
                    // stream.mpeg?startPosition=90.
                    urlPosition = data.substring(data.indexOf('/') + 1, data.indexOf(' ', data.indexOf('/') + 1));
                    isHead = false;
                } else if (data.startsWith("HEAD /")) {
                    urlPosition = data.substring(data.indexOf('/') + 1, data.indexOf(' ', data.indexOf('/') + 1));
                    isHead = true;
                } else if (data.startsWith("getCaptionInfo.sec:")) {
                    isCaptionInfo = true;
                } else if (data.startsWith("getcontentFeatures.dlna.org:")) {
                    isContentFeature = true;
                }
            }

            // Initialize PrintStream
            output = new PrintStream(socket.getOutputStream());

            // Initialize ChunkedOutput
            chunkedOutput = new ChunkedOutput(output);

            // Prepare for Date Output
            dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);

            // Handle http header
            calendar = Calendar.getInstance();

            // Matches by prefix, so a query string after stream.mpeg is allowed.
            if(urlPosition != null && urlPosition.startsWith("stream.mpeg")) {
                // Requested start position
                Pattern pattern = Pattern.compile("startPosition=(\\d*)");
                Matcher matcher = pattern.matcher(urlPosition);
                double time = 0;
                if (matcher.find()) {
                    try {
                        time = Double.parseDouble(matcher.group(1));
                    } catch (Exception e){
                        // Keep the start at 0
                    }
                }

                // START
                output.print("HTTP/1.1 200 OK\r\n");

                // Server Information
                output.print("Server: nginx\r\n");

                // Date information
                output.print("Date: " + dateFormat.format(calendar.getTime()) + "\r\n");
                // Content Type
                output.print("Content-Type: video/mpeg\r\n");
                // Connection
                output.print("Connection: keep-alive\r\n");
                // Cache Control
                output.print("Cache-Control: no-cache\r\n");

                // CORS headers
                output.print("Access-Control-Allow-Origin: *\r\n");
                output.print("Access-Control-Allow-Credentials: true\r\n");
                output.print("Access-Control-Allow-Methods: GET, HEAD\r\n");
                output.print("Access-Control-Allow-Headers: Content-Type, User-Agent, Cache-Control\r\n");
                output.print("Access-Control-Expose-Headers: Date, Server, Content-Type\r\n");

                // Transfer Encoding
                output.print("Transfer-Encoding: chunked\r\n");
                // X-Content-Type-Options for security
                output.print("X-Content-Type-Options: nosniff\r\n");
                // X-XSS-Protection for XSS filtering
                output.print("X-XSS-Protection: 1; mode=block\r\n");

                // Adds caption headers only when the client sent getCaptionInfo.sec and a
                // subtitle.srt exists in the storage path. The caption URL points at port 3489 on
                // this device's address, with spaces in the path written as %20.
                if (isCaptionInfo) {
                    // Caption
                    String altPath = FileUtils.getStoragePath(context);
                    if(!altPath.equals("error")){
                        File captionFile = new File(altPath + "/subtitle.srt");
                        if (captionFile.exists()) {
                            output.print("contentFeatures.dlna.org: DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=01700000000000000000000000000000\r\n");
                            output.print("CaptionInfo.sec: http://" + MediaUtils.getLocalIpAddress() + ":3489" + captionFile.getAbsolutePath().replace(" ", "%20") + "\r\n");
                        }
                    }
                }

                if (isContentFeature) {
                    //DLNA
                    output.print("contentFeatures.dlna.org: DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=01700000000000000000000000000000\r\n");
                    output.print("TransferMode.DLNA.ORG: Streaming\r\n");
                    output.print("RealTimeInfo.DLNA.ORG: DLNA.ORG_TLAG=*\r\n");
                    //DLNA
                }

                // NEXT
                output.print("\r\n");
                // The headers are flushed before the first segment is fetched, so the renderer
                // sees the 200 at once. After this point, a failure can no longer change the
                // status.
                output.flush();

                // A HEAD request gets only the headers.
                if (!isHead) {
                    // Start sending the m3u8 variant and its segment
                    long lastPoll = 0;
                    int emptyPolls = 0;
                    // Holds hashes of the segment URLs already written on this connection. It lets
                    // each poll of a live list send only new segments, and it grows for the whole
                    // stream.
                    List<String> alreadySent = new ArrayList<>();

                    do {
                        long now = System.currentTimeMillis();
                        // lastPoll is the start time of the last poll. It starts at 0, so the first
                        // pass polls at once. In a do-while, continue re-tests isLiveStream &&
                        // running, so a stop or a finished playlist ends the wait.
                        if (now - lastPoll < 2000) {
                            // Sleep a bit
                            TimeUnit.MILLISECONDS.sleep(2000 - (now - lastPoll));
                            continue;
                        }

                        // Each pass reparses the playlist. After the first pass, url already
                        // points at the media playlist, so the master is not fetched again.
                        List<ItemInfo> list = parseM3U8();

                        if (running) {
                            int len = list.size();
                            int s = 0;
                            // By default only the last five segments are sent. Example: 12
                            // segments give s = 7, so indices 7 to 11 are sent. Later polls skip
                            // anything already in alreadySent, so a live list only adds its new
                            // tail.
                            if (len > 5) s = len - 5;

                            // emptyPolls counts consecutive polls that produced no segments. It is
                            // checked before the new list's size, so after ten empty polls the
                            // next poll stops TranscodeService and ends the stream whatever that
                            // list holds. At one poll per 2 s this takes about 20 s.
                            if (emptyPolls == 10) {
                                context.stopService(new Intent(context, TranscodeService.class));
                                break;
                            }

                            // An empty list does not reset the empty-poll count. lastPoll is set
                            // so the next poll waits the full 2 s.
                            if (len == 0) {
                                emptyPolls++;
                                lastPoll = now;
                                continue;
                            }

                            // Receiver
                            if (isLiveStream && (url.startsWith("http://") || url.startsWith("https://") || !url.contains("playlist.m3u8"))) {
                                if (receiver != null) {
                                    Bundle bundle = new Bundle();
                                    bundle.putDouble("duration", -1);
                                    bundle.putDouble("position", time);
                                    receiver.send(100, bundle);
                                }
                            } else {
                                // Example with three 10 s segments and time 25: duration is 30,
                                // position is 20 (the two whole segments before 25) and the
                                // segment index is 2, so sending starts at the third segment.
                                double dur = getTotalDuration(list);
                                double pos = getPlayedPosition(list, time);
                                double seg = findSegmentIndex(list, time);

                                Log.i("xgetStartPosition", String.valueOf(time));
                                Log.i("xgetDuration", String.valueOf(dur));
                                Log.i("xgetPosition", String.valueOf(pos));
                                Log.i("xgetSegment", String.valueOf(seg));

                                if (receiver != null) {
                                    Bundle bundle = new Bundle();
                                    bundle.putDouble("duration", dur);
                                    bundle.putDouble("position", pos);
                                    receiver.send(100, bundle);
                                }

                                // A time at or past the end yields the last index, and the clamp
                                // to len - 1 keeps s in range. In this branch the seek segment
                                // replaces the last-five start on every poll.
                                int tempS = (int) seg;
                                if (tempS < len) s = tempS;
                                else s = len - 1;
                            }

                            for (int i = s; i < len && running; i++) {
                                // Start sending the segment
                                String realUrl = list.get(i).getDescription();
                                // Check if the segment is already sent!
                                String segmentHash = AppSession.getHash(realUrl);
                                // A skipped segment still triggers a check of the client
                                // connection, so a renderer that has gone away ends the loop.
                                if (alreadySent.contains(segmentHash)) {
                                    // Check for error
                                    if (output.checkError()) {
                                        break;
                                    }
                                    continue;
                                }

                                // The hash is recorded before the download, so a segment whose
                                // download fails is not tried again on later polls.
                                alreadySent.add(segmentHash);

                                // Read the segment
                                // Don't close the stream
                                HttpURLConnection connection = null;
                                try {
                                    if (realUrl.startsWith("http://") || realUrl.startsWith("https://")) {
                                        // Key of the segment
                                        String keyInf = list.get(i).getTitle();
                                        Integer sequence = list.get(i).getIndex();
                                        byte[] segmentIv = null;
                                        byte[] segmentKey;
                                        // keyInf is null for segments that come before any key
                                        // line; those bytes are piped as they arrive.
                                        if (keyInf != null) {
                                            if (lastKeyUrl != null && lastKeyUrl.equals(keyInf)) {
                                                // Same key line as before: reuse the cached key
                                                segmentKey = key;
                                            } else {
                                                // Only a METHOD value beginning with AES-128 is
                                                // decrypted. NONE or any other method clears keyInf,
                                                // which makes the pipe below pass the bytes through
                                                // unchanged.
                                                Matcher methodMatcher = Pattern.compile("METHOD=\"?([^,\"]*)\"?").matcher(keyInf);
                                                if (!methodMatcher.find() || !methodMatcher.group(1).startsWith("AES-128")) {
                                                    // Unsupported method: pass the data through
                                                    segmentKey = null;
                                                    keyInf = null;
                                                } else {
                                                    // Download the key
                                                    segmentKey = null;
                                                    // The key URI is resolved against the segment URL,
                                                    // not the playlist URL.
                                                    Matcher uriMatcher = Pattern.compile("URI=\"?([^\"]*)\"?").matcher(keyInf);
                                                    if (uriMatcher.find()) {
                                                        try {
                                                            String keyUrl = MediaUtils.resolveUrl(realUrl, uriMatcher.group(1));
                                                            if (!keyUrl.equals("error")) {
                                                                HttpURLConnection keyConnection = (HttpURLConnection) new URL(keyUrl).openConnection();
                                                                keyConnection.setInstanceFollowRedirects(true);
                                                                // The 15 s connect and read limits bound how long a
                                                                // stalled key server can hold up this segment.
                                                                keyConnection.setConnectTimeout(15000);
                                                                keyConnection.setReadTimeout(15000);

                                                                // User-Agent
                                                                if (userAgent != null) {
                                                                    if (!userAgent.equals("")) {
                                                                        keyConnection.setRequestProperty("User-Agent", userAgent);
                                                                    }
                                                                }

                                                                // Cookies only go to a key on the segment's host
                                                                if (!new URL(realUrl).getHost().equals(new URL(keyUrl).getHost())) {
                                                                    if (headers != null) {
                                                                        if (!headers.equals("")) {
                                                                            try {
                                                                                JSONObject jsonObject = new JSONObject(headers);
                                                                                for (int o = 0; o < jsonObject.length(); o++) {
                                                                                    if (!jsonObject.names().getString(o).toLowerCase(Locale.ENGLISH).equals("cookie") && !jsonObject.names().getString(o).toLowerCase(Locale.ENGLISH).equals("range") && !jsonObject.names().getString(o).toLowerCase(Locale.ENGLISH).equals("user-agent")) {
                                                                                        keyConnection.setRequestProperty(jsonObject.names().getString(o), jsonObject.get(jsonObject.names().getString(o)).toString());
                                                                                    }
                                                                                }
                                                                            } catch (JSONException e) {
                                                                                e.printStackTrace();
                                                                            }
                                                                        }
                                                                    }
                                                                } else {
                                                                    if (headers != null) {
                                                                        if (!headers.equals("")) {
                                                                            try {
                                                                                JSONObject jsonObject = new JSONObject(headers);
                                                                                for (int o = 0; o < jsonObject.length(); o++) {
                                                                                    if (!jsonObject.names().getString(o).toLowerCase(Locale.ENGLISH).equals("range") && !jsonObject.names().getString(o).toLowerCase(Locale.ENGLISH).equals("user-agent")) {
                                                                                        keyConnection.setRequestProperty(jsonObject.names().getString(o), jsonObject.get(jsonObject.names().getString(o)).toString());
                                                                                    }
                                                                                }
                                                                            } catch (JSONException e) {
                                                                                e.printStackTrace();
                                                                            }
                                                                        }
                                                                    }
                                                                }

                                                                InputStream keyStream = keyConnection.getInputStream();
                                                                byte[] keyChunk = new byte[4096];
                                                                ByteArrayOutputStream keyBuffer = new ByteArrayOutputStream();
                                                                int keyRead;
                                                                while ((keyRead = keyStream.read(keyChunk)) != -1) {
                                                                    keyBuffer.write(keyChunk, 0, keyRead);
                                                                }
                                                                segmentKey = keyBuffer.toByteArray();
                                                                keyStream.close();
                                                                keyConnection.disconnect();
                                                            }
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                }
                                                // Cached under the key line, which is null when the
                                                // method was unsupported, so a later identical
                                                // unsupported line is parsed again.
                                                lastKeyUrl = keyInf;
                                                key = segmentKey;
                                            }
                                            // The IV is worked out for each segment: a line without IV= gives
                                            // each its own sequence number
                                            if (keyInf != null) {
                                                // IV from the key line, else from the media sequence
                                                Matcher ivMatcher = Pattern.compile("IV=\"?([^,\"]*)\"?").matcher(keyInf);
                                                if (ivMatcher.find()) {
                                                    // Example: IV=0x1A2B... strips the leading 0x and
                                                    // converts the remaining hex to bytes. Only a
                                                    // lowercase 0x prefix is removed.
                                                    segmentIv = CryptoUtils.hexToBytes(ivMatcher.group(1).replaceAll("^0x", ""));
                                                } else if (sequence != null) {
                                                    // Example: sequence 255 gives hex ff, which is
                                                    // padded with 30 zeros to 32 digits, so the 16-byte
                                                    // IV is all zero except its last byte, 0xff.
                                                    String hex = Integer.toHexString(sequence);
                                                    int padding = 32 - hex.length();
                                                    StringBuilder builder = new StringBuilder(32);
                                                    for (int p = 0; p < padding; p++) {
                                                        builder.append("0");
                                                    }
                                                    segmentIv = CryptoUtils.hexToBytes(builder.append(hex).toString());
                                                } else {
                                                    // With no IV attribute and no sequence number, the
                                                    // IV is 16 zero bytes.
                                                    segmentIv = new byte[16];
                                                }
                                            }
                                        } else {
                                            segmentKey = null;
                                        }

                                        connection = (HttpURLConnection) new URL(realUrl).openConnection();
                                        connection.setInstanceFollowRedirects(true);
                                        connection.setConnectTimeout(15000);
                                        connection.setReadTimeout(15000);

                                        // User-Agent
                                        if (userAgent != null) {
                                            if (!userAgent.equals("")) {
                                                connection.setRequestProperty("User-Agent", userAgent);
                                            }
                                        }

                                        // Other headers
                                        if (headers != null) {
                                            if (!headers.equals("")) {
                                                try {
                                                    JSONObject jsonObject = new JSONObject(headers);
                                                    for (int o = 0; o < jsonObject.length(); o++) {
                                                        // Every JSON header is copied, including Cookie,
                                                        // except Range and User-Agent, so each segment is
                                                        // fetched whole from its start.
                                                        if (!jsonObject.names().getString(o).toLowerCase(Locale.ENGLISH).equals("range") && !jsonObject.names().getString(o).toLowerCase(Locale.ENGLISH).equals("user-agent")) {
                                                            connection.setRequestProperty(jsonObject.names().getString(o), jsonObject.get(jsonObject.names().getString(o)).toString());
                                                        }
                                                    }
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }

                                        // Get response from server
                                        int responseCode = connection.getResponseCode();

                                        // Only 200 and 206 bodies are piped; a segment with any
                                        // other code is skipped, as the headers are already sent.
                                        if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_PARTIAL) {
                                            // contentLen stays -1 when the header is absent or not
                                            // a number, and that value decides the padding choice
                                            // below.
                                            String l = connection.getHeaderField("Content-Length");
                                            long contentLen = -1;
                                            if (l != null) {
                                                try {
                                                    contentLen = Long.parseLong(l);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }

                                            // Get the input stream
                                            inputStream = connection.getInputStream();

                                            // Pipe the data
                                            byte[] buffer = new byte[4096]; // Adjust buffer size as needed
                                            int bytesRead;
                                            long totalRead = 0;
                                            // Holds the 0 to 15 trailing bytes that did not fill
                                            // an AES block; they are carried into the next read.
                                            byte[] remainingBuffer = new byte[0];

                                            // running is checked after read() returns, so a stop
                                            // takes effect only once the next read completes,
                                            // which can take up to the 15 s read timeout.
                                            while ((bytesRead = inputStream.read(buffer)) != -1 && running) {
                                                if (keyInf == null) {
                                                    // No key line: pass the data through without decryption
                                                    chunkedOutput.write(buffer, 0, bytesRead);
                                                    chunkedOutput.flush();

                                                    // Check if there's an error
                                                    if (chunkedOutput.checkError()) {
                                                        break;
                                                    }
                                                } else {
                                                    // totalRead counts all ciphertext bytes received so
                                                    // far for this segment, for comparison with
                                                    // Content-Length.
                                                    totalRead += bytesRead;
                                                    // Decryption
                                                    byte[] combinedBuffer = new byte[remainingBuffer.length + bytesRead];
                                                    System.arraycopy(remainingBuffer, 0, combinedBuffer, 0, remainingBuffer.length);
                                                    System.arraycopy(buffer, 0, combinedBuffer, remainingBuffer.length, bytesRead);
                                                    // Example: with 8 bytes carried over and a 4096-byte
                                                    // read, combined is 4104 bytes and the remainder is
                                                    // 8, so 4096 bytes are decrypted and 8 carried over.
                                                    int remainder = combinedBuffer.length % 16;
                                                    byte[] bytesToDecrypt = Arrays.copyOfRange(combinedBuffer, 0, combinedBuffer.length - remainder);
                                                    remainingBuffer = (remainder > 0) ? Arrays.copyOfRange(combinedBuffer, combinedBuffer.length - remainder, combinedBuffer.length) : new byte[0];
                                                    // Only decrypt once there is at least one full block
                                                    if (bytesToDecrypt.length >= 16) {
                                                        // PKCS5 padding is stripped only on the read that
                                                        // brings totalRead up to Content-Length, which holds
                                                        // the segment's last block. Every earlier batch, and
                                                        // every batch when the length is unknown, uses
                                                        // NOPADDING so no bytes are removed mid-segment.
                                                        byte[] decryptedBuffer = totalRead == contentLen ? CryptoUtils.decrypt(segmentKey, segmentIv, bytesToDecrypt, "AES/CBC/PKCS5PADDING") : CryptoUtils.decrypt(segmentKey, segmentIv, bytesToDecrypt, "AES/CBC/NOPADDING");

                                                        // A null result from decrypt ends this segment, and
                                                        // the loop moves on to the next one.
                                                        if (decryptedBuffer == null) {
                                                            break;
                                                        }

                                                        // Only set iv if not null
                                                        if (segmentIv != null) segmentIv = Arrays.copyOfRange(bytesToDecrypt, bytesToDecrypt.length - 16, bytesToDecrypt.length);

                                                        chunkedOutput.write(decryptedBuffer, 0, decryptedBuffer.length);
                                                        chunkedOutput.flush();

                                                        // Check if there's an error
                                                        if (chunkedOutput.checkError()) {
                                                            break;
                                                        }
                                                    }
                                                    // Decryption
                                                }
                                            }
                                        }
                                    } else {
                                        // Local file segment
                                        try {
                                            // Local segments are copied as they are; a key line is
                                            // not applied to them.
                                            File file = new File(realUrl);
                                            if (file.exists() && !file.isDirectory()) {
                                                inputStream = new FileInputStream(file);

                                                // Pipe the data
                                                byte[] buffer = new byte[4096]; // Adjust buffer size as needed
                                                int bytesRead;
                                                while ((bytesRead = inputStream.read(buffer)) != -1 && running) {
                                                    // Send the segment
                                                    chunkedOutput.write(buffer, 0, bytesRead);
                                                    chunkedOutput.flush();

                                                    // Check if there's an error
                                                    if (chunkedOutput.checkError()) {
                                                        break;
                                                    }
                                                }
                                                inputStream.close();
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                } finally {
                                    // Disconnects after each remote segment, whether it succeeded
                                    // or failed.
                                    if (connection != null) {
                                        connection.disconnect();
                                    }
                                }

                                // Check for error
                                if (output.checkError()) {
                                    break;
                                }
                            }
                            // Reached only when the list had segments, so emptyPolls counts
                            // consecutive empty polls only.
                            emptyPolls = 0;
                        }

                        // Check for error
                        if (output.checkError()) break;
                        // lastPoll takes the time this pass started, so a pass that took longer than 2
                        // s is followed by an immediate poll.
                        lastPoll = now;
                    } while (isLiveStream && running);
                }
            } else {
                // Any path other than stream.mpeg, or a request with no GET or HEAD line, gets a
                // 500.
                sendServerError(output);
            }

            // Waits half a second before closing the chunked stream. The socket itself is closed
            // by run().
            try {TimeUnit.MILLISECONDS.sleep(500);} catch (Exception e) {e.printStackTrace();}
            // Close streams
            chunkedOutput.close();
            try {reader.close();} catch (IOException e) {e.printStackTrace();}

            // Close InputStream if opened
            if (inputStream != null) {
                try {inputStream.close();} catch (IOException e) {e.printStackTrace();}
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the index of the segment that contains time: the first whose running end is past
     * time, or the last segment when time is at or past the end. Example: durations 10, 10, 10
     * with time 20 give running ends 10, 20, 30, so the index is 2, because an end equal to time
     * does not count as containing it.
     */
    private int findSegmentIndex(List<ItemInfo> list, Double time) {
        int s = -1;
        double totalDuration = 0.0;
        for (ItemInfo inf : list) {
            String infInf = inf.getUrl();
            // The pattern takes the text before the first comma. Example: #EXTINF:9.009,title
            // gives 9.009. A line without a comma is not counted toward the index.
            Pattern pattern = Pattern.compile("#EXTINF:(.*?),");
            Matcher matcher = pattern.matcher(infInf);
            if (matcher.find()) {
                s++;
                try {
                    // An unparseable duration is printed and adds nothing, but the entry still
                    // counts toward the index.
                    totalDuration += Double.parseDouble(matcher.group(1).trim());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (totalDuration > time) {
                    break;
                }
            }
        }
        // An empty list, or one with no matching lines, returns 0.
        if (s < 0) s = 0;
        return s;
    }

    /**
     * Sends only a status line and a blank line, with no body or Content-Length.
     */
    private void sendServerError(PrintStream output) {
        output.print("HTTP/1.1 500 Internal Server Error\r\n\r\n");
        output.flush();
    }

    /**
     * Sums every #EXTINF duration in the list, in seconds as HLS gives them; unparseable values
     * add 0.
     */
    private double getTotalDuration(List<ItemInfo> list){
        double d = 0.0;
        for (ItemInfo inf : list) {
            String infInf = inf.getUrl();
            Pattern pattern = Pattern.compile("#EXTINF:(.*?),");
            Matcher matcher = pattern.matcher(infInf);
            if (matcher.find()) {
                try {
                    d += Double.parseDouble(matcher.group(1).trim());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return d;
    }

    /**
     * Returns the start time of the segment findSegmentIndex picks, so the receiver gets the
     * position that playback actually resumes from, which can be earlier than time. Example:
     * durations 10, 10, 10 with time 25 return 20.
     */
    private double getPlayedPosition(List<ItemInfo> list, Double time){
        double cacheDuration = 0.0;
        for (ItemInfo inf : list) {
            String infInf = inf.getUrl();
            Pattern pattern = Pattern.compile("#EXTINF:(.*?),");
            Matcher matcher = pattern.matcher(infInf);
            if (matcher.find()) {
                try {
                    // Sum of the segments that end before the requested time
                    double nextDuration = Double.parseDouble(matcher.group(1).trim()) + cacheDuration;
                    // Uses > as findSegmentIndex does, so a segment ending exactly at time counts
                    // as played and both methods place the start at the same segment.
                    if (nextDuration > time) break;
                    cacheDuration = nextDuration;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return cacheDuration;
    }
}
