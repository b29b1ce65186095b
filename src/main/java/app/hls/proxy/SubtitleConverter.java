/*
 * Turns subtitle text in SRT or WebVTT form into a cue list of millisecond timestamps, then
 * renders that list back as SRT and WebVTT, shifted by a start offset. loadSubtitles runs this off
 * the UI thread: it reads a local file, an HLS subtitle playlist or a plain URL, and writes
 * subtitle.raw, subtitle.srt and subtitle.vtt with a byte order mark into the storage directory.
 * It then casts the media on the UI thread with one of those files as the subtitle. buildSrt and
 * buildVtt parse only the cue list that parseCues produces, so toCueList must run first.
 * listSubtitleFiles separately reports a directory's .srt and .vtt files as JSON.
 */
package app.hls.proxy;

import android.app.Activity;
import android.app.ProgressDialog;
import android.text.Html;

import app.media.list.SubtitleTrack;

import com.velmevel.android.R;
import com.velmevel.android.service.TranscodeService;
import com.connectsdk.core.SubtitleInfo;

import java.io.File;
import java.io.FileFilter;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class SubtitleConverter {

    /**
     * The cue list this returns, blocks of "startMs --> endMs" plus text, is the input format
     * buildSrt and buildVtt expect.
     */
    static String toCueList(String subtitle) {
        return parseCues(subtitle);
    }

    /**
     * Cues starting before start_position are dropped, and the rest are numbered from 1 and
     * shifted back by it. For example, with start_position 60000 the cue "65000 --> 67500" becomes
     * "00:00:05,000 --> 00:00:07,500". A cue starting at 59000 is skipped even if it ends after
     * the offset.
     */
    private static String buildSrt(String subtitle, int start_position) {
        StringBuilder result = new StringBuilder();
        String[] subtitleLines = subtitle.split("\n\n");
        Pattern timestampPattern = Pattern.compile("[ ]*(\\d*)[ ]*-->[ ]*(\\d*)[ ]*\n");
        int cnt = 0;
        for (String subtitleLine : subtitleLines) {
            Matcher timestampMatcher = timestampPattern.matcher(subtitleLine);
            if (timestampMatcher.find()) {
                int startMs = Integer.parseInt(timestampMatcher.group(1));
                int endMs = Integer.parseInt(timestampMatcher.group(2));
                if (startMs >= start_position) {
                    cnt++;
                    String subtitleTextOnly = subtitleLine.replaceAll("[ ]*(\\d*)[ ]*-->[ ]*(\\d*)[ ]*\n", "");
                    result.append(cnt);
                    result.append("\n");
                    result.append(formatTime(startMs - start_position, ","));
                    result.append(" --> ");
                    result.append(formatTime(endMs - start_position, ","));
                    result.append("\n");
                    result.append(subtitleTextOnly);
                    result.append("\n");
                    result.append("\n");
                }
            }
        }
        return result.toString();
    }

    // Turns each cue into "startMillis --> endMillis" followed by its plain text
    private static String parseCues(String subtitle) {
        StringBuilder result = new StringBuilder();
        String[] subtitleLines = subtitle.split("\n\n");
        // The optional leading digits line takes in an SRT cue number, and the times may use ':',
        // '.' or ','. Anything after the end time on that line, such as WebVTT cue settings, is
        // consumed by .*?. A block with no arrow line, like the WEBVTT header, produces nothing.
        Pattern timestampPattern = Pattern.compile("(?:\\d*\n)?[ ]*([0-9:.,]*)[ ]*-->[ ]*([0-9:.,]*).*?\n");
        for (String subtitleLine : subtitleLines) {
            Matcher timestampMatcher = timestampPattern.matcher(subtitleLine);
            if (timestampMatcher.find()) {
                int myStart = parseTimestamp(timestampMatcher.group(1));
                int myEnd = parseTimestamp(timestampMatcher.group(2));
                subtitleLine = subtitleLine.replaceAll("(?:\\d*\n)?[ ]*([0-9:.,]*)[ ]*-->[ ]*([0-9:.,]*).*?\n", "");
                // Line breaks are swapped for a marker because Html.fromHtml would fold them into
                // spaces. After they are restored, tags such as <i> are gone and entities such as
                // &amp; are decoded.
                subtitleLine = subtitleLine.replace("\n", "#blank#");
                CharSequence text = Html.fromHtml(subtitleLine);
                subtitleLine = text.toString();
                subtitleLine = subtitleLine.replace("#blank#", "\n");
                result.append(myStart);
                result.append(" --> ");
                result.append(myEnd);
                result.append("\n");
                result.append(subtitleLine);
                result.append("\n");
                result.append("\n");
            }
        }
        return result.toString();
    }

    /**
     * Reads one to three ':'-separated fields from the right as seconds, minutes and hours, with a
     * comma decimal mark treated as a point. For example, "01:02:03,500" gives 1000 × (3600 + 120
     * + 3.5) = 3723500, and "02:03.5" gives 123500. Four or more fields leave every part 0 and
     * return 0. An empty or non-numeric field throws NumberFormatException.
     */
    private static int parseTimestamp(String timestamp) {
        double hours = 0, minutes = 0, seconds = 0;
        timestamp = timestamp.replace(",", ".");
        String[] splitOne = timestamp.split(":");
        switch (splitOne.length) {
            case 3:
                hours = Double.parseDouble(splitOne[0]);
                minutes = Double.parseDouble(splitOne[1]);
                seconds = Double.parseDouble(splitOne[2]);
                break;
            case 2:
                minutes = Double.parseDouble(splitOne[0]);
                seconds = Double.parseDouble(splitOne[1]);
                break;
            case 1:
                seconds = Double.parseDouble(splitOne[0]);
                break;
        }
        return (int) (1000 * (3600 * hours + 60 * minutes + seconds));
    }

    // Downloads every segment listed in an HLS subtitle playlist and joins them into one WebVTT text
    private static String extractSubtitles(String urlSubtitleFile, String headers, String user_agent) {
        HttpHelper httpHelper = new HttpHelper();
        StringBuilder subtitlesAll = new StringBuilder();
        String response = httpHelper.fetch(urlSubtitleFile, null, headers, user_agent);
        String extInf = null;
        String line;
        // A URI line is fetched only after an #EXTINF tag, and each URI is resolved against the
        // playlist URL. Resetting extInf to "" afterwards lets each tag admit one segment. When
        // resolveUrl returns "error", the tag stays set and the next non-tag line is tried. If the
        // playlist fetch fails, the text "error" holds no tag, and the result is a WebVTT header
        // with no cues.
        for (String str : response.split("\n")) {
            line = str.trim();
            if (line.startsWith("#EXTINF:")) {
                extInf = line;
            } else if (!line.startsWith("#") && (extInf != null && !extInf.equals(""))) {
                String subtitleUrl = MediaUtils.resolveUrl(urlSubtitleFile, line);
                if(!subtitleUrl.equals("error")) {
                    String segmentText = httpHelper.fetch(subtitleUrl, null, headers, user_agent);
                    if(!segmentText.equals("error")) {
                        // Each segment goes through parseCues, so the joined text is the
                        // millisecond cue list buildVtt reads. Times are taken as they appear in
                        // each segment.
                        subtitlesAll.append(parseCues(segmentText));
                    }
                    extInf = "";
                }
            }
        }
        // The result is returned as WebVTT so loadSubtitles can pass it through toCueList like any
        // downloaded file.
        return buildVtt(subtitlesAll.toString(), 0);
    }

    /**
     * Renders milliseconds as HH:MM:SS plus three decimals. For example, 3723500 gives
     * "01:02:03.500". The numbers are formatted with English digits and decimal mark, and the mark is
     * replaced by the delimiter.
     */
    private static String formatTime(float currentPositionInMilli, String delimiter) {
        final float HOUR_IN_MILLI = 60.0f * 60.0f * 1000.0f;
        final float MINUTE_IN_MILLI = 60.0f * 1000.0f;
        final float SECOND_IN_MILLI = 1000.0f;

        // Hours are not capped, so 90000000 ms gives "25:00:00.000".
        double hours = Math.floor(currentPositionInMilli / HOUR_IN_MILLI);
        double minutes = Math.floor((currentPositionInMilli % HOUR_IN_MILLI) / MINUTE_IN_MILLI);
        double seconds = ((double) currentPositionInMilli % MINUTE_IN_MILLI) / SECOND_IN_MILLI;

        DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance(Locale.ENGLISH);
        DecimalFormat f = new DecimalFormat("00.000", symbols);
        return new DecimalFormat("00", symbols).format(hours) + ":" +
                new DecimalFormat("00", symbols).format(minutes) + ":" +
                f.format(seconds).replaceAll("[.,]", delimiter);
    }

    public static void loadSubtitles(final Activity activity, final String tracktitle, final String title, final String mediaUrl, final String path, final String headers, final String user_agent, final String subtitleType, final String baseUrl) {
        final ProgressDialog progress = new ProgressDialog(activity);
        progress.setTitle(tracktitle);
        progress.setMessage(activity.getString(R.string.file_loading_Message));
        progress.setCancelable(false);
        progress.show();

        new Thread(new Runnable() {
            @Override
            public void run() {
                String data;
                if(!path.startsWith("http://") && !path.startsWith("https://")) {
                    data = FileUtils.readFile(path);
                } else {
                    if(path.contains(".m3u8")) {
                        data = SubtitleConverter.extractSubtitles(path, headers, user_agent);
                    } else {
                        data = new HttpHelper().fetch(path, null, headers, user_agent);
                    }
                }
                // A load result equal to "error" skips conversion and only dismisses the dialog.
                if (!data.equals("error")) {
                    final String cacheDir = FileUtils.getStoragePath(activity);
                    if (!cacheDir.equals("error")) {
                        // The start offset comes from the startPosition parameter of a matching
                        // stream URL. When it is above 0 and TranscodeService is running,
                        // TranscodeService.positionSeconds is used instead.
                        Pattern pattern_url = Pattern.compile(":3491/stream\\.mpeg\\?startPosition=(\\d*)");
                        Matcher matcher_url = pattern_url.matcher(mediaUrl);
                        int start_position = 0;
                        if(matcher_url.find()){
                            try {
                                int requestedPosition = Integer.parseInt(matcher_url.group(1));
                                // requestedPosition is compared with cue times directly as
                                // milliseconds, while positionSeconds is scaled by 1000. An empty
                                // or out-of-range number is caught and leaves the offset at 0.
                                start_position = requestedPosition > 0 && AppSession.isServiceRunning(activity, TranscodeService.class)
                                        ? (int) (TranscodeService.positionSeconds * 1000) : requestedPosition;
                            } catch (Exception e){
                            }
                        }
                        // The raw cue list is written unshifted, while the SRT and WebVTT files
                        // are shifted and omit earlier cues. The fixed file names mean each call
                        // replaces the previous files.
                        String text_raw = SubtitleConverter.toCueList(data);
                        String text_srt = SubtitleConverter.buildSrt(text_raw, start_position);
                        String text_vtt = SubtitleConverter.buildVtt(text_raw, start_position);
                        FileUtils.writeTextFile(cacheDir + "/subtitle.raw", "\ufeff" + text_raw);
                        FileUtils.writeTextFile(cacheDir + "/subtitle.srt", "\ufeff" + text_srt);
                        FileUtils.writeTextFile(cacheDir + "/subtitle.vtt", "\ufeff" + text_vtt);
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // The subtitle URL is baseUrl followed by the cache directory
                                    // path, with only spaces escaped. subtitleType "srt" selects
                                    // the SRT file, and any other value selects the WebVTT file.
                                    String subtitleUrl = baseUrl + cacheDir.replace(" ", "%20");
                                    SubtitleInfo subtitle;
                                    if(subtitleType.equals("srt")) {
                                        SubtitleInfo.Builder subtitleBuilder = new SubtitleInfo.Builder(subtitleUrl+"/subtitle.srt");
                                        subtitleBuilder.setLabel("Default");
                                        subtitleBuilder.setLanguage("Default");
                                        subtitleBuilder.setMimeType("text/srt");
                                        subtitle = subtitleBuilder.build();
                                    } else {
                                        SubtitleInfo.Builder subtitleBuilder = new SubtitleInfo.Builder(subtitleUrl+"/subtitle.vtt");
                                        subtitleBuilder.setLabel("Default");
                                        subtitleBuilder.setLanguage("Default");
                                        subtitleBuilder.setMimeType("text/vtt");
                                        subtitle = subtitleBuilder.build();
                                    }
                                    CastLauncher.castMedia(activity, tracktitle, activity.getString(R.string.app_name), title, mediaUrl, null, subtitle, null, null, false, 1);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                } finally {
                                    if (!activity.isFinishing()) {
                                        progress.dismiss();
                                    }
                                }
                            }
                        });
                    } else {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!activity.isFinishing()) {
                                    progress.dismiss();
                                }
                            }
                        });
                    }
                } else {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!activity.isFinishing()) {
                                progress.dismiss();
                            }
                        }
                    });
                }
            }
        }).start();

    }

    /**
     * Returns a JSON array string with one object per .srt or .vtt file directly inside cacheDir.
     * Each object is built from a SubtitleTrack made from the file name, its absolute path and two
     * empty strings. For a missing or unreadable directory, listFiles returns null and the result
     * is "[]". Order follows listFiles, which does not sort.
     */
    public static String listSubtitleFiles(String cacheDir) {
        List<SubtitleTrack> subtitleArr = new ArrayList<>();
        try {
            File subtitleFolder = new File(cacheDir);
            FileFilter fileFilter = new FileFilter() {
                public boolean accept(File file) {
                    return file.isFile() && (file.getName().endsWith(".srt") || file.getName().endsWith(".vtt"));
                }
            };
            File[] files = subtitleFolder.listFiles(fileFilter);
            if(files != null) {
                for (File file : files) {
                    subtitleArr.add(new SubtitleTrack(file.getName(), file.getAbsolutePath(), "", ""));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        JSONArray subtitlesArray = new JSONArray();
        for(SubtitleTrack st: subtitleArr) {
            try {
                JSONObject item = new JSONObject();
                item.put("SubtitleName", st.getName());
                item.put("SubtitleUrl", st.getUrl());
                item.put("Headers", st.getHeaders());
                item.put("UserAgent", st.getUserAgent());
                subtitlesArray.put(item);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return subtitlesArray.toString();
    }

    /**
     * Writes the WEBVTT header and a blank line, then each cue at or after start_position, shifted
     * back by it, with '.' as the decimal mark and no cue numbers. For example, with
     * start_position 0 the cue "1500 --> 4000" becomes "00:00:01.500 --> 00:00:04.000". An offset
     * of 0, as extractSubtitles passes, keeps every cue.
     */
    private static String buildVtt(String subtitle, int start_position) {
        StringBuilder result = new StringBuilder();
        result.append("WEBVTT");
        result.append("\n");
        result.append("\n");
        String[] subtitleLines = subtitle.split("\n\n");
        Pattern timestampPattern = Pattern.compile("[ ]*(\\d*)[ ]*-->[ ]*(\\d*)[ ]*\n");
        for (String subtitleLine : subtitleLines) {
            Matcher timestampMatcher = timestampPattern.matcher(subtitleLine);
            if (timestampMatcher.find()) {
                int startMs = Integer.parseInt(timestampMatcher.group(1));
                int endMs = Integer.parseInt(timestampMatcher.group(2));
                if (startMs >= start_position) {
                    String subtitleTextOnly = subtitleLine.replaceAll("[ ]*(\\d*)[ ]*-->[ ]*(\\d*)[ ]*\n", "");
                    result.append(formatTime(startMs - start_position, "."));
                    result.append(" --> ");
                    result.append(formatTime(endMs - start_position, "."));
                    result.append("\n");
                    result.append(subtitleTextOnly);
                    result.append("\n");
                    result.append("\n");
                }
            }
        }
        return result.toString();
    }
}
