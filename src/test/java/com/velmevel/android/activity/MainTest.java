/*
 * Tests the Main screen against the Backend test server. Main fetches the media list from
 * mediaList.php, stores it with its version, date and hash in the "DB" preferences, and shows it
 * in a DragListView that can be filtered by category, favourites and search. The open helper
 * registers the device, applies the preferences the test passes and builds Main from the
 * registration intent. It then waits until the first fetch has ended in loading the list, so every
 * test starts from a settled screen. The rows helper measures and lays out the RecyclerView at a
 * fixed size so that every shown item becomes a child view, and names joins their titles for
 * compact checks. Other tests cover layout toggling, long-press sorting and reset, navigation and
 * back, the socket session, ads, rating feedback and MediaUtils playlist parsing.
 */
package com.velmevel.android.activity;

import static com.velmevel.android.Robo.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.hls.proxy.MediaUtils;

import backend.Backend;

import com.velmevel.android.R;
import com.velmevel.android.Robo;
import com.woxthebox.draglistview.DragListView;

import java.time.Duration;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
    private Main main;
    /**
     * The controller is kept so a test can drive the activity through pause, stop and destroy.
     */
    private org.robolectric.android.controller.ActivityController<Main> controller;
    private final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("DB", 0);

    /** Registers through Splash, applies the extra prefs, opens Main and waits for its first fetch. */
    private void open(Map<String, Object> extra) throws Exception {
        Intent intent = Robo.registered();
        SharedPreferences.Editor editor = prefs.edit();
        // Values are stored by their Java type: Boolean and Integer get their own put, and
        // anything else is cast to String, so a Long would throw ClassCastException.
        extra.forEach((k, v) -> {
            if (v instanceof Boolean) {
                editor.putBoolean(k, (Boolean) v);
            } else if (v instanceof Integer) {
                editor.putInt(k, (Integer) v);
            } else {
                editor.putString(k, (String) v);
            }
        });
        editor.commit();
        // The intent returned by registration is the one Main is launched with.
        controller = Robolectric.buildActivity(Main.class, intent).setup();
        main = controller.get();
        // Every answer to the first fetch ends in loadMediaList, which sets the empty text
        TextView empty = main.findViewById(R.id.mediaDragListEmpty);
        assertTrue(Robo.idleUntil(() -> empty.getText().length() > 0));
    }

    private String started() {
        return shadowOf(main).getNextStartedActivity().getComponent().getClassName();
    }

    private void menuKey(int item) {
        // The hardware menu key opens a dialog, and choose picks the given item from it.
        main.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        choose(dialog(), item);
    }

    private androidx.swiperefreshlayout.widget.SwipeRefreshLayout swipe() {
        return main.findViewById(R.id.swipe_refresh_layout);
    }

    private RecyclerView rows() {
        RecyclerView list = ((DragListView) main.findViewById(R.id.mediaDragList)).getRecyclerView();
        idle();
        // At 480 by 4000 pixels there is room for all seven rows, so getChildCount equals the
        // number of shown items.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list;
    }

    private String names() {
        StringBuilder names = new StringBuilder();
        RecyclerView list = rows();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Titles are joined with commas, for example "A,B" for two rows and "Sample MP3" for
            // one.
            names.append(i > 0 ? "," : "").append(((TextView) list.getChildAt(i).findViewById(R.id.MediaName)).getText());
        }
        return names.toString();
    }

    private AlertDialog dialog() {
        // Idling first lets a dialog that was posted to the main looper be created before it is
        // fetched.
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void choose(AlertDialog dialog, int item) {
        ListView list = dialog.getListView();
        // The clicked view comes from the adapter because the dialog's list may have no laid-out
        // children.
        list.performItemClick(list.getAdapter().getView(item, null, list), item, item);
        idle();
    }

    @Test
    public void fetchesSavesAndShowsTheMediaList() throws Exception {
        open(Map.of());
        // The last mediaList.php post is this test's first fetch.
        Map<String, String> post = Backend.posts("mediaList.php").get(Backend.posts("mediaList.php").size() - 1);
        // With no list saved yet, the fetch sends UpdateTime "0", as it does again after a reset.
        assertEquals("0", post.get("UpdateTime"));
        assertTrue(post.containsKey("UnixTime"));
        assertEquals("Sample HLS,Sample MP3,Page links,Page pattern,Page static pattern,JSON item,Callback item", names());
        assertEquals(7, new JSONArray(prefs.getString("MediaListData", "")).length());
        assertEquals("1.1.0", prefs.getString("ListVersion", ""));
        assertTrue(prefs.getLong("LastUpdate", 0) > 0);
        assertFalse(prefs.getString("MediaListHash", "").isEmpty());
        assertEquals(main.getString(R.string.main_update_successfull), ShadowToast.getTextOfLatestToast());
        // categories is static and filled from the fetched list; here the first has code "0" and
        // there are four in total.
        assertEquals("0", Main.categories.get(0).getCode());
        assertEquals(4, Main.categories.size());

        // Swipe: the backend answers "pass", then (with an old date) the same list; both keep the saved one
        ShadowToast.reset();
        for (long date : new long[] {prefs.getLong("LastUpdate", 0), 0}) {
            int posts = Backend.posts("mediaList.php").size();
            prefs.edit().putLong("LastUpdate", date).commit();
            swipe().setRefreshing(true);
            ((androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener) main).onRefresh();
            // The wait needs both a new post and a stopped spinner, so the answer has been fully
            // handled.
            assertTrue(Robo.idleUntil(() -> Backend.posts("mediaList.php").size() > posts && !swipe().isRefreshing()));
            // Index posts is the first post of this round, and it carries the stored ListVersion.
            assertEquals("1.1.0", Backend.posts("mediaList.php").get(posts).get("ListVersion"));
            assertEquals(7, rows().getChildCount());
            // LastUpdate is left as it was before the round in both rounds, and no toast appears,
            // so neither answer counts as an update.
            assertEquals(date, prefs.getLong("LastUpdate", -1));
        }
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void offersTheUpdateWhenAutoUpdateIsOffAndReportsServerErrors() throws Exception {
        // InvisibleCategory is a JSON array of hidden category ids; here "audio" is hidden from
        // the start.
        open(Map.of("AutoMediaListUpdate", false, "InvisibleCategory", "[\"audio\"]"));
        // With auto-update off, nothing is shown until the user accepts the snackbar's action.
        assertEquals(0, rows().getChildCount());
        View action = main.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_action);
        assertNotNull(action);
        action.performClick();
        idle();
        assertEquals(7, new JSONArray(prefs.getString("MediaListData", "")).length());
        // Six of the seven stored items appear, because the audio item is hidden.
        assertEquals(6, rows().getChildCount());

        // The second open appends ".none" to the server URL, so the fetch fails with the server
        // error toast while the saved six-row list stays.
        open(Map.of("MediaServerUrl", prefs.getString("MediaServerUrl", "") + ".none"));
        assertEquals(main.getString(R.string.main_server_error), ShadowToast.getTextOfLatestToast());
        assertEquals(6, rows().getChildCount());
    }

    @Test
    public void categoryPanelFiltersAndHidesCategories() throws Exception {
        open(Map.of());
        ListView panel = main.findViewById(R.id.CategoryList);
        main.findViewById(R.id.nav_Category).performClick();
        assertEquals(View.VISIBLE, panel.getVisibility());
        // Row 3 of the category panel is Audio, and picking it hides the panel and sets the title.
        View audio = panel.getAdapter().getView(3, null, panel);
        assertEquals("Audio", ((TextView) audio.findViewById(R.id.CategoryName)).getText().toString());
        panel.performItemClick(audio, 3, 3);
        idle();
        assertEquals(View.INVISIBLE, panel.getVisibility());
        assertEquals("Sample MP3", names());
        assertEquals("Audio", main.getTitle().toString());

        // The eye hides "hls": items tagged with it leave the list, and the choice is saved
        main.findViewById(R.id.nav_Category).performClick();
        // The VisibilityButton of row 1 toggles category "hls", saving it as a JSON array.
        panel.getAdapter().getView(1, null, panel).findViewById(R.id.VisibilityButton).performClick();
        idle();
        assertEquals("[\"hls\"]", prefs.getString("InvisibleCategory", ""));
        // Picking row 0 leaves only Sample MP3, because the other items carry the hidden "hls"
        // category.
        panel.performItemClick(panel.getAdapter().getView(0, null, panel), 0, 0);
        assertEquals("Sample MP3", names());

        // Sorting meanwhile keeps the hidden items: shown again, they are back
        rows().getChildAt(0).performLongClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // Option 6 starts sorting, and back ends it and saves the order. The saved list begins
        // with MediaNo "2" and still holds all seven entries.
        choose(dialog(), 6);
        main.onBackPressed();
        assertTrue(Robo.idleUntil(() -> prefs.getString("MediaListData", "").startsWith("[{\"MediaNo\":\"2\"")));
        assertEquals(7, new JSONArray(prefs.getString("MediaListData", "")).length());
        main.findViewById(R.id.nav_Category).performClick();
        // Tapping the eye again shows "hls" once more, and all seven rows return.
        panel.getAdapter().getView(1, null, panel).findViewById(R.id.VisibilityButton).performClick();
        assertEquals(7, rows().getChildCount());
    }

    @Test
    public void listsAnEntryWithMoreCategoryIdsThanNames() throws Exception {
        open(Map.of());
        JSONArray list = new JSONArray(prefs.getString("MediaListData", ""));
        // The first entry gets a third category id, "extra", that no category name is given for.
        list.getJSONObject(0).put("CategoryNo", "hls|sample|extra");
        // The server's list is unchanged, so the stored one is shown
        open(Map.of("MediaListData", list.toString()));
        assertEquals(7, rows().getChildCount());
        // The unnamed id becomes its own category, named "extra", at index 3.
        assertEquals("extra", Main.categories.get(3).getName());
    }

    @Test
    public void heartAndFavouritesFilter() throws Exception {
        open(Map.of());
        // The heart on the second row stores that item's MediaNo, "2", in the Favorites JSON
        // array.
        rows().getChildAt(1).findViewById(R.id.FavoriteButton).performClick();
        assertEquals("[\"2\"]", prefs.getString("Favorites", ""));
        // action_Favorite toggles a favourites-only filter; the second click brings all seven rows
        // back.
        shadowOf(main).clickMenuItem(R.id.action_Favorite);
        assertEquals("Sample MP3", names());
        shadowOf(main).clickMenuItem(R.id.action_Favorite);
        assertEquals(7, rows().getChildCount());
        // The favourites outlive a change of layout
        main.toggleLayout();
        shadowOf(main).clickMenuItem(R.id.action_Favorite);
        assertEquals("Sample MP3", names());
        shadowOf(main).clickMenuItem(R.id.action_Favorite);
        // The heart again removes it
        rows().getChildAt(1).findViewById(R.id.FavoriteButton).performClick();
        assertEquals("[]", prefs.getString("Favorites", ""));
    }

    @Test
    public void searchFiltersAsTheUserTypes() throws Exception {
        open(Map.of());
        android.view.MenuItem search = shadowOf(main).getOptionsMenu().findItem(R.id.action_Search);
        search.expandActionView();
        androidx.appcompat.widget.SearchView view = (androidx.appcompat.widget.SearchView) search.getActionView();
        // "plain" and "sample.mp3" both find Sample MP3 though neither is its title, so the search
        // also matches other fields of an item.
        view.setQuery("plain", false);
        assertEquals("Sample MP3", names());
        view.setQuery("sample.mp3", false);
        assertEquals("Sample MP3", names());
        view.setQuery("json", false);
        assertEquals("JSON item", names());
        // Collapsing the search view removes the filter.
        search.collapseActionView();
        assertEquals(7, rows().getChildCount());
    }

    @Test
    public void togglesGridAndList() throws Exception {
        open(Map.of());
        // Menu item 1 toggles the grid and saves UseGridView.
        menuKey(1);
        assertTrue(prefs.getBoolean("UseGridView", false));
        // The grid has three columns in portrait; after the qualifiers change to landscape and the
        // change is passed on, it has six.
        assertEquals(3, ((GridLayoutManager) rows().getLayoutManager()).getSpanCount());
        assertEquals(7, rows().getChildCount());
        RuntimeEnvironment.setQualifiers("+land");
        main.onConfigurationChanged(main.getResources().getConfiguration());
        assertEquals(6, ((GridLayoutManager) rows().getLayoutManager()).getSpanCount());
        menuKey(1);
        assertFalse(prefs.getBoolean("UseGridView", true));
        assertFalse(rows().getLayoutManager() instanceof GridLayoutManager);
    }

    @Test
    public void longPressOptionsSortAndReset() throws Exception {
        open(Map.of());
        rows().getChildAt(0).performLongClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        AlertDialog options = dialog();
        assertEquals(9, options.getListView().getAdapter().getCount());
        choose(options, 6);
        DragListView list = main.findViewById(R.id.mediaDragList);
        assertTrue(list.isDragEnabled());
        ((DragListView.DragListListener) ReflectionHelpers.getField(list, "mDragListListener")).onItemDragEnded(0, 2);
        // Back leaves sorting and disables drag. The saved order then has MediaNo "2" first and
        // Sample HLS at index 2.
        main.onBackPressed();
        assertFalse(list.isDragEnabled());
        assertTrue(Robo.idleUntil(() -> prefs.getString("MediaListData", "").startsWith("[{\"MediaNo\":\"2\"")));
        assertEquals("Sample HLS", new JSONArray(prefs.getString("MediaListData", "")).getJSONObject(2).getString("MediaName"));

        // Reset forgets the list's date and hash and fetches it again in full
        int posts = Backend.posts("mediaList.php").size();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        rows().getChildAt(0).performLongClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // Option 7 resets the list.
        choose(dialog(), 7);
        assertTrue(Robo.idleUntil(() -> Backend.posts("mediaList.php").size() > posts && !swipe().isRefreshing()));
        assertEquals("0", Backend.posts("mediaList.php").get(posts).get("UpdateTime"));
        // The full refetch replaces the sorted order, so Sample HLS is first again.
        assertEquals("Sample HLS", new JSONArray(prefs.getString("MediaListData", "")).getJSONObject(0).getString("MediaName"));
    }

    @Test
    public void navigationAndBack() throws Exception {
        open(Map.of());
        main.findViewById(R.id.nav_Record).performClick();
        // Without storage permissions, the Record button asks first, and the positive answer opens
        // PermissionSettings.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(PermissionSettings.class.getName(), started());
        // Once the permissions are granted, the same button opens Downloads directly.
        shadowOf(main.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        main.findViewById(R.id.nav_Record).performClick();
        assertEquals(Downloads.class.getName(), started());
        main.findViewById(R.id.nav_Contact).performClick();
        assertEquals(Contact.class.getName(), started());
        // Menu item 7 opens Settings.
        menuKey(7);
        assertEquals(Settings.class.getName(), started());
        main.findViewById(R.id.nav_SleepMode).performClick();
        assertTrue(dialog().isShowing());
        dialog().dismiss();

        main.findViewById(R.id.nav_Category).performClick();
        // With the category panel open, back only closes the panel.
        main.onBackPressed();
        assertEquals(View.INVISIBLE, main.findViewById(R.id.CategoryList).getVisibility());
        // The first back on the list shows the exit toast. After three seconds it has expired, so
        // another back only shows the toast again, and the next one at once finishes.
        main.onBackPressed();
        assertFalse(main.isFinishing());
        assertEquals(main.getString(R.string.main_exit_Message), ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        main.onBackPressed();
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void socketSessionRegistersAndAnswersTheLocation() throws Exception {
        // The event count is taken before open, because the backend's event list also holds events
        // from earlier sessions.
        int answers = Backend.events("responseIP2Location").size();
        open(Map.of());
        long deviceNo = prefs.getLong("DeviceNo", 0);
        assertTrue(Robo.idleUntil(() -> Backend.events("responseIP2Location").size() > answers));
        boolean registered = false;
        for (String event : Backend.events("deviceRegister")) {
            // Registration counts if any deviceRegister event carries this device's number.
            registered |= new JSONObject(event).getLong("DeviceNo") == deviceNo;
        }
        assertTrue(registered);
        // The event's result field is itself a JSON string, so it is parsed a second time.
        JSONObject result = new JSONObject(new JSONObject(Backend.events("responseIP2Location").get(answers)).getString("result"));
        assertEquals("127.0.0.1", result.getString("ip"));
        // The socket is kept before destroy, because destroying Main sets Main.socket to null.
        io.socket.client.Socket socket = Main.socket;
        controller.pause().stop().destroy();
        // socket.io closes it on its own event thread
        assertTrue(Robo.idleUntil(() -> !socket.connected()));
        assertEquals(null, Main.socket);
    }

    @Test
    public void adsAskedAfterConsentNeverFillAndTapsPlay() throws Exception {
        // Marking the location as in the EEA or unknown makes Main ask for ad consent.
        com.google.ads.consent.ConsentInformation.getInstance(RuntimeEnvironment.getApplication()).setRequestLocationInEeaOrUnknown(true);
        open(Map.of("AdMobBannerAds", true, "AdMobInterstitialAds", true, "AdsPeriod", 1));
        ViewGroup banner = main.findViewById(R.id.adMobView);
        assertEquals(0, banner.getChildCount());
        dialog().findViewById(R.id.accept).performClick();
        idle();
        // After consent, the banner view is added but stays GONE, because no ad is ever filled.
        assertEquals(1, banner.getChildCount());
        assertEquals(View.GONE, banner.getVisibility());
        // With AdsPeriod 1, each tap would be due an interstitial. Since none loads, both taps
        // still open the player after 1.1 seconds.
        for (int tap = 0; tap < 2; tap++) {
            rows().getChildAt(0).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
            Intent player = shadowOf(main).getNextStartedActivity();
            assertEquals("https://www.localhost/hls/master.m3u8", player.getStringExtra("MediaUrl"));
        }
    }

    @Test
    public void lowRatingFeedbackReachesTheBackend() throws Exception {
        open(Map.of());
        int messages = Backend.posts("sendMessage.php").size();
        // Fifteen seconds of main-looper time bring up the rating dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        android.widget.RatingBar stars = find(dialog().getWindow().getDecorView(), android.widget.RatingBar.class);
        // A user rating of 2 stars leads to the feedback dialog instead.
        stars.getOnRatingBarChangeListener().onRatingChanged(stars, 2f, true);
        AlertDialog feedback = dialog();
        find(feedback.getWindow().getDecorView(), android.widget.EditText.class).setText("Too few channels");
        feedback.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(Robo.idleUntil(() -> Backend.posts("sendMessage.php").size() > messages));
        Map<String, String> post = Backend.posts("sendMessage.php").get(messages);
        assertEquals("Too few channels", post.get("Message"));
        assertEquals(String.valueOf(prefs.getLong("DeviceNo", 0)), post.get("DeviceNo"));
    }

    /**
     * Depth-first search for the first view of the type, starting with the view itself, or null if
     * none is found.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void parsesTheListForms() throws Exception {
        String m3u = "#EXTM3U\n#EXTINF:-1 tvg-logo=\"l.png\" group-title=\"News\",Channel 1\nhttp://a/1.m3u8\n";
        String xml = "<?xml version=\"1.0\"?><items><item><title>X1</title><thumbnail>t.png</thumbnail><link>play?url=http://a/x</link></item></items>";
        String kanallar = "{\"Kanallar\":[{\"KanalNo\":\"9\",\"KanalAdi\":\"K\",\"KategoriNo\":\"1\",\"KategoriAdi\":\"C\",\"Aciklama\":\"\","
                + "\"KanalLogo\":\"\",\"ServerUrl\":\"http://a/k\",\"PlayerType\":\"webplayer\",\"PlayerControl\":\"true\",\"OpenType\":\"direct\","
                + "\"PatternText\":\"\",\"StaticText\":\"\",\"LinkIndex\":\"\",\"Headers\":\"\",\"UserAgent\":\"\",\"SonGuncellemeTarihi\":\"5\"}]}";
        String y = "{\"Y\":[{\"A\":\"8\",\"B\":\"Y1\",\"C\":\"2\",\"D\":\"D\",\"E\":\"\",\"F\":\"\",\"G\":\"http://a/y\",\"H\":\"mainplayer\","
                + "\"I\":\"true\",\"J\":\"direct\",\"K\":\"\",\"L\":\"\",\"M\":\"\",\"R\":\"\",\"N\":\"\",\"O\":\"6\"}]}";
        // Each case holds an input in one list form and the expected name, URL and category name
        // of its first item. In the XML case, the link's url parameter becomes the MediaUrl, and
        // the category is empty because none is given.
        String[][] cases = {{m3u, "Channel 1", "http://a/1.m3u8", "News"}, {xml, "X1", "http://a/x", ""},
                {kanallar, "K", "http://a/k", "C"}, {y, "Y1", "http://a/y", "D"}};
        for (String[] c : cases) {
            // parsePlaylist returns JSON text with a MediaList array; only its first item is
            // checked.
            JSONObject item = new JSONObject(MediaUtils.parsePlaylist(RuntimeEnvironment.getApplication(), prefs, c[0]))
                    .getJSONArray("MediaList").getJSONObject(0);
            assertEquals(c[1], item.getString("MediaName"));
            assertEquals(c[2], item.getString("MediaUrl"));
            assertEquals(c[3], item.getString("CategoryName"));
        }
    }
}
