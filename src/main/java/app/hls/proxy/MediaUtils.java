/*
 * Static helpers for a media player app. They turn playlist text (M3U, an XML item list or two
 * JSON channel shapes) into one "MediaList" JSON string, resolve relative stream URLs, and build
 * and prepare ExoPlayer media sources. They also join recorded segments into one file and show
 * consent, permission, rating, tooltip and share UI. getUserAgent feeds both the playlist
 * converter and the country lookup, and buildMediaSource is reached through setupPlayer. The
 * consent status that showConsentForm stores through ConsentInformation is what createAdRequest
 * later reads to decide whether to add the non-personalized flag.
 */
package app.hls.proxy;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.ContextCompat;

import com.velmevel.android.R;
import com.velmevel.android.activity.PermissionSettings;
import com.google.ads.consent.AdProvider;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.Util;
import com.google.android.gms.ads.AdRequest;

import app.media.list.AdProviderAdapter;
import app.media.list.AdProviderItem;
import app.ui.tooltip.TooltipBuilder;
import app.ui.tooltip.TooltipPresenter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has no fields, and every method is static, so nothing is shared between calls except what goes
 * through preferences, ConsentInformation and the platform.
 */
public class MediaUtils {

    /**
     * Turns a playlist entry into an absolute URL against the playlist's own URL. A null or empty
     * target, or any parse failure, gives the string "error" instead of an exception, and absolute
     * http(s) targets pass through unchanged.
     */
    public static String resolveUrl(String baseUrl, String targetUrl) {
        String resolved;

        if (targetUrl == null || targetUrl.equals("")) {
            resolved = "error";
        } else if (targetUrl.startsWith("http://") || targetUrl.startsWith("https://")) {
            resolved = targetUrl;
        } else if (targetUrl.startsWith("//")) {
            try {
                resolved = new URL(baseUrl).getProtocol() + ":" + targetUrl;
            } catch (Exception ex) {
                resolved = "error";
                ex.printStackTrace();
            }
        } else {
            try {
                URL url = new URL(baseUrl);
                // The prefix is the scheme and host, plus the port only when the base writes one.
                // getPort returns -1 for an unwritten port, which the > 0 check leaves out.
                String basePrefix = url.getProtocol() + "://" + url.getHost();
                if (url.getPort() > 0) {
                    basePrefix = basePrefix + ":" + url.getPort();
                }

                // A leading slash means a path from the host root, so the base path is dropped
                // entirely.
                if (targetUrl.startsWith("/")) {
                    resolved = basePrefix + targetUrl;
                } else {
                    String path = url.getPath();
                    String dir = path.substring(0, path.lastIndexOf("/") + 1);
                    String combined = dir + targetUrl;
                    File file = new File(combined);
                    resolved = basePrefix + file.getCanonicalPath();
                }
            } catch (Exception ex) {
                resolved = "error";
                ex.printStackTrace();
            }
        }

        return resolved;
    }

    /**
     * Walks the network interfaces and returns the first non-loopback IPv4 address in enumeration
     * order, as dotted text, passing over IPv6 addresses. It returns "error" when none exists or
     * the enumeration throws.
     */
    public static String getLocalIpAddress() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();

            while (interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                Enumeration<InetAddress> addresses = networkInterface.getInetAddresses();
                while (addresses.hasMoreElements()) {
                    InetAddress inetAddress = addresses.nextElement();
                    if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
                        return inetAddress.getHostAddress();
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return "error";
    }

    /**
     * Offers a jump to the PermissionSettings screen. OK starts that activity from the given
     * context, and Cancel only closes the dialog because its listener does nothing.
     */
    public static void showPermissionDialog(final Context context) {
        DialogInterface.OnClickListener buttonOK = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                context.startActivity(new Intent(context, PermissionSettings.class));
            }
        };

