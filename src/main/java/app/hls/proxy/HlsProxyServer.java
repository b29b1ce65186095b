/*
 * Listens on one port on a background accept thread and starts a new thread for each connection;
 * that thread reads the request head, answers and closes the socket, so every request uses its own
 * connection. The constructor only stores values. start opens the port on the accept thread, and
 * stop must come after start because it joins the thread that start created. The running flag is
 * the state shared between threads: the accept loop and every copy loop read it, so stop also cuts
 * off bodies still being sent.
 */
package app.hls.proxy;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import org.json.JSONObject;

import java.io.BufferedReader;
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
import java.util.Iterator;
import java.util.Locale;

/**
 * HTTP proxy for one media URL, run by ProxyService. A request for path and query is fetched from
 * the media URL's scheme, host and port with the media's headers and user agent, and the answer is
 * passed back as it came. Paths under /app/file/proxy/local serve the local file at the rest of the
 * path, such as the subtitle files written to FileUtils.getStoragePath. Each client is served on its
 * own thread.
 */
public class HlsProxyServer implements Runnable {
    private static final String LOCAL_PREFIX = "/app/file/proxy/local";

    private final int port;
    private final String mediaUrl;
    private final String headers;
    private final String userAgent;
    /**
     * This stays null until the accept thread has opened it; if stop comes before that, it has
     * nothing to close.
     */
    private ServerSocket serverSocket;
    /**
     * volatile, so a false written by stop is seen by the accept thread and by every request
     * thread that is copying a body.
     */
    private volatile boolean running;
    private Thread acceptThread;

    public HlsProxyServer(Context context, int port, String mediaUrl, String headers, String userAgent) {
        this.port = port;
        this.mediaUrl = mediaUrl;
        this.headers = headers;
        this.userAgent = userAgent;
    }

    public void start() {
        // The flag is set before the thread starts; otherwise the loop in run could see false and
        // end at once.
        running = true;
        acceptThread = new Thread(this);
        acceptThread.start();
    }

