/*
 * Applies a built-in stream-link pattern or a caller's regular expression to text and collects the
 * matches in page order. Both methods check the body the same way first and return a plain string.
 * Callers compare it with the markers before treating it as a link or as JSON.
 */
package app.hls.proxy;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds stream links in a fetched page or playlist. Results are either links or one of the
 * markers the callers test for: "error" (no usable page or pattern) and "notfound" (nothing
 * matched).
 */
class LinkParser {
    /**
     * The lazy host and path stop at the first listed extension. The lookahead rejects a match
     * when a word character, slash or dot follows, so ".mp4x" and ".ts/..." are skipped. An
     * optional query of characters other than space, quote and angle bracket is kept.
     */
    private static final Pattern STREAM_LINK = Pattern.compile(
            "https?://[^\\s\"'<>]+?\\.(?:m3u8|mp4|mpd|ts|m4a|mp3|aac|flv|mkv|webm)(?![\\w/.])(?:\\?[^\\s\"'<>]*)?",
            Pattern.CASE_INSENSITIVE);

    /**
     * The distinct http(s) stream links of the page as JSON array text, in page order. JSON
     * escaped slashes ("https:\/\/") are read as plain slashes.
     */
    String parseLinks(String body) {
        if (body.equals("") || body.equals("error")) return "error";
        Matcher matcher = STREAM_LINK.matcher(body.replace("\\/", "/"));
        List<String> links = new ArrayList<>();
        while (matcher.find()) {
            // contains is a linear scan; it keeps first-seen order while dropping repeats.
            if (!links.contains(matcher.group())) links.add(matcher.group());
        }
        return links.isEmpty() ? "notfound" : new JSONArray(links).toString();
    }

    /**
     * The match of patternText picked by linkIndex: "last" for the last one, a number below the
     * match count for that one, anything else the first. A pattern with a group gives its first
     * group, otherwise the whole match.
     */
    String parseLinksWithPattern(String body, String patternText, String linkIndex) {
        if (body.equals("") || body.equals("error")) return "error";
        List<String> links = new ArrayList<>();
        try {
            Matcher matcher = Pattern.compile(patternText).matcher(body);
            while (matcher.find()) {
                // group(1) is null when the first group took no part in the match; such entries
                // are kept and give "notfound" if picked.
                links.add(matcher.groupCount() > 0 ? matcher.group(1) : matcher.group());
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "error";
        }
        if (links.isEmpty()) return "notfound";
        int index = 0;
        if ("last".equals(linkIndex)) {
            index = links.size() - 1;
        } else {
            try {
                int number = Integer.parseInt(linkIndex);
                // For example, "2" with three matches picks the third, while "3" or "-1" keeps the
                // first.
                if (number >= 0 && number < links.size()) index = number;
            } catch (Exception e) {
                // an unusable index keeps the first match
            }
        }
        return links.get(index) != null ? links.get(index) : "notfound";
    }
}
