/*
 * Unit tests of LinkParser. parseLinks returns a JSON array string of stream links found in page
 * text, without JSON-escaped slashes, non-stream links or repeats, or else "notfound" or "error".
 * parseLinksWithPattern returns the first group of the match chosen by an index.
 */
package app.hls.proxy;

import static org.junit.Assert.assertEquals;

import org.json.JSONArray;
import org.junit.Test;

public class LinkParserTest {
    private final LinkParser parser = new LinkParser();

    @Test
    public void findsTheStreamLinksOfAPage() throws Exception {
        String page = "<a href=\"https://cdn.example/live/a.m3u8?token=1\">a</a> {\"file\":\"https:\\/\\/cdn.example\\/b.mp4\"}"
                + " <img src=\"https://cdn.example/logo.png\"> https://cdn.example/live/a.m3u8?token=1";
        JSONArray links = new JSONArray(parser.parseLinks(page));
        // The repeated m3u8 address and the png image are both left out, so two links remain.
        assertEquals(2, links.length());
        assertEquals("https://cdn.example/live/a.m3u8?token=1", links.getString(0));
        assertEquals("https://cdn.example/b.mp4", links.getString(1));
        assertEquals("notfound", parser.parseLinks("<p>no streams</p>"));
        // The input "error" is passed through as the error result.
        assertEquals("error", parser.parseLinks("error"));
    }

    @Test
    public void picksTheMatchOfAPatternByIndex() {
        String page = "file: 'one.m3u8' file: 'two.m3u8' file: 'three.m3u8'";
        String pattern = "file: '(.*?)'";
        assertEquals("three.m3u8", parser.parseLinksWithPattern(page, pattern, "last"));
        assertEquals("two.m3u8", parser.parseLinksWithPattern(page, pattern, "1"));
        // Index 7 lies past the three matches, and the first match is returned.
        assertEquals("one.m3u8", parser.parseLinksWithPattern(page, pattern, "7"));
        assertEquals("notfound", parser.parseLinksWithPattern(page, "src=(\\w+)", ""));
        // An unclosed group makes the pattern invalid, which yields "error" rather than
        // "notfound".
        assertEquals("error", parser.parseLinksWithPattern(page, "file: '(", ""));
    }
}
