/*
 * Shows a media page in a full-screen WebView with JavaScript, cookies, an optional user agent and
 * optional extra request headers, all taken from the launching intent. It sends a "started" event
 * through ReportSender on create and a "stopped" event with the elapsed seconds on destroy. The
 * back key walks the WebView history, pull-to-refresh reloads, a load error or no network closes
 * the activity, and pause and resume pause and restart the WebView and its timers.
 */
package com.velmevel.android.playertype;

import app.hls.proxy.AppSession;
import app.hls.proxy.ReportSender;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.velmevel.android.R;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class WebPlayer extends Activity implements SwipeRefreshLayout.OnRefreshListener {
    private WebView webView;
    private SwipeRefreshLayout swipeRefresh;
    private String mediaNo, mediaName;
    /**
     * Creation time in whole seconds since the epoch, used for VisitTime in onDestroy.
     */
    private long startTime = 0L;

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences appDB = getSharedPreferences("DB", MODE_PRIVATE);
        // The theme is applied before setContentView so the layout inflates with it.
        if (appDB.getBoolean("UseDarkTheme", false)) {
            setTheme(R.style.BlackTheme);
        }

        setContentView(R.layout.activity_webplayer);
        AppSession.setWindowFlags(true, this.getWindow());
        AppSession.hideSystemUi(getWindow());
        // Either the app-wide or the player-only landscape preference locks the screen to sensor
        // landscape.
        if (appDB.getBoolean("APP_SENSOR_LANDSCAPE", false) || appDB.getBoolean("PLAYER_SENSOR_LANDSCAPE", false))
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }

        Intent mainIntent = getIntent();
        mediaNo = mainIntent.getStringExtra("MediaNo");
        mediaName = mainIntent.getStringExtra("MediaName");
        String mediaUrl = mainIntent.getStringExtra("MediaUrl");
        String headers = mainIntent.getStringExtra("Headers");
        String userAgent = mainIntent.getStringExtra("UserAgent");

        webView = findViewById(R.id.webBrowser);
        // Caching is off and the cache is cleared below, so each visit loads the page fresh.
        webView.getSettings().setAppCacheEnabled(false);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);

        try {
            // createInstance has to run before CookieSyncManager.getInstance, which onPageFinished
            // calls to sync cookies.
            CookieSyncManager.createInstance(WebPlayer.this);
            CookieManager cookieManager = CookieManager.getInstance();
            CookieManager.setAcceptFileSchemeCookies(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // The third-party cookie setting exists only from Lollipop.
                cookieManager.setAcceptThirdPartyCookies(webView, true);
            }
            cookieManager.setAcceptCookie(true);
            cookieManager.removeExpiredCookie();
        }catch (Exception e)
        {
            e.printStackTrace();
        }
        if(userAgent != null && !userAgent.equals("")) {
            webView.getSettings().setUserAgentString(userAgent);
        }
        webView.clearCache(true);
        webView.clearFormData();
        webView.clearHistory();
        webView.setScrollbarFadingEnabled(false);
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

        webView.setWebChromeClient(new WebChromeClient());

        webView.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Back is consumed only when the WebView has history; otherwise false lets the
                // activity handle it and close.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (webView.canGoBack()) {
                        webView.goBack();

                        return true;
                    }
                }

                return false;
            }
        });

        webView.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageFinished(WebView webView, String pageUrl) {
                super.onPageFinished(webView, pageUrl);

                CookieSyncManager.getInstance().sync();

                // swipeRefresh is assigned later in onCreate, and the page callback runs after
                // onCreate has finished.
                swipeRefresh.setRefreshing(false);
            }

            @Override
            public void onReceivedError(WebView webView, int errorCode, String errorDescription, String failingUrl) {
                // A failed page load closes the player.
                finish();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url){
                // Returning true cancels the navigation, so links are followed only while the
                // network is up; when online, false lets the WebView load them itself.
                return !AppSession.isNetworkAvailable(WebPlayer.this);
            }
        });

        HashMap<String, String> extraHeaders = new HashMap<>();
        // Turns the headers JSON object into the map loadUrl takes, reading each name in the order
        // names() returns. Example: {"Referer":"a","X-Id":5} gives Referer=a and X-Id=5, since
        // values are turned into strings.
        if(headers != null && !headers.equals(""))
        {
            try {
                JSONObject headerObj = new JSONObject(headers);
                for(int i = 0; i < headerObj.length(); i++)
                {
                    extraHeaders.put(headerObj.names().getString(i), headerObj.get(headerObj.names().getString(i)).toString());
                }
            }catch (JSONException e){
                // A parse error clears any partly filled map, so the page loads without extra
                // headers.
                extraHeaders.clear();
            }
        }

        if(AppSession.isNetworkAvailable(this)) {
            // An empty map uses the plain loadUrl overload.
            if(extraHeaders.size() > 0)
            {
                webView.loadUrl(mediaUrl, extraHeaders);
            }else {
                webView.loadUrl(mediaUrl);
            }
        }else{
            // With no network the activity closes; the rest of onCreate still runs.
            finish();
        }

        swipeRefresh = findViewById(R.id.swipe_refresh_layout);
        swipeRefresh.setOnRefreshListener(this);

        try {
            startTime = System.currentTimeMillis() / 1000L;

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("MediaNo", mediaNo);
            jsonObject.put("MediaName", mediaName);
            jsonObject.put("Action", "started");
            jsonObject.put("Player", "WebPlayer");

            // The start event carries the media number, name and player type; any failure to build
            // or send it is only logged.
            ReportSender.emitSocketEvent("event", jsonObject);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        try {
            long currentTime = System.currentTimeMillis() / 1000L;
            // Elapsed seconds since onCreate. Example: created at 1000 and destroyed at 1095 gives
            // a VisitTime of 95.
            long watchingTime = currentTime - startTime;

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("MediaNo", mediaNo);
            jsonObject.put("MediaName", mediaName);
            jsonObject.put("Action", "stopped");
            jsonObject.put("Player", "WebPlayer");
            jsonObject.put("VisitTime", watchingTime);

            ReportSender.emitSocketEvent("event", jsonObject);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        webView.onPause();
        // pauseTimers pauses JavaScript timers for every WebView in the process, so onResume must
        // call resumeTimers.
        webView.pauseTimers();
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh reloads the page; onPageFinished then stops the refresh spinner.
        webView.reload();
    }

    @Override
    protected void onResume() {
        super.onResume();
        webView.onResume();
        webView.resumeTimers();
    }
}
