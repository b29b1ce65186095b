/*
 * Serves files under rootDir, plus one bundled asset, over a small HTTP server on a fixed port,
 * handling one request per connection. start() sets running and spawns a thread that runs run().
 * Each run() accepts one connection, starts the next accepting thread and then serves that
 * request, so the chain of threads keeps the port listening until stop() closes the shared
 * ServerSocket. serveRequest parses the request line and a few headers, resolves the path against
 * rootDir, and writes a 200 or 206 response with CORS and optional DLNA headers, followed by the
 * file bytes. Streaming loops poll running, so stop() also cuts off transfers in progress.
 */
package app.hls.proxy;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StreamServer implements Runnable {
    private Context context;
    /**
     * Shared by every accept thread; the first run() creates it and stop() closes it and sets it
     * back to null.
     */
    private ServerSocket serverSocket;
    /**
     * Used as a plain string prefix, so "/data/x/" plus "seg1.ts" gives "/data/x/seg1.ts"; a value
     * without a trailing separator would yield "/data/xseg1.ts".
     */
    private String rootDir;
    private int port;
    /**
     * Volatile so that a stop() on another thread is seen by the accept threads and by the copy
     * loops.
     */
    private volatile boolean running;
    /**
     * The thread currently blocked in accept(), recorded so that stop() can wait for it.
     */
    private volatile Thread acceptThread;

    public StreamServer(final Context context, final int port, final String rootDir) {
        this.context = context;
        this.port = port;
        this.rootDir = rootDir;
    }

    /**
     * Returns at once; the socket is opened on the new thread, so a bind failure shows up there
     * and calls stop() from run's outer catch.
     */
    public void start() {
        running = true;
        new Thread(this).start();
    }

    /**
     * Closing the socket makes a pending accept() throw, which ends the thread chain; the join
     * waits at most one second.
     */
    public void stop() {
        try {
            running = false;
            if(serverSocket != null) {
                serverSocket.close();
                serverSocket = null;
            }
            // The port is free once the accepting thread has left accept(); a server started next
            // on the same port can then listen.
            if(acceptThread != null) {
                acceptThread.join(1000);
            }
        }
        catch (IOException | InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void run() {
        try {
            Socket socket = null;
            // Only the first run() creates the listening socket. Later threads reuse it, so all
            // connections share one port. A thread started just before stop() makes none.
            if(serverSocket == null && running) {
                serverSocket = new ServerSocket(port);
            }
            if(running) {
                try {
                    acceptThread = Thread.currentThread();
                    // Blocks until a client connects or stop() closes the socket.
                    socket = serverSocket.accept();
                    // hand the listening socket to a fresh thread before serving this connection
                    new Thread(this).start();
                    serveRequest(socket);
                    socket.close();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                if(socket != null) {
                    socket.close();
                }
            }
        }
        catch (Exception e) {
            // Any failure opening the socket or closing the connection shuts down the whole
            // server, not just this thread.
            stop();
        }
    }

    /**
     * Reads header lines up to the first empty line or end of stream, then answers. Every branch
     * ends in the finally below, which pauses and closes the streams. A missing or empty path, a
     * path outside rootDir, a missing file, a directory or a bad range each get a bare 500.
     */
    private void serveRequest(final Socket socket) {
        try {
            String requestPath = null;
            Long offset = null, endOffset = null;
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            boolean isHead = false, hasRange = false, isCaptionInfo = false, isContentFeature = false;
            for (; ; ) {
                String line = in.readLine();
                if (TextUtils.isEmpty(line)) {
                    break;
                }

                // "GET /seg1.ts HTTP/1.1" yields requestPath "seg1.ts", without the leading slash.
                if (line.startsWith("GET /")) {
                    int start = line.indexOf('/') + 1;
                    int end = line.indexOf(' ', start);
                    requestPath = line.substring(start, end);
                    isHead = false;
                }
                else if (line.startsWith("HEAD /")) {
                    int start = line.indexOf('/') + 1;
                    int end = line.indexOf(' ', start);
                    requestPath = line.substring(start, end);
                    isHead = true;
                } else if (line.startsWith("getCaptionInfo.sec:")) {
                    isCaptionInfo = true;
                } else if (line.startsWith("getcontentFeatures.dlna.org:")) {
                    isContentFeature = true;
                } else if (line.startsWith("Range:")) {
                    // Only the first range counts: "bytes=100-199,300-" gives offset 100 and
                    // endOffset 199, "bytes=-500" leaves offset null with endOffset 500, and
                    // "bytes=100-" leaves endOffset null.
                    Pattern pattern = Pattern.compile("bytes=(.*?)-(.*?)(,|$)");
                    Matcher matcher = pattern.matcher(line);
                    if (matcher.find()) {
                        try {
                            if (!matcher.group(1).trim().equals(""))
                                offset = Long.valueOf(matcher.group(1).trim());
                            if (!matcher.group(2).trim().equals(""))
                                endOffset = Long.valueOf(matcher.group(2).trim());
                            hasRange = true;
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                            hasRange = false;
                            offset = null;
                            endOffset = null;
                        }
                    }
                }
            }
            InputStream fis = null;
            PrintStream out = new PrintStream(socket.getOutputStream());
            SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
            Calendar calendar  = Calendar.getInstance();
            try {
                if (requestPath == null || requestPath.equals("")) {
                    sendServerError(out);
                    return;
                }

                // The only path served from the app's assets instead of rootDir. Its
                // Content-Length is a fixed literal, not measured from the asset.
                if (requestPath.equals("crossdomain.xml")) {
                    out.print("HTTP/1.1 200 OK\r\n");
                    out.print("Connection: keep-alive\r\n");
                    out.print("Content-Length: 273\r\n");
                    out.print("Content-Type: text/html\r\n");
                    out.print("Date: " + dateFormat.format(calendar.getTime()) + "\r\n");
                    out.print("\r\n");
                    out.flush();

                    fis = context.getAssets().open(requestPath);
                    if (!isHead) {
                        byte[] buff = new byte[4096];
                        int bytes;
                        while ((bytes = fis.read(buff)) != -1) {
                            out.write(buff, 0, bytes);
                            out.flush();
                            if (out.checkError()) {
                                break;
                            }
                        }
                    }
                    return;
                }

                // The path is percent-decoded before lookup, so "my%20clip.ts" opens "my clip.ts";
                // URLDecoder also turns '+' into a space.
                File file = new File(rootDir + URLDecoder.decode(requestPath, "UTF-8"));
                if (!isInsideRoot(file) || !file.exists() || file.isDirectory()) {
                    sendServerError(out);
                    return;
                }

                long fileLength = file.length(), contentLength = fileLength;
                fis = new FileInputStream(file);

                if (hasRange) {
                    if (fileLength < 0) {
                        sendServerError(out);
                        return;
                    }

                    if (offset == null && endOffset == null) {
                        sendServerError(out);
                        return;
                    }
                    else if (offset == null) {
                        // Suffix range: "bytes=-500" on a 2000-byte file gives 1500..1999, and a
                        // suffix longer than the file starts at 0.
                        offset = Math.max(0, fileLength - endOffset);
                        endOffset = fileLength - 1;
                    }
                    else if (endOffset == null) {
                        // Open-ended range: "bytes=100-" on a 2000-byte file gives 100..1999.
                        endOffset = fileLength - 1;
                    }

                    // An end past the last byte is rejected rather than clamped, so "bytes=0-5000"
                    // on a 2000-byte file gets a 500.
                    if (endOffset >= fileLength || offset >= fileLength || offset > endOffset) {
                        sendServerError(out);
                        return;
                    }
                    out.print("HTTP/1.1 206 Partial Content\r\n");
                    out.print("Content-Range: " + "bytes " + offset + "-" + endOffset + "/" + fileLength + "\r\n");
                    // Bounds are inclusive, so 100..199 is 100 bytes.
                    contentLength = endOffset - offset + 1;
                    out.print("Content-Length: " + contentLength + "\r\n");
                }
                else {
                    out.print("HTTP/1.1 200 OK\r\n");
                    if (fileLength >= 0) {
                        out.print("Content-Length: " + contentLength + "\r\n");
                    }
                }

                out.print("Server: nginx\r\n");
                out.print("Date: " + dateFormat.format(calendar.getTime()) + "\r\n");
                out.print("Content-Type: " + mimeType(requestPath)+ "\r\n");
                out.print("Connection: keep-alive\r\n");
                out.print("Accept-Ranges: bytes\r\n");
                out.print("Cache-Control: no-cache\r\n");
                out.print("Access-Control-Allow-Origin: *\r\n");
                out.print("Access-Control-Allow-Credentials: true\r\n");
                out.print("Access-Control-Allow-Methods: GET, HEAD\r\n");
                out.print("Access-Control-Allow-Headers: Content-Type, User-Agent, Cache-Control, Range\r\n");
                out.print("Access-Control-Expose-Headers: Date, Server, Content-Type, Content-Length\r\n");
                out.print("X-Content-Type-Options: nosniff\r\n");
                out.print("X-XSS-Protection: 1; mode=block\r\n");

                // The caption URL is added only when the storage path is not "error" and
                // subtitle.srt exists there. It points back to this server, built from the local
                // IP, the port and the absolute path with spaces written as %20, so a request for
                // it is resolved against rootDir like any other path.
                if(isCaptionInfo) {
                    String path = FileUtils.getStoragePath(context);
                    if(!path.equals("error")) {
                        File subtitleFile = new File(path + "/subtitle.srt");
                        if (subtitleFile.exists()) {
                            out.print("contentFeatures.dlna.org: " + "DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=01700000000000000000000000000000" + "\r\n");
                            String subtitleurl = "http://" + MediaUtils.getLocalIpAddress() + ":" + port + subtitleFile.getAbsolutePath().replace(" ", "%20");
                            out.print("CaptionInfo.sec: " + subtitleurl + "\r\n");
                        }
                    }
                }

                if (isContentFeature) {
                    out.print("contentFeatures.dlna.org: " + "DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=01700000000000000000000000000000" + "\r\n");
                    out.print("TransferMode.DLNA.ORG: Streaming" + "\r\n");
                    out.print("RealTimeInfo.DLNA.ORG: DLNA.ORG_TLAG=*" + "\r\n");
                }

                // The blank line ends the headers; a HEAD request sends nothing after it.
                out.print("\r\n");
                out.flush();

                if(!isHead) {
                    if (hasRange) {
                        // skip() may skip fewer bytes than asked; the count is only logged and the
                        // copy starts from wherever the stream is.
                        long skippedBytes = fis.skip(offset);
                        Log.i("export", String.valueOf(skippedBytes));
                    }
                    int bytes;
                    int bytesToRead = 4096;
                    byte[] buff = new byte[bytesToRead];
                    // The range is copied in 4096-byte reads while at least that much remains,
                    // then with one buffer sized to the rest. For 10000 bytes, two full reads
                    // leave 1808, which go through a 1808-byte buffer.
                    if (hasRange) {
                        long transmitBytes = endOffset - offset + 1;
                        long balanceBytes = transmitBytes;
                        while (balanceBytes >= bytesToRead) {
                            bytes = fis.read(buff);
                            if (bytes == -1) {
                                break;
                            }
                            if(!running) {
                                break;
                            }
                            balanceBytes = balanceBytes - bytes;
                            out.write(buff, 0, bytes);
                            out.flush();
                            if (out.checkError()) {
                                // Zeroing the balance keeps the tail loop from running once the
                                // client has gone.
                                balanceBytes = 0;
                                break;
                            }
                        }
                        if (balanceBytes > 0 && balanceBytes < bytesToRead && running) {
                            buff = new byte[(int) balanceBytes];
                            while (balanceBytes > 0 && (bytes = fis.read(buff)) != -1 && running) {
                                balanceBytes = balanceBytes - bytes;
                                out.write(buff, 0, bytes);
                                out.flush();
                                if (out.checkError()) {
                                    break;
                                }
                            }
                        }
                    } else {
                        // Without a range, the copy runs until end of file, a client write error
                        // or stop().
                        while ((bytes = fis.read(buff)) != -1 && running) {
                            out.write(buff, 0, bytes);
                            out.flush();
                            if (out.checkError()) {
                                break;
                            }
                        }
                    }
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            finally {
                try {
                    // Every request, including errors, waits 500 ms here before its streams are
                    // closed.
                    TimeUnit.MILLISECONDS.sleep(500);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                finally {
                    out.close();
                    try {
                        in.close();
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                    }
                    if (fis != null) {
                        try {
                            fis.close();
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Canonical paths resolve "." and ".." segments, so "../x" under the root fails the check; an
     * empty rootDir is treated as the working directory.
     */
    private boolean isInsideRoot(final File file) throws IOException {
        String base = new File(TextUtils.isEmpty(rootDir) ? "." : rootDir).getCanonicalPath();
        // The trailing separator keeps root "/data/root" from accepting "/data/rootx/a".
        if (!base.endsWith(File.separator)) {
            base = base + File.separator;
        }
        return file.getCanonicalPath().startsWith(base);
    }

    /**
     * Sends only a status line and the blank line that ends the headers. Callers return right after,
     * and the streams are then closed.
     */
    private void sendServerError(final PrintStream out) {
        out.print("HTTP/1.1 500 Internal Server Error\r\n\r\n");
        out.flush();
    }

    /**
     * Takes the text after the last dot, lowercased, so "a/seg.TS" looks up "ts"; a name with no
     * dot, or with only a leading dot such as ".ts", looks up an empty extension.
     */
    private String mimeType(final String filename) {
        if (TextUtils.isEmpty(filename)) {
            return null;
        }
        String extension = "";
        int i;
        i = filename.lastIndexOf(".");
        if(i > 0) {
            extension = filename.substring(i + 1);
        }
        return MediaUtils.getMimeType(extension.toLowerCase(Locale.ENGLISH));
    }
}
