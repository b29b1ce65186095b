/*
 * Robolectric tests that open WebPlayer through PlayerLauncher2's "webplayer" option. The launch
 * from a plain activity is caught as that activity's next started activity, and WebPlayer is built
 * from the caught intent. The tests check the loaded URL, the headers parsed from JSON, the user
 * agent and cookies, refresh, the handling of the back key and finishing. They also check that
 * without a network the activity finishes without loading anything.
 */
package com.velmevel.android.playertype;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.hls.proxy.PlayerLauncher2;

import com.velmevel.android.R;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebPlayerTest {

    /** Opens the page the way the item list does, through PlayerLauncher2. */
    private static WebPlayer open(String headers) {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        PlayerLauncher2.launchPlayer(caller, "webplayer", "true", "3", "Page", "https://www.localhost/page.html", "", headers, "TestAgent/1.0");
        // getNextStartedActivity takes the intent PlayerLauncher2 started, so its extras reach
        // WebPlayer through buildActivity.
        Intent intent = shadowOf(caller).getNextStartedActivity();
        return Robolectric.buildActivity(WebPlayer.class, intent).setup().get();
    }

    private static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    @Test
    public void loadsWithHeadersAndUserAgentRefreshesAndGoesBackThenFinishes() throws Exception {
        // X-Level is a JSON number here, yet the header must arrive as the string "5".
        WebPlayer player = open("{\"Referer\":\"https://www.localhost/\",\"X-Level\":5}");
        WebView web = player.findViewById(R.id.webBrowser);
        ShadowWebView shadow = shadowOf(web);
        assertEquals("https://www.localhost/page.html", shadow.getLastLoadedUrl());
        Map<String, String> headers = shadow.getLastAdditionalHttpHeaders();
        assertEquals("https://www.localhost/", headers.get("Referer"));
        assertEquals("5", headers.get("X-Level"));
        assertEquals("TestAgent/1.0", web.getSettings().getUserAgentString());
        assertTrue(CookieManager.getInstance().acceptCookie());

        ((SwipeRefreshLayout.OnRefreshListener) player).onRefresh();
        // onRefresh must reload the WebView exactly once.
        assertEquals(1, shadow.getReloadInvocations());

        // The WebView stand-in of Robolectric hands no keys to the view's own key listener: call it as the view does.
        Object listeners = field(View.class, "mListenerInfo").get(web);
        // mListenerInfo and mOnKeyListener are Android View internals; the listener read from them
        // is the one WebPlayer registered on the WebView.
        View.OnKeyListener keys = (View.OnKeyListener) field(listeners.getClass(), "mOnKeyListener").get(listeners);
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        shadow.setCanGoBack(true);
        // With history, the back key is consumed (true) and goBack runs once.
        assertTrue(keys.onKey(web, KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, shadow.getGoBackInvocations());
        shadow.setCanGoBack(false);
        // Without history the listener returns false, which leaves the key to the activity; its
        // onBackPressed must then finish it.
        assertFalse(keys.onKey(web, KeyEvent.KEYCODE_BACK, back));
        player.onBackPressed();
        assertTrue(player.isFinishing());
    }

    @Test
    public void offlineItFinishes() {
        // A null active network makes the app appear offline.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        WebPlayer player = open("");
        assertTrue(player.isFinishing());
        // Nothing was loaded, so the WebView's last loaded URL stays null.
        assertEquals(null, shadowOf((WebView) player.findViewById(R.id.webBrowser)).getLastLoadedUrl());
    }
}