    /**
     * Closing the socket makes the pending accept() throw, which ends the accept loop. The port is
     * free only once that thread has left accept(), so stop() waits for it: a proxy started next
     * on the same port can then listen.
     */
    public void stop() {
        running = false;
        try {
            if (serverSocket != null) serverSocket.close();
            acceptThread.join();
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void run() {
        try {
            // A port already in use throws here; the exception is only logged and the accept
            // thread ends.
            serverSocket = new ServerSocket(port);
            while (running) {
                // This blocks until a client connects or stop closes the socket. A client accepted
                // just before running turned false is still served before the loop ends.
                final Socket socket = serverSocket.accept();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        serveRequest(socket);
                    }
                }).start();
            }
            serverSocket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void serveRequest(Socket socket) {
        InputStream body = null;
        HttpURLConnection connection = null;
        PrintStream out = null;
        boolean answered = false;
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            out = new PrintStream(socket.getOutputStream());
            String path = null, range = null;
            boolean isHead = false;
            String line;
            // "GET /live/index.m3u8?token=1 HTTP/1.1" gives "/live/index.m3u8?token=1".
            while (!TextUtils.isEmpty(line = reader.readLine())) {
                // Only GET and HEAD request lines are recognised; any other method leaves path
                // null and gets the 500 answer below. The loop ends at the blank line after the
                // headers, or at end of stream, where readLine gives null.
                if (line.startsWith("GET /") || line.startsWith("HEAD /")) {
                    int start = line.indexOf('/');
                    int end = line.indexOf(' ', start);
                    // When no space follows the path, as in "GET /a", the rest of the line is the
                    // path.
                    path = end > 0 ? line.substring(start, end) : line.substring(start);
                    isHead = line.startsWith("HEAD");
                } else if (line.toLowerCase(Locale.ENGLISH).startsWith("range:")) {
                    // Only the value is kept, for example "bytes=0-" from "Range: bytes=0-", and
                    // it is sent on to the origin below.
                    range = line.substring(6).trim();
                }
            }
            if (path == null) {
                out.print("HTTP/1.1 500 Internal Server Error\r\n\r\n");
            } else if (path.startsWith(LOCAL_PREFIX)) {
                // The rest of the path is percent-decoded, so
                // "/app/file/proxy/local/data/sub%201.vtt" opens "/data/sub 1.vtt".
                File file = new File(Uri.decode(path.substring(LOCAL_PREFIX.length())));
                if (!file.isFile()) {
                    out.print("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n");
                } else {
                    String name = file.getName();
                    // Because of "> 0", a leading dot does not count, so ".hidden" has no
                    // extension, and "a.VTT" gives "vtt" after lower-casing.
                    String extension = name.lastIndexOf('.') > 0 ? name.substring(name.lastIndexOf('.') + 1) : "";
                    // Local files are always sent whole with 200, and a Range header is ignored
                    // here.
                    writeHead(out, "200 OK", MediaUtils.getMimeType(extension.toLowerCase(Locale.ENGLISH)), file.length(), null);
                    if (!isHead) body = new FileInputStream(file);
                }
            } else {
                URL origin = new URL(mediaUrl);
                // The origin port is -1 when the media URL names none, and URL then uses the
                // scheme's default port; the path keeps its query string.
                URL target = new URL(origin.getProtocol(), origin.getHost(), origin.getPort(), path);
                connection = (HttpURLConnection) target.openConnection();
                connection.setConnectTimeout(15000);
                // A stalled origin makes the read throw after 15 s, which ends this request
                // thread.
                connection.setReadTimeout(15000);
                if (isHead) connection.setRequestMethod("HEAD");
                if (!TextUtils.isEmpty(userAgent)) connection.setRequestProperty("User-Agent", userAgent);
                if (!TextUtils.isEmpty(headers)) {
                    // As in HttpHelper, Range and User-Agent keys of the JSON are not sent.
                    JSONObject json = new JSONObject(headers);
                    Iterator<String> keys = json.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        String lower = key.toLowerCase(Locale.ENGLISH);
                        if (!lower.equals("range") && !lower.equals("user-agent")) {
                            connection.setRequestProperty(key, json.get(key).toString());
                        }
                    }
                }
                // This is set after the JSON headers, so the client's range is the one sent and
                // never one from the stored headers.
                if (range != null) connection.setRequestProperty("Range", range);
                // HttpURLConnection follows same-protocol redirects by default, so this is the
                // final status.
                int status = connection.getResponseCode();
                String message = connection.getResponseMessage();
                // A length of -1, meaning unknown, leaves Content-Length out in writeHead, so the
                // client reads until the connection closes.
                writeHead(out, status + " " + (message != null ? message : ""), connection.getContentType(),
                        connection.getContentLengthLong(), connection.getHeaderField("Content-Range"));
                // An error status has its body in getErrorStream, which can be null; then only the
                // head is sent.
                if (!isHead) body = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            }
            // From here on the head has been sent, so a later failure must not write a second
            // status line.
            answered = true;
            if (body != null) {
                byte[] buffer = new byte[8192];
                int count;
                // Checking running lets stop end long bodies. checkError ends the copy once the
                // client has gone, because PrintStream itself swallows write errors.
                while (running && (count = body.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    if (out.checkError()) break;
                }
            }
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
            // An origin that cannot be reached gets the same bare error as StreamServer's.
            if (out != null && !answered) {
                out.print("HTTP/1.1 500 Internal Server Error\r\n\r\n");
                out.flush();
            }
        } finally {
            try {
                if (body != null) body.close();
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The origin connection is released after the client socket is closed.
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Status line and headers; the connection closes after the body, so no keep-alive.
     */
    private void writeHead(PrintStream out, String status, String contentType, long contentLength, String contentRange) {
        out.print("HTTP/1.1 " + status + "\r\n");
        if (contentType != null) out.print("Content-Type: " + contentType + "\r\n");
        // A negative length means unknown, since getContentLengthLong reports -1 in that case.
        if (contentLength >= 0) out.print("Content-Length: " + contentLength + "\r\n");
        if (contentRange != null) out.print("Content-Range: " + contentRange + "\r\n");
        // The wildcard lets pages from any origin, such as a web player, read the responses.
        out.print("Access-Control-Allow-Origin: *\r\n");
        out.print("Connection: close\r\n\r\n");
        out.flush();
    }
}
