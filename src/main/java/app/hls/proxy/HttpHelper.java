/*
 * Sends HTTP requests with a 15-second connect and read timeout and redirects followed, adding an
 * optional User-Agent and extra headers parsed from a JSON object string. A non-empty parameter
 * map makes the request a POST whose form-encoded body comes from buildQuery; otherwise a GET is
 * sent. openConnection hands back the live connection for the caller to stream from. fetch reads
 * the whole body through readStream and returns the text "error" on failure, which callers compare
 * against.
 */
package app.hls.proxy;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpHelper {
    /**
     * Returns the open connection only for status 200. Any other status (its connection is
     * disconnected) or exception gives null. A returned connection is not disconnected here, so the
     * caller reads and closes it.
     */
    public HttpURLConnection openConnection(String url, HashMap<String, String> params, String headers, String user_agent) {
        try {
            URL target = new URL(url);
            HttpURLConnection con = (HttpURLConnection) target.openConnection();
            con.setInstanceFollowRedirects(true);
            con.setConnectTimeout(15000);
            con.setReadTimeout(15000);
            if(user_agent != null && !user_agent.equals("")) {
                con.setRequestProperty("User-Agent", user_agent);
            }
            // Headers arrive as a JSON object string such as {"Referer":"x"}, and each key becomes
            // a request property set to its value's toString. Range and User-Agent keys are
            // skipped in any letter case, so the user_agent argument is the only source of
            // User-Agent. Malformed JSON is printed and ignored, and the request goes out with the
            // properties already set.
            if(headers != null && !headers.equals("")) {
                JSONObject json;
                try {
                    json = new JSONObject(headers);
                    for (int i = 0; i < json.length(); i++) {
                        if (!json.names().getString(i).toLowerCase(Locale.ENGLISH).equals("range") && !json.names().getString(i).toLowerCase(Locale.ENGLISH).equals("user-agent")) {
                            con.setRequestProperty(json.names().getString(i), json.get(json.names().getString(i)).toString());
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                // No-cache is requested only when no headers string is given; a supplied string,
                // even one that fails to parse, leaves it out.
                con.setRequestProperty("Cache-Control", "no-cache");
            }
            if(params != null && !params.isEmpty()) {
                // The method and doOutput must be set before getOutputStream, and the body must be
                // fully written and closed before getResponseCode sends the request and reads the
                // reply.
                con.setRequestMethod("POST");
                con.setDoInput(true);
                con.setDoOutput(true);
                OutputStream outputStream = con.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
                writer.write(buildQuery(params));
                writer.flush();
                writer.close();
                outputStream.close();
            } else {
                con.setRequestMethod("GET");
            }
            if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
                return con;
            } else {
                con.disconnect();
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Builds the same request as openConnection but reads the body here. The result starts as
     * "error" and is replaced only once the status check passes and readStream returns. Any other
     * status, exception or OutOfMemoryError leaves "error", and finally disconnects the connection
     * in every case.
     */
    public String fetch(String url, HashMap<String, String> params, String headers, String user_agent){
        String data = "error";
        HttpURLConnection con = null;
        try {
            URL target = new URL(url);
            con = (HttpURLConnection) target.openConnection();
            con.setInstanceFollowRedirects(true);
            con.setConnectTimeout(15000);
            con.setReadTimeout(15000);
            if(user_agent != null && !user_agent.equals("")) {
                con.setRequestProperty("User-Agent", user_agent);
            }
            if(headers != null && !headers.equals("")) {
                JSONObject json;
                try {
                    json = new JSONObject(headers);
                    for (int i = 0; i < json.length(); i++) {
                        if (!json.names().getString(i).toLowerCase(Locale.ENGLISH).equals("range") && !json.names().getString(i).toLowerCase(Locale.ENGLISH).equals("user-agent")) {
                            con.setRequestProperty(json.names().getString(i), json.get(json.names().getString(i)).toString());
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                con.setRequestProperty("Cache-Control", "no-cache");
            }
            if(params != null && !params.isEmpty()) {
                con.setRequestMethod("POST");
                con.setDoInput(true);
                con.setDoOutput(true);
                OutputStream outputStream = con.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
                writer.write(buildQuery(params));
                writer.flush();
                writer.close();
                outputStream.close();
            } else {
                con.setRequestMethod("GET");
            }
            final int status = con.getResponseCode();
            // Redirect statuses 301 and 302 are accepted as well, and their response body is read
            // like a 200 body.
            if (status == HttpURLConnection.HTTP_OK || status == HttpURLConnection.HTTP_MOVED_PERM || status == HttpURLConnection.HTTP_MOVED_TEMP) {
                InputStream is = con.getInputStream();
                String contenttype = con.getContentType();
                data = readStream(is, contenttype);
                is.close();
            }
        } catch (Exception | OutOfMemoryError e) {
            e.printStackTrace();
        } finally {
            if (con != null)
                con.disconnect();
        }
        return data;
    }

    /**
     * Joins entries as key=value pairs separated by &, with each side URL-encoded as UTF-8 and
     * spaces turned into +. For example, {"a b":"1&2"} gives "a+b=1%262". Pairs come in HashMap
     * iteration order. A null key or value throws, so openConnection returns null and fetch
     * returns "error".
     */
    private String buildQuery(HashMap<String, String> params) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (first)
                first = false;
            else
                result.append("&");
            result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }
        return result.toString();
    }

    /**
     * The charset comes from the Content-Type parameter, defaulting to UTF-8. For example,
     * "text/html; charset=ISO-8859-1" gives "ISO-8859-1". readLine drops CR, so the result has LF
     * line ends only and is trimmed. An unknown charset gives "", and a read that fails partway
     * gives "error".
     */
    public String readStream(InputStream is, String contenttype) {
        BufferedReader buffreader = null;
        String charset = "UTF-8";
        // Every ';'-separated part is checked, so the last charset= part wins. The prefix test
        // ignores case, but the value is kept as written, including any quotes around it.
        if (contenttype != null) {
            String[] values = contenttype.split(";");
            for (String value : values) {
                value = value.trim();
                if (value.toLowerCase().startsWith("charset=")) {
                    charset = value.substring("charset=".length());
                }
            }
        }
        StringBuilder sb = new StringBuilder();
        try {
            // Closing this reader in finally also closes the wrapped stream, so fetch's later
            // is.close() acts on a closed stream.
            buffreader = new BufferedReader(new InputStreamReader(is, charset), 512);
            String line;
            while ((line = buffreader.readLine()) != null) {
                sb.append(line).append("\n");
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (Exception | OutOfMemoryError e) {
            e.printStackTrace();
            // A body cut off by a timeout or a dropped connection is no result
            return "error";
        } finally {
            if (null != buffreader) {
                try {
                    buffreader.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return sb.toString().trim();
    }
}