        DialogInterface.OnClickListener buttonCancel = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        };

        AppSession.showAlertDialog(context, context.getString(R.string.permissionsettings_Popup_Title),
                context.getString(R.string.permissionsettings_Popup_Message),
                context.getString(android.R.string.ok),
                buttonOK,
                context.getString(android.R.string.cancel),
                buttonCancel);
    }

    /**
     * Queries a geolocation web service with the app's current user agent. It hands back the raw
     * response only when the text contains "country_code"; any other reply becomes "error".
     */
    public static String fetchCountryInfo(Context context, final SharedPreferences prefs_) {
        String apiUrl = "https://api.ip2location.com/v2/?key=demo&lang=en&package=WS24&addon=continent,country,region,city,geotargeting,country_groupings,time_zone_info";

        HttpHelper httpHelper = new HttpHelper();
        String response = httpHelper.fetch(apiUrl, null, null, getUserAgent(context, prefs_));

        String result;
        if (response.contains("country_code")) {
            result = response;
        } else {
            result = "error";
        }

        return result;
    }

    /**
     * Maps a lower-case file extension without its dot to a MIME type. The switch compares
     * exactly, so "MP4" or ".mp4" fall through to application/octet-stream, and a null extension
     * throws NullPointerException, as any switch on a null String does.
     */
    static String getMimeType(String extension) {
        String mimeType;

        switch (extension) {
            case "gif":
                mimeType = "image/gif";
                break;
            case "jpeg":
                mimeType = "image/jpeg";
                break;
            case "jpg":
                mimeType = "image/jpeg";
                break;
            case "png":
                mimeType = "image/png";
                break;
            case "3g2":
                mimeType = "video/3gpp2";
                break;
            case "3gp":
                mimeType = "video/3gpp";
                break;
            case "asf":
                mimeType = "video/x-ms-asf";
                break;
            case "avi":
                mimeType = "video/x-msvideo";
                break;
            case "divx":
                mimeType = "video/divx";
                break;
            case "flv":
                mimeType = "video/x-flv";
                break;
            case "m3u8":
                mimeType = "application/vnd.apple.mpegurl";
                break;
            case "m4v":
                mimeType = "video/x-m4v";
                break;
            case "mkv":
                mimeType = "video/x-mkv";
                break;
            case "mp3":
                mimeType = "audio/mp3";
                break;
            case "mp4":
                mimeType = "video/mp4";
                break;
            case "mpd":
                mimeType = "application/dash+xml";
                break;
            case "mov":
                mimeType = "video/quicktime";
                break;
            case "dat":
                mimeType = "video/mpeg";
                break;
            case "mpeg":
                mimeType = "video/mpeg";
                break;
            case "mpg":
                mimeType = "video/mpeg";
                break;
            case "vob":
                mimeType = "video/mpeg";
                break;
            case "mts":
                mimeType = "video/vnd.dlna.mpeg-tts";
                break;
            case "rm":
                mimeType = "application/vnd.rn-realmedia";
                break;
            case "rmvb":
                mimeType = "application/vnd.rn-realmedia-vbr";
                break;
            case "srt":
                mimeType = "text/srt";
                break;
            case "ts":
                mimeType = "video/mp2t";
                break;
            case "wmv":
                mimeType = "video/x-ms-wmv";
                break;
            case "vtt":
                mimeType = "text/vtt";
                break;
            case "txt":
                mimeType = "text/plain";
                break;
            default:
                mimeType = "application/octet-stream";
                break;
        }

        return mimeType;
    }

    /**
     * Both branches cap ad content at rating "G" through the AdMob network extras. Only a stored
     * status of NON_PERSONALIZED also adds "npa"="1", which asks for non-personalized ads. Every
     * other status, including unknown, gets the request without it.
     */
    public static AdRequest createAdRequest(Context context) {
        AdRequest adRequest;

        if (ConsentInformation.getInstance(context).getConsentStatus() == ConsentStatus.NON_PERSONALIZED) {
            Bundle extras = new Bundle();
            extras.putString("max_ad_content_rating", "G");
            extras.putString("npa", "1");

            AdRequest.Builder adBuilder = new AdRequest.Builder();
            adBuilder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
            adRequest = adBuilder.build();
        } else {
            Bundle extras = new Bundle();
            extras.putString("max_ad_content_rating", "G");

            AdRequest.Builder adBuilder = new AdRequest.Builder();
            adBuilder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
            adRequest = adBuilder.build();
        }

        return adRequest;
    }

    // Converts an M3U playlist, an XML item list or a JSON channel list into a "MediaList" JSON string
    public static String parsePlaylist(Context context, final SharedPreferences prefs_, String source) {
        // Trimming first lets leading whitespace or blank lines not hide the format marker. A
        // #EXTM3U prefix goes to the M3U branch at the end, a <?xml prefix goes to the regex-based
        // XML reader, and anything else is tried as JSON.
        String content = source.trim();
        String result;
        JSONObject jsonObject;

        try {
            if (!content.startsWith("#EXTM3U")) {
                if (content.startsWith("<?xml")) {
                    JSONArray mediaList = new JSONArray();

                    // These patterns are applied without DOTALL, so "." does not cross line
                    // breaks. Each <item>...</item>, and each tag inside it, must therefore sit on
                    // one line to be seen. The reluctant groups stop at the first matching closing
                    // tag.
                    String itemPattern = "<item>(.*?)</item>";
                    String titlePattern = "<title>(.*?)</title>";
                    String thumbnailPattern = "<thumbnail>(.*?)</thumbnail>";
                    String linkPattern = "<link>(.*?)</link>";
                    String urlPattern = "url=(.*?)$";

                    Pattern rxItemPattern = Pattern.compile(itemPattern);
                    Matcher rxItemMatcher = rxItemPattern.matcher(content);

                    // Per-item scratch values, cleared at the end of the loop body so that a tag
                    // missing from one item does not inherit the previous item's value.
                    String tempTitleName = "";
                    String tempTitleNo = "";
                    String tempImageUrl = "";
                    String tempUrl = "";

                    while (rxItemMatcher.find()) {
                        String item = rxItemMatcher.group(1);

                        Pattern rxTitlePattern = Pattern.compile(titlePattern);
                        Matcher rxTitleMatcher = rxTitlePattern.matcher(item);
                        if (rxTitleMatcher.find()) {
                            tempTitleName = rxTitleMatcher.group(1);
                            tempTitleNo = AppSession.getHash(tempTitleName);
                        }

                        Pattern rxThumbnailPattern = Pattern.compile(thumbnailPattern);
                        Matcher rxThumbnailMatcher = rxThumbnailPattern.matcher(item);
                        if (rxThumbnailMatcher.find()) {
                            tempImageUrl = rxThumbnailMatcher.group(1);
                        }

                        Pattern rxLinkPattern = Pattern.compile(linkPattern);
                        Matcher rxLinkMatcher = rxLinkPattern.matcher(item);
                        if (rxLinkMatcher.find()) {
                            String link = rxLinkMatcher.group(1);

                            Pattern rxUrlPattern = Pattern.compile(urlPattern);
                            Matcher rxUrlMatcher = rxUrlPattern.matcher(link);
                            if (rxUrlMatcher.find()) {
                                tempUrl = rxUrlMatcher.group(1);
                            }
                        }

                        try {
                            // An item is written only when it has both a title and a URL. The
                            // other fields get fixed defaults (default player, controls "true",
                            // direct open) plus the current user agent, giving every entry the
                            // same key set as the JSON branches.
                            if (!tempTitleName.equals("") && !tempUrl.equals("")) {
                                JSONObject jsonObjectMedia = new JSONObject();
                                jsonObjectMedia.put("MediaNo", tempTitleNo);
                                jsonObjectMedia.put("MediaName", tempTitleName);
                                jsonObjectMedia.put("CategoryNo", "");
                                jsonObjectMedia.put("CategoryName", "");
                                jsonObjectMedia.put("Description", "");
                                jsonObjectMedia.put("MediaLogo", tempImageUrl);
                                jsonObjectMedia.put("MediaUrl", tempUrl);
                                jsonObjectMedia.put("MediaType", "");
                                jsonObjectMedia.put("PlayerType", "defaultplayer");
                                jsonObjectMedia.put("PlayerControl", "true");
                                jsonObjectMedia.put("OpenType", "direct");
                                jsonObjectMedia.put("PatternText", "");
                                jsonObjectMedia.put("StaticText", "");
                                jsonObjectMedia.put("LinkIndex", "");
                                jsonObjectMedia.put("Headers", "");
                                jsonObjectMedia.put("UserAgent", getUserAgent(context, prefs_));
                                jsonObjectMedia.put("LastUpdate", "");
                                mediaList.put(jsonObjectMedia);
                            }
                        } catch (Exception ex1) {
                            ex1.printStackTrace();
                            continue;
                        }

                        tempTitleName = "";
                        tempTitleNo = "";
                        tempImageUrl = "";
                        tempUrl = "";
                    }

                    jsonObject = new JSONObject();
                    try {
                        jsonObject.put("MediaList", mediaList);
                    } catch (Exception ex1) {
                        ex1.printStackTrace();
                    }

                    result = jsonObject.toString();
                } else {
                    try {
                        // For JSON input, two recognized shapes are mapped field by field onto the
                        // MediaList keys. getString throws when an expected key is missing, and
                        // the catch below then returns the input text unchanged. One incomplete
                        // channel therefore yields the original text rather than a partial list.
                        JSONObject jsonContent = new JSONObject(content);
                        if (jsonContent.has("Kanallar")) {
                            // getString yields the array's JSON text whether the value is a real
                            // array or a string holding one, and the JSONArray constructor then
                            // parses that text, so both encodings are accepted.
                            JSONArray channels = new JSONArray(jsonContent.getString("Kanallar"));
                            JSONArray mediaList = new JSONArray();

                            // Channels are converted in array order, so the output list keeps the
                            // source order.
                            for (int i = 0, len = channels.length(); i < len; i++) {
                                JSONObject channelObj = channels.getJSONObject(i);
                                JSONObject mediaObj = new JSONObject();

                                mediaObj.put("MediaNo", channelObj.getString("KanalNo"));
                                mediaObj.put("MediaName", channelObj.getString("KanalAdi"));
                                mediaObj.put("CategoryNo", channelObj.getString("KategoriNo"));
                                mediaObj.put("CategoryName", channelObj.getString("KategoriAdi"));
                                mediaObj.put("Description", channelObj.getString("Aciklama"));
                                mediaObj.put("MediaLogo", channelObj.getString("KanalLogo"));
                                mediaObj.put("MediaUrl", channelObj.getString("ServerUrl"));
                                // MediaType is not taken from the input; it is left empty in the
                                // output.
                                mediaObj.put("MediaType", "");

                                mediaObj.put("PlayerType", channelObj.getString("PlayerType"));
                                mediaObj.put("PlayerControl", channelObj.getString("PlayerControl"));
                                mediaObj.put("OpenType", channelObj.getString("OpenType"));
                                mediaObj.put("PatternText", channelObj.getString("PatternText"));
                                mediaObj.put("StaticText", channelObj.getString("StaticText"));
                                mediaObj.put("LinkIndex", channelObj.getString("LinkIndex"));

                                mediaObj.put("Headers", channelObj.getString("Headers"));
                                mediaObj.put("UserAgent", channelObj.getString("UserAgent"));
                                mediaObj.put("LastUpdate", channelObj.getString("SonGuncellemeTarihi"));

                                mediaList.put(mediaObj);
                            }

                            jsonObject = new JSONObject();
                            try {
                                jsonObject.put("MediaList", mediaList);
                            } catch (Exception ex1) {
                                ex1.printStackTrace();
                            }

                            result = jsonObject.toString();
                        } else if (jsonContent.has("Y")) {
                            JSONArray channels = new JSONArray(jsonContent.getString("Y"));
                            JSONArray mediaList = new JSONArray();

                            for (int i = 0, len = channels.length(); i < len; i++) {
                                JSONObject channelObj = channels.getJSONObject(i);
                                JSONObject mediaObj = new JSONObject();

                                mediaObj.put("MediaNo", channelObj.getString("A"));
                                mediaObj.put("MediaName", channelObj.getString("B"));
                                mediaObj.put("CategoryNo", channelObj.getString("C"));
                                mediaObj.put("CategoryName", channelObj.getString("D"));
                                mediaObj.put("Description", channelObj.getString("E"));
                                mediaObj.put("MediaLogo", channelObj.getString("F"));
                                mediaObj.put("MediaUrl", channelObj.getString("G"));
                                mediaObj.put("MediaType", "");

                                mediaObj.put("PlayerType", channelObj.getString("H"));
                                mediaObj.put("PlayerControl", channelObj.getString("I"));
                                mediaObj.put("OpenType", channelObj.getString("J"));
                                mediaObj.put("PatternText", channelObj.getString("K"));
                                mediaObj.put("StaticText", channelObj.getString("L"));
                                mediaObj.put("LinkIndex", channelObj.getString("M"));

                                mediaObj.put("Headers", channelObj.getString("R"));
                                mediaObj.put("UserAgent", channelObj.getString("N"));
                                mediaObj.put("LastUpdate", channelObj.getString("O"));

                                mediaList.put(mediaObj);
                            }

                            jsonObject = new JSONObject();
                            try {
                                jsonObject.put("MediaList", mediaList);
                            } catch (Exception ex1) {
                                ex1.printStackTrace();
                            }

                            result = jsonObject.toString();
                        } else {
                            result = content;
                        }
                    } catch (Exception ex1) {
                        result = content;
                        ex1.printStackTrace();
                    }
                }
            } else {
                JSONArray mediaList = new JSONArray();

                // Splitting on "\n" and then trimming each line also strips a trailing "\r", so
                // playlists with CRLF line endings parse the same.
                String[] lines = content.split("\n");

                String categoryPattern = "group-title=\"(.*?)\"";
                String titlePattern = "#EXTINF:(.*),(.*?)$";
                String logoPattern = "tvg-logo=\"(.*?)\"";

                Pattern rxCategoryPattern = Pattern.compile(categoryPattern);
                Pattern rxTitlePattern = Pattern.compile(titlePattern);
                Pattern rxLogoPattern = Pattern.compile(logoPattern);

                // These values carry over from an #EXTINF line to the next URL line and are reset
                // after each entry is written. A URL line with no #EXTINF before it therefore
                // produces an entry with an empty name and number.
                String tempTitleName = "";
                String tempTitleNo = "";
                String tempCategoryName = "";
                String tempCategoryNo = "";
                String tempUrl = "";
                String tempImageUrl = "";

                for (String line : lines) {
                    line = line.trim();

                    if (!line.equals("")) {
                        Matcher rxTitleMatcher = rxTitlePattern.matcher(line);
                        if (rxTitleMatcher.find()) {
                            Matcher rxCategoryMatcher = rxCategoryPattern.matcher(rxTitleMatcher.group(1));
                            Matcher rxLogoMatcher = rxLogoPattern.matcher(rxTitleMatcher.group(1));

                            // A missing group-title clears both category fields. An empty one sets
                            // the name to empty and skips hashing.
                            if (rxCategoryMatcher.find()) {
                                tempCategoryName = rxCategoryMatcher.group(1);
                                if (!tempCategoryName.equals("")) {
                                    tempCategoryNo = AppSession.getHash(tempCategoryName);
                                }
                            } else {
                                tempCategoryName = "";
                                tempCategoryNo = "";
                            }

                            tempImageUrl = rxLogoMatcher.find() ? rxLogoMatcher.group(1) : "";

                            tempTitleName = rxTitleMatcher.group(2);
                            tempTitleNo = AppSession.getHash(tempTitleName);
                        } else if (!line.startsWith("#")) {
                            tempUrl = line;

                            try {
                                JSONObject jsonObjectMedia = new JSONObject();
                                jsonObjectMedia.put("MediaNo", tempTitleNo);
                                jsonObjectMedia.put("MediaName", tempTitleName);
                                jsonObjectMedia.put("CategoryNo", tempCategoryNo);
                                jsonObjectMedia.put("CategoryName", tempCategoryName);
                                jsonObjectMedia.put("Description", tempCategoryName);
                                jsonObjectMedia.put("MediaLogo", tempImageUrl);
                                jsonObjectMedia.put("MediaUrl", tempUrl);
                                jsonObjectMedia.put("MediaType", "");
                                jsonObjectMedia.put("PlayerType", "defaultplayer");
                                jsonObjectMedia.put("PlayerControl", "true");
                                jsonObjectMedia.put("OpenType", "direct");
                                jsonObjectMedia.put("PatternText", "");
                                jsonObjectMedia.put("StaticText", "");
                                jsonObjectMedia.put("LinkIndex", "");
                                jsonObjectMedia.put("Headers", "");
                                jsonObjectMedia.put("UserAgent", getUserAgent(context, prefs_));
                                jsonObjectMedia.put("LastUpdate", "");
                                mediaList.put(jsonObjectMedia);
                            } catch (Exception ex1) {
                                ex1.printStackTrace();
                                continue;
                            }

                            tempTitleName = "";
                            tempTitleNo = "";
                            tempCategoryName = "";
                            tempCategoryNo = "";
                            tempUrl = "";
                            tempImageUrl = "";
                        }
                    }
                }

                jsonObject = new JSONObject();
                try {
                    jsonObject.put("MediaList", mediaList);
                } catch (Exception ex1) {
                    ex1.printStackTrace();
                }

                result = jsonObject.toString();
            }
        } catch (OutOfMemoryError ex) {
            // Too large to parse: fall back to an empty media list
            jsonObject = new JSONObject();
            try {
                jsonObject.put("MediaList", new JSONArray());
            } catch (Exception ex1) {
                ex1.printStackTrace();
            }

            result = jsonObject.toString();
        }

        return result;
    }

    /**
     * The user agent saved under "DefaultUserAgent" wins; an absent or empty value falls back to
     * the app's phone user-agent string resource.
     */
    public static String getUserAgent(Context context, final SharedPreferences prefs_) {
        String userAgent = prefs_.getString("DefaultUserAgent", "");
        if (userAgent == null || userAgent.equals("")) {
            userAgent = context.getString(R.string.settings_AndroidPhoneUserAgent);
        }

        return userAgent;
    }

    /**
     * Current local time as day.month.year hours:minutes:seconds on a 24-hour clock, formatted
     * with the device's default locale.
     */
    public static String getCurrentTimestamp() {
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault());
        Date date = new Date();
        return sdf.format(date);
    }

    /**
     * Splits milliseconds into hours, minutes and seconds, dropping the sub-second part; hours
     * appear only when non-zero and do not wrap at 24. For example, 3725000 ms gives 3725 s, then
     * 5 s and 62 min, then 2 min and 1 h, printed as "01:02:05", while 65000 ms prints "01:05".
     * Locale.ENGLISH keeps the digits ASCII whatever the device locale.
     */
    public static String formatDuration(int ms) {
        int x = ms / 1000;
        int seconds = x % 60;
        x /= 60;
        int minutes = x % 60;
        x /= 60;
        int hours = x;

        String formattedDuration;
        if (hours > 0) {
            formattedDuration = String.format(Locale.ENGLISH, "%02d:%02d:%02d", hours, minutes, seconds);
        } else {
            formattedDuration = String.format(Locale.ENGLISH, "%02d:%02d", minutes, seconds);
        }

        return formattedDuration;
    }

    /**
     * Reads an "H:M:S" string, so "01:02:05" becomes 3600 + 120 + 5 = 3725. A missing or
     * non-numeric field stops parsing there: fields already read keep their values, the rest stay
     * 0, and the exception is only logged.
     */
    public static int parseDurationToSeconds(String duration) {
        String[] timeSegments = duration.split(":");

        int hours = 0;
        int minutes = 0;
        int seconds = 0;

        try {
            hours = Integer.parseInt(timeSegments[0]);
            minutes = Integer.parseInt(timeSegments[1]);
            seconds = Integer.parseInt(timeSegments[2]);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return hours * 60 * 60 + minutes * 60 + seconds;
    }

    /**
     * Chooses an ExoPlayer source type from the URI scheme and, for http, from the extension or
     * the URI text. An empty user agent is replaced by ExoPlayer's default built from the app
     * name.
     */
    private static com.google.android.exoplayer2.source.MediaSource buildMediaSource(Context context, String uri, String extension, String headersJson, String userAgent) {
        if (userAgent == null || userAgent.equals("")) {
            userAgent = Util.getUserAgent(context, context.getString(R.string.app_name));
        }

        com.google.android.exoplayer2.source.BaseMediaSource mediaSource;

        // This branch covers both http and https because only the prefix is checked. Extra headers
        // are set on the factory's default request properties, so they go with each request its
        // data sources make for this media.
        if (uri.startsWith("http")) {
            HttpDataSource.Factory dataSourceFactory = new com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory(userAgent);

            if (headersJson != null && !headersJson.equals("")) {
                try {
                    JSONObject jsonObject = new JSONObject(headersJson);
                    // Extra request headers; "Range" and "User-Agent" are skipped
                    for (int i = 0, len = jsonObject.length(); i < len; i++) {
                        String key = "";
                        String value = "";

                        if (!jsonObject.names().getString(i).toLowerCase(Locale.ENGLISH).equals("range") &&
                                !jsonObject.names().getString(i).toLowerCase(Locale.ENGLISH).equals("user-agent")) {
                            key = jsonObject.names().getString(i);
                            // Values are converted with toString, so numbers or nested objects are
                            // sent as their text form. A malformed headers string is only logged,
                            // and the source is built without extra headers.
                            value = jsonObject.get(jsonObject.names().getString(i)).toString();
                            dataSourceFactory.getDefaultRequestProperties().set(key, value);
                        }
                    }
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }

            // ".m3u8" anywhere in the URI, including its query, or an explicit "m3u8" extension
            // selects HLS. ".mpd" selects DASH, and anything else is a progressive file left to
            // the extractors. HLS is tested first, so a URI containing both markers plays as HLS.
            if (uri.contains(".m3u8") || (extension != null && extension.equals("m3u8"))) {
                mediaSource = new com.google.android.exoplayer2.source.hls.HlsMediaSource.Factory(dataSourceFactory).createMediaSource(Uri.parse(uri));
            } else if (uri.contains(".mpd") || (extension != null && extension.equals("mpd"))) {
                mediaSource = new com.google.android.exoplayer2.source.dash.DashMediaSource.Factory(
                        new com.google.android.exoplayer2.source.dash.DefaultDashChunkSource.Factory(dataSourceFactory),
                        dataSourceFactory).createMediaSource(Uri.parse(uri));
            } else {
                mediaSource = new com.google.android.exoplayer2.source.ExtractorMediaSource.Factory(dataSourceFactory).createMediaSource(Uri.parse(uri));
            }
        } else if (uri.startsWith("rtmp")) {
            com.google.android.exoplayer2.ext.rtmp.RtmpDataSourceFactory dataSourceFactory = new com.google.android.exoplayer2.ext.rtmp.RtmpDataSourceFactory();
            mediaSource = new com.google.android.exoplayer2.source.ExtractorMediaSource.Factory(dataSourceFactory).createMediaSource(Uri.parse(uri));
        } else {
            // Non-network URIs such as files or content URIs take this path. The extension
            // argument is ignored and only the URI text decides between HLS and DASH, and the
            // headers are not applied.
            com.google.android.exoplayer2.upstream.DefaultDataSourceFactory dataSourceFactory = new com.google.android.exoplayer2.upstream.DefaultDataSourceFactory(context, userAgent);

            if (uri.contains(".m3u8")) {
                mediaSource = new com.google.android.exoplayer2.source.hls.HlsMediaSource.Factory(dataSourceFactory).createMediaSource(Uri.parse(uri));
            } else if (uri.contains(".mpd")) {
                mediaSource = new com.google.android.exoplayer2.source.dash.DashMediaSource.Factory(
                        new com.google.android.exoplayer2.source.dash.DefaultDashChunkSource.Factory(dataSourceFactory),
                        dataSourceFactory).createMediaSource(Uri.parse(uri));
            } else {
                mediaSource = new com.google.android.exoplayer2.source.ExtractorMediaSource.Factory(dataSourceFactory).createMediaSource(Uri.parse(uri));
            }
        }

        return mediaSource;
    }

    /**
     * Builds the source and prepares the player with it. Playback starts at once only when
     * autoPlay is exactly "true"; otherwise playWhenReady keeps whatever value it had. autoPlay
     * must not be null.
     */
    public static void setupPlayer(Context context, final SimpleExoPlayer player, final String uri, final String extension, final String headersJson, final String userAgent, final String autoPlay) {
        com.google.android.exoplayer2.source.MediaSource mediaSource = buildMediaSource(context, uri, extension, headersJson, userAgent);
        player.prepare(mediaSource);
        if (autoPlay.equals("true")) {
            player.setPlayWhenReady(true);
        }
    }

    /**
     * From Android O on, startForegroundService is used, and the started service must then call
     * startForeground within the platform's time limit; older versions use plain startService.
     */
    public static void startServiceCompat(Context context, Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    /**
     * Shows a non-cancelable consent dialog whose Accept and Reject buttons store PERSONALIZED or
     * NON_PERSONALIZED and then call the callback with an empty Message. dismiss is called only
     * from those two buttons.
     */
    public static void showConsentForm(final Activity activity,
                                       List<AdProvider> providers,
                                       final ConsentInformation consentInformation,
                                       final Handler.Callback callback) {
        // Copies each provider's id, name and privacy policy URL into list items. The list order
        // matches the ListView positions that the item-click handler below indexes into.
        final List<AdProviderItem> adProviderList = new ArrayList<>();
        for(AdProvider provider : providers) {
            adProviderList.add(new AdProviderItem(provider.getId(), provider.getName(), provider.getPrivacyPolicyUrlString()));
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setCancelable(false);
        builder.setView(R.layout.dialog_admob_consentform);
        final AlertDialog dialog = builder.create();
        // The view lookups come after show because the dialog installs its content view when
        // shown; before that, findViewById finds nothing.
        dialog.show();

        LinearLayout adMobConsentForm = dialog.findViewById(R.id.adMobConsentForm);
        RelativeLayout adMobProviderLayout = dialog.findViewById(R.id.adMobProviderLayout);
        ListView adProviders = dialog.findViewById(R.id.adProviders);
        Button accept = dialog.findViewById(R.id.accept);
        Button back = dialog.findViewById(R.id.back);
        Button reject = dialog.findViewById(R.id.reject);

        TextView description = dialog.findViewById(R.id.description);
        TextView details = dialog.findViewById(R.id.details);
        TextView information = dialog.findViewById(R.id.information);

        // Listeners and texts are set only when every expected view exists in the layout.
        if (adMobConsentForm != null
                && adMobProviderLayout != null
                && adProviders != null
                && accept != null
                && back != null
                && reject != null
                && description != null
                && details != null
                && information != null) {
            accept.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    consentInformation.setConsentStatus(ConsentStatus.PERSONALIZED);
                    callback.handleMessage(new Message());
                }
            });

            reject.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    consentInformation.setConsentStatus(ConsentStatus.NON_PERSONALIZED);
                    callback.handleMessage(new Message());
                }
            });

            // Back and Details swap between the consent text pane and the provider list pane by
            // toggling their visibility.
            back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    adMobConsentForm.setVisibility(View.VISIBLE);
                    adMobProviderLayout.setVisibility(View.GONE);
                }
            });

            description.setText(activity.getString(R.string.admob_consent_form_text3, activity.getString(R.string.app_name)));

            details.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    adMobConsentForm.setVisibility(View.GONE);
                    adMobProviderLayout.setVisibility(View.VISIBLE);
                }
            });

            information.setText(activity.getString(R.string.admob_consent_form_text3, activity.getString(R.string.app_name)));

            AdProviderAdapter adProviderAdapter = new AdProviderAdapter(activity, adProviderList);
            adProviders.setAdapter(adProviderAdapter);

            // Tapping a provider opens its privacy policy URL in a Custom Tab with a black toolbar
            // and fade transitions.
            adProviders.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    final CustomTabsIntent.Builder customTabsIntentBuilder = new CustomTabsIntent.Builder();
                    customTabsIntentBuilder.setExitAnimations(activity, android.R.anim.fade_in, android.R.anim.fade_out);
                    customTabsIntentBuilder.setStartAnimations(activity, android.R.anim.fade_in, android.R.anim.fade_out);
                    customTabsIntentBuilder.setToolbarColor(Color.BLACK);

                    final CustomTabsIntent customTabsIntent = customTabsIntentBuilder.build();
                    customTabsIntent.launchUrl(activity, Uri.parse(adProviderList.get(position).getUrl()));
                }
            });
        }
    }

    /**
     * Builds a tooltip anchored to the view with id parentId, with red and white colors from
     * resources. When the tooltip is hidden, the callback, if given, receives a null Message, so
     * handlers must not read fields from it.
     */
    public static void showSnackbar(Activity activity,
                                    int parentId,
                                    String text,
                                    String action,
                                    final Handler.Callback callback) {
        TooltipBuilder tooltipBuilder = TooltipBuilder.create(activity.findViewById(parentId), text, action);
        tooltipBuilder.setBackgroundColor(R.color.colorRed);
        tooltipBuilder.setAlpha(0.96f);
        tooltipBuilder.setTextColor(R.color.colorWhite);
        tooltipBuilder.setTextSize(16);
        tooltipBuilder.setTitleColor(R.color.colorWhite);
        tooltipBuilder.setTitleSize(12);
        tooltipBuilder.setBorderColor(R.color.colorRed);
        tooltipBuilder.setActionColor(R.color.colorWhite);
        tooltipBuilder.setTypeface(Typeface.SANS_SERIF);
        tooltipBuilder.setShadowColor(R.color.colorBlack);
        tooltipBuilder.setCancelable(true);
        tooltipBuilder.setOutsideTouchable(false);
        tooltipBuilder.setAnimated(true);
        tooltipBuilder.setDismissOnTap(false);
        tooltipBuilder.setDuration(60);

        TooltipPresenter.show(activity, tooltipBuilder, new TooltipPresenter.DismissListener() {
            @Override
            public void onHidden(TooltipPresenter view) {
                super.onHidden(view);
                if (callback != null) {
                    callback.handleMessage(null);
                }
            }
        });
    }

    public static void showShareError(final Activity activity,
                                      String parentTag,
                                      final Handler.Callback callback) {
        Toast.makeText(activity, activity.getString(R.string.share_Error), Toast.LENGTH_LONG).show();
    }

    /**
     * Joins the segments of a recorded playlist, in playlist order, into one .ts file next to it on
     * a worker thread. The callback then gets, on the UI thread, a Message whose data holds
     * "mediaUrl" (the joined file's path), or nothing when joining fails.
     */
    public static void requestMediaUrl(final Activity activity, final String m3u8Path, Handler.Callback callback) {
        final Handler handler = new Handler(activity.getMainLooper(), callback);
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bundle bundle = new Bundle();
                // For "/sd/rec/show.m3u8", folder is "/sd/rec/" and the output is
                // "/sd/rec/show.ts". Each segment line is resolved against folder, so "seg0.ts" is
                // read from "/sd/rec/seg0.ts".
                String folder = m3u8Path.substring(0, m3u8Path.lastIndexOf("/") + 1);
                String mediaPath = m3u8Path.substring(0, m3u8Path.lastIndexOf(".")) + ".ts";
                try (OutputStream out = new FileOutputStream(mediaPath)) {
                    // Segments are copied byte for byte through one 64 KiB buffer into the single
                    // output stream, so the result is a plain concatenation with no remuxing.
                    byte[] buffer = new byte[64 * 1024];
                    for (String line : FileUtils.readFile(m3u8Path).split("\n")) {
                        line = line.trim();
                        if (line.isEmpty() || line.startsWith("#")) continue;
                        try (InputStream in = new FileInputStream(folder + line)) {
                            int count;
                            while ((count = in.read(buffer)) > 0) out.write(buffer, 0, count);
                        }
                    }
                    // The key is set only after every segment has been copied; an exception on any
                    // file leaves the bundle empty.
                    bundle.putString("mediaUrl", mediaPath);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // A message is sent after success and failure alike, so the callback runs once
                // either way and must check for "mediaUrl".
                Message message = handler.obtainMessage();
                message.setData(bundle);
                handler.sendMessage(message);
            }
        }).start();
    }

    /**
     * Playlist files cannot be shared and get an error toast instead. Other files first go to the
     * media scanner, which supplies the content URI placed in EXTRA_STREAM, and the share chooser
     * is launched from the scan-completed callback.
     */
    public static void shareMedia(final Activity activity, final String title, final String fileName) {
        if (!fileName.endsWith(".m3u8")) {
            MediaScannerConnection.scanFile(activity, new String[] { fileName }, null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String path, Uri uri) {
                            final Intent sendIntent = new Intent("android.intent.action.SEND");
                            sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                            sendIntent.putExtra(Intent.EXTRA_SUBJECT, title);
                            sendIntent.putExtra(Intent.EXTRA_TITLE, title);
                            sendIntent.putExtra(Intent.EXTRA_STREAM, uri);

                            if (path.toLowerCase(Locale.ENGLISH).matches("^.*(\\.mp3|\\.nsv|\\.wav|\\.aac|\\.flac|\\.ogg|\\.m4a)(\\?.*|$)")) {
                                sendIntent.setType("audio/*");
                            } else {
                                sendIntent.setType("video/*");
                            }

                            // A failure to start the chooser is only logged.
                            try {
                                activity.startActivity(Intent.createChooser(sendIntent, activity.getString(R.string.share_Title)));
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    });
        } else {
            Toast.makeText(activity, activity.getString(R.string.share_Error), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * True only when both read and write external storage permissions are granted; either one
     * missing gives false.
     */
    public static boolean hasStoragePermission(Context context) {
        boolean hasPermission = true;
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            hasPermission = false;
        }
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            hasPermission = false;
        }

        return hasPermission;
    }

    /**
     * Configures and shows the rating dialog. Feedback text entered in it is posted, together with
     * device and user identifiers, to the app's sendMessage.php endpoint.
     */
    public static void showRatingDialog(final Context context, final SharedPreferences preferences) {
        RatingDialog.RatingDialogBuilder ratingDialogBuilder = new RatingDialog.RatingDialogBuilder(context);

        ratingDialogBuilder.setDelay(15);

        ratingDialogBuilder.setRatingThreshold(4.0f);

        ratingDialogBuilder.setTitle(context.getString(R.string.rating_dialog_experience));
        ratingDialogBuilder.setTitleColor(R.color.colorBlack);

        ratingDialogBuilder.setLaterText(context.getString(R.string.rating_dialog_maybe_later));
        ratingDialogBuilder.setNeverText(context.getString(R.string.rating_dialog_never));
        ratingDialogBuilder.setButtonColor(R.color.colorBlack);

        ratingDialogBuilder.setDividerColor(R.color.grey_500);

        ratingDialogBuilder.setFeedbackTitle(context.getString(R.string.rating_dialog_feedback_title));
        ratingDialogBuilder.setFeedbackHint(context.getString(R.string.rating_dialog_feedback_hint));
        ratingDialogBuilder.setSubmitText(context.getString(R.string.rating_dialog_submit));
        ratingDialogBuilder.setCancelText(context.getString(R.string.rating_dialog_cancel));
        ratingDialogBuilder.setSubmitColor(R.color.colorYellow);

        ratingDialogBuilder.setFacebookUrl("http://www.facebook.com");

        ratingDialogBuilder.setRatingListener(new RatingDialog.RatingDialogBuilder.RatingListener() {
            @Override
            public void onRating(float rating, boolean thresholdCleared) {

            }
        });

        ratingDialogBuilder.setFeedbackListener(new RatingDialog.RatingDialogBuilder.FeedbackListener() {
            @Override
            public void onFeedback(final String feedbackMessage) {
                // The post runs on its own thread to keep network work off the UI thread. The
                // success toast is shown at once, without waiting for or checking the result of
                // the post.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        HashMap<String, String> postData = new HashMap<>();
                        // A missing DeviceNo is sent as "0" and a missing DeviceHash as an empty
                        // string.
                        postData.put("DeviceNo", String.valueOf(preferences.getLong("DeviceNo", 0)));
                        postData.put("DeviceHash", preferences.getString("DeviceHash", ""));
                        postData.put("Token", AppSession.getToken(context));
                        postData.put("UserID", AppSession.getUserId(context));
                        postData.put("Email", "RateMe Form");
                        postData.put("Message", feedbackMessage);

                        // The host is the app_host string resource prefixed with "apps.", and the
                        // path is the package name followed by a fixed version directory and
                        // sendMessage.php.
                        String apiUrl = "https://apps." + context.getString(R.string.app_host)
                                + "/" + context.getPackageName() + "/1.1.0/sendMessage.php";

                        HttpHelper httpHelper = new HttpHelper();
                        httpHelper.fetch(apiUrl, postData, null, null);
                    }
                }).start();

                Toast.makeText(context, context.getString(R.string.rating_dialog_feedback_success), Toast.LENGTH_LONG).show();
            }
        });

        ratingDialogBuilder.build().show();
    }

}
