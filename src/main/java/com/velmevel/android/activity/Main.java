/*
 * Main screen that loads a media list, either fetched from a server or cached as a JSON string in
 * the "DB" preferences, and shows it as a draggable list or grid with category, favorite, search
 * and hidden-category filtering. Taps go to playback through MediaOpener and PlayHandler, with
 * optional interstitial ads in between, and long presses go through ItemOptionsHandler to the
 * option dialog. The static lists are shared with the adapters and are rebuilt only by
 * loadMediaList from mediaListData. The four filter fields decide which adapter filter is applied
 * again after each change. Device discovery for casting, ad consent and loading, and a Socket.IO
 * connection that registers the device are also started here. onCreate must run first, since it
 * sets up the preferences, adapters and views that every other method uses.
 */
package com.velmevel.android.activity;

import app.media.core.list.CategoryAdapter;
import app.media.core.list.CategoryItem;
import app.media.list.DragMediaAdapter;
import app.media.list.MediaItem;
import app.hls.proxy.AppSession;
import app.hls.proxy.HttpHelper;
import app.hls.proxy.MediaOpener;
import app.hls.proxy.MediaUtils;
import app.hls.proxy.SleepModeDialog;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.velmevel.android.R;
import com.velmevel.android.service.CastCommunicationService;
import com.velmevel.android.service.FFmpegTranscodeService;
import com.velmevel.android.service.LocalMediaService;
import com.velmevel.android.service.ProxyService;
import com.velmevel.android.service.TranscodeService;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.device.ConnectableDeviceListener;
import com.connectsdk.device.DevicePicker;
import com.connectsdk.discovery.DiscoveryManager;
import com.connectsdk.discovery.DiscoveryManagerListener;
import com.connectsdk.discovery.provider.CastDiscoveryProvider;
import com.connectsdk.discovery.provider.FireTVDiscoveryProvider;
import com.connectsdk.discovery.provider.SSDPDiscoveryProvider;
import com.connectsdk.service.CastService;
import com.connectsdk.service.DLNAService;
import com.connectsdk.service.DeviceService;
import com.connectsdk.service.FireTVService;
import com.connectsdk.service.RokuService;
import com.connectsdk.service.capability.WebAppLauncher;
import com.connectsdk.service.command.ServiceCommandError;
import com.connectsdk.service.sessions.WebAppSession;
import com.google.ads.consent.AdProvider;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.material.snackbar.Snackbar;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.woxthebox.draglistview.DragItem;
import com.woxthebox.draglistview.DragListView;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Main extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {

	private ImageButton categoryButton;
	private ImageButton recordButton;
	private ImageButton sleepModeButton;
	private ImageButton contactButton;
	private ImageButton settingsButton;
	private MenuItem favoriteMenuItem;
	private MenuItem castMenuItem;
	private MenuItem searchMenuItem;

	private SwipeRefreshLayout swipeRefresh;
	private DragListView mediaDragList;
	private ListView categoryList;
	private TextView emptyView;
	private CategoryAdapter categoryAdapter;
	private DragMediaAdapter mediaAdapter;

	private ConsentInformation consentInformation;
	/**
	 * Number of plays between interstitials, read from "AdsPeriod" with a default of 5; 0 or less
	 * turns the interstitial off in openWithAds.
	 */
	private int adPeriod;
    /**
     * Seconds that must pass after an interstitial is shown before the next one may be shown, read
     * from "AdsTimeout".
     */
    private int adTimeout;
	private String bannerAdUnitId;
	private String interstitialAdUnitId;
	private InterstitialAd interstitialAd;
	private AdView bannerAdView;
	private RelativeLayout adContainer;
	private Handler adHandler;

	/**
	 * Package-private because the option listeners and the stream probe result read and write it
	 * through Main.
	 */
	SharedPreferences preferences;

	/**
	 * Item whose playback waits until the interstitial shown for it is closed; it is launched and
	 * cleared in onAdClosed.
	 */
	private MediaItem pendingItem = null;
	/**
	 * MediaNo strings of favorite items, saved as a JSON array under "Favorites" and passed to
	 * every new media adapter.
	 */
	private List<String> favoriteIds = new ArrayList<>();
	/**
	 * An empty string means no search is active; the filter re-application in FavoriteButton and
	 * onResume depends on this.
	 */
	private String searchQuery = "";

	private DiscoveryManager discoveryManager;
	private DevicePicker devicePicker;
	private AlertDialog devicePickerDialog;
	private androidx.appcompat.app.AlertDialog pairingDialog;
	private androidx.appcompat.app.AlertDialog pairingCodeDialog;

    /**
     * These lists are static, so they outlive one activity instance; onCreate clears them. The
     * adapters hold the same list objects, so they must be changed in place and never replaced.
     */
    public static List<CategoryItem> categories = new ArrayList<>();
    public static List<MediaItem> mediaItems = new ArrayList<>();
    public static List<String> hiddenCategoryIds = new ArrayList<>();
	/**
	 * Static so the socket listeners can emit through Main.socket; onDestroy disconnects it and
	 * sets it to null.
	 */
	public static Socket socket = null;
	/**
	 * Epoch time in seconds before which no interstitial is shown. It is static, so the limit also
	 * holds for a new activity instance in the same process.
	 */
	public static long lastInterstitialTime = 0;

	/**
	 * Counts down once per play; an interstitial is due only when it reaches zero or below.
	 */
	private int adCounter = 0;
	private boolean exitPressed = false;
	private boolean bannerAdsEnabled = false;
	private boolean interstitialAdsEnabled = false;
	/**
	 * True when a device is connected or any device has been discovered; toggleCast uses it to
	 * choose between showing the picker and restarting discovery.
	 */
	private boolean castConnected = false;
	private boolean darkTheme = false;
	private boolean categoryFiltered = false;
	private boolean favoritesShown = false;
	/**
	 * "0" stands for all categories; it is the id given to the first entry added by loadMediaList.
	 */
	private String selectedCategoryId = "0";

	/**
	 * One pair per shown item, keyed by that item's index in the JSON list, so the ids stay unique
	 * even when hidden items are skipped.
	 */
	private ArrayList<Pair<Long, String>> dragItems = new ArrayList<>();
	/**
	 * Set by the fetch thread and stored as "LastUpdate" on the UI thread, but only when a new
	 * list is actually applied.
	 */
	private long unixTime;
	/**
	 * JSON array text that loadMediaList parses; it is replaced by a fetched list or by the
	 * reordered list written in saveMediaList.
	 */
	private String mediaListData;
	private String mediaServerUrl;

    /**
     * Click handler for the favorite button inside a media row; the row's hidden MediaNo text
     * identifies the item, and the id is added or removed, then saved.
     */
    public void FavoriteButton(View view) {

		RelativeLayout parentRow = (RelativeLayout) view.getParent();
		String MediaNo = ((TextView) parentRow.findViewById(R.id.MediaNo)).getText().toString();

		if (!favoriteIds.contains(MediaNo)) {
			favoriteIds.add(MediaNo);
			Toast.makeText(this, getString(R.string.main_favorite_Added), Toast.LENGTH_LONG).show();
		} else {
			// Every copy of the id is removed, not just the first; i-- checks the same index again
			// after remove shifts the later entries down.
			for (int i = 0; i < favoriteIds.size(); i++) {
				if (MediaNo.equals(favoriteIds.get(i))) {
					favoriteIds.remove(i);
					i--;
				}
			}
			Toast.makeText(this, getString(R.string.main_favorite_Removed), Toast.LENGTH_LONG).show();
		}

		JSONArray jsonArray = new JSONArray(favoriteIds);

		// Save the favorites
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("Favorites", jsonArray.toString());
		editor.apply();

		// After the favorites change, the adapter is reset and the active filter applied again in
		// a fixed priority: category, then favorites, then search, then none. onResume uses the
		// same order.
		mediaAdapter.setFavorites(favoriteIds);
		mediaAdapter.resetItems();

		if (categoryFiltered && !selectedCategoryId.equals("0")) {
			mediaAdapter.getTagFilter().filter(selectedCategoryId);
		} else if (favoritesShown) {
			mediaAdapter.getFavoriteFilter().filter("1");
		} else if (!searchQuery.equals("")) {
			mediaAdapter.getDragFilter().filter(searchQuery);
		} else {
			mediaAdapter.getDragFilter().filter("");
		}
	}

	/**
	 * Click handler for the visibility button of a category row; it toggles the category id in
	 * hiddenCategoryIds, saves the list, and reloads so that items in hidden categories leave the
	 * list.
	 */
	public void VisibilityButton(View view) {

		RelativeLayout parentRow = (RelativeLayout) view.getParent();
		String CategoryNo = ((TextView) parentRow.findViewById(R.id.CategoryNo)).getText().toString();

		if (!hiddenCategoryIds.contains(CategoryNo)) {
			hiddenCategoryIds.add(CategoryNo);
		} else {
			for (int i = 0; i < hiddenCategoryIds.size(); i++) {
				if (CategoryNo.equals(hiddenCategoryIds.get(i))) {
					hiddenCategoryIds.remove(i);
					i--;
				}
			}
		}

		categoryAdapter.setHiddenCategories(hiddenCategoryIds);

		// Save the hidden categories
		JSONArray jsonArray = new JSONArray(hiddenCategoryIds);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("InvisibleCategory", jsonArray.toString());
		editor.apply();
		
		// A full rebuild is needed because hidden items are left out of mediaItems in
		// loadMediaList, not merely filtered out by the adapter.
		loadMediaList();
	}

	@Override
	public void onBackPressed() {

		// Back is handled in this order: close the category panel, then leave drag mode (which
		// saves the new order), then exit when no filter is active, and otherwise clear the active
		// filter.
		if (categoryList.getVisibility() == View.VISIBLE) {
			showMediaList();
		} else if (mediaDragList.isDragEnabled()) {
			setDragMode(false);
		} else if (!categoryFiltered && !favoritesShown) {
			// Exiting takes two presses within 2000 ms: the first sets exitPressed and posts a
			// reset; a second press before the reset finishes the activity.
			if (exitPressed) {
				finish();
			} else {
				this.exitPressed = true;
				Toast.makeText(this, R.string.main_exit_Message, Toast.LENGTH_SHORT).show();
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						Main.this.exitPressed = false;
					}
				}, 2000);
			}
		} else {
			setTitle(getString(R.string.app_name));
			searchQuery = "";
			categoryFiltered = false;
			favoritesShown = false;
			selectedCategoryId = "0";
			mediaAdapter.resetItems();
			mediaAdapter.getDragFilter().filter("");
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The grid's column count depends on orientation, so the grid adapter is rebuilt after a
		// rotation. The new adapter starts unfiltered, so the filter state is reset to match it.
		if (preferences.getBoolean("UseGridView", false)) {
			setupGridLayout();

			setTitle(getString(R.string.app_name));
			searchQuery = "";
			if (searchMenuItem != null) {
				searchMenuItem.collapseActionView();
			}
			categoryFiltered = false;
			favoritesShown = false;
			selectedCategoryId = "0";
			mediaAdapter.resetItems();
			mediaAdapter.getDragFilter().filter("");
		}

		// A pending banner retry is removed before the banner is destroyed, so the retry cannot
		// reload an ad into a discarded view.
		if (adHandler != null) {
			adHandler.removeCallbacksAndMessages(null);
			adHandler = null;
		}

		if (bannerAdView != null) {
			adContainer.setVisibility(View.GONE);
			adContainer.removeView(bannerAdView);
			bannerAdView.setAdListener(null);
			bannerAdView.destroy();
			bannerAdView = null;
		}

		// adContainer is only assigned inside loadBannerAd, so a banner is rebuilt only when one
		// was set up before.
		if (bannerAdsEnabled ) {
			if (adContainer != null)
				loadBannerAd();
		}

		if (interstitialAd != null) {
			interstitialAd.setAdListener(null);
			interstitialAd = null;
			// The flag is set to true so that loadInterstitialAd starts a new load;
			// loadInterstitialAd then holds it false until the load ends.
			interstitialAdsEnabled = true;
			loadInterstitialAd();
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		preferences = getSharedPreferences("DB", Context.MODE_PRIVATE);

		// The theme must be applied before setContentView, or the inflated views keep the default
		// theme.
		darkTheme = preferences.getBoolean("UseDarkTheme",false);
		if (darkTheme) {
			setTheme(R.style.BlackTheme);
		}

		setContentView(R.layout.activity_main);

		AppSession.setWindowFlags(true, getWindow());

		MediaUtils.showRatingDialog(this, preferences);

		// Ad settings come from preferences, with string resources used as the default unit ids.
		adPeriod = preferences.getInt("AdsPeriod", 5);
        adTimeout = preferences.getInt("AdsTimeout",0);
		bannerAdUnitId = preferences.getString("AdMobBannerAdUnitId", getString(R.string.admob_bannerunitid));
		bannerAdsEnabled = preferences.getBoolean("AdMobBannerAds", false);
		interstitialAdUnitId = preferences.getString("AdMobInterstitialAdUnitId", getString(R.string.admob_interstitialunitid));
		interstitialAdsEnabled = preferences.getBoolean("AdMobInterstitialAds", false);

		// Ads are initialized only from the consent callbacks in requestConsent, so no ads load
		// unless at least one ad type is enabled.
		if (bannerAdsEnabled || interstitialAdsEnabled) {
			requestConsent();
		}

		// Initialize the Universal Image Loader
		ImageLoaderConfiguration.Builder configBuilder = new ImageLoaderConfiguration.Builder(this);
		// Images are cached on disk up to 52428800 bytes (50 × 1024 × 1024) under MD5 file names,
		// and queued tasks run newest-first so the rows in view load before ones that have
		// scrolled away.
		configBuilder.threadPriority(1); 
		configBuilder.denyCacheImageMultipleSizesInMemory();
		configBuilder.diskCacheFileNameGenerator(new com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator());
		configBuilder.diskCacheSize(52428800);
		configBuilder.tasksProcessingOrder(QueueProcessingType.LIFO);
		ImageLoaderConfiguration config = configBuilder.build();
		ImageLoader.getInstance().init(config);

		// Initialize the data
		mediaListData = preferences.getString("MediaListData", "[]");
		// The static lists are cleared because they may still hold data from an earlier instance;
		// they stay empty until loadMediaList runs.
		mediaServerUrl = preferences.getString("MediaServerUrl", "");
		categories.clear();
		dragItems.clear();
		mediaItems.clear();

		// Get the previously hidden categories
		String invisibleCategory = preferences.getString("InvisibleCategory", "[]");

		// If the saved JSON cannot be parsed, the hidden list stays empty and every category is
		// shown.
		try {
            hiddenCategoryIds.clear();

			JSONArray jsonArray = new JSONArray(invisibleCategory);

			for (int i = 0; i < jsonArray.length(); i++) {
                hiddenCategoryIds.add(jsonArray.get(i).toString());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		categoryAdapter = new CategoryAdapter(this, categories, darkTheme);
		categoryAdapter.setHiddenCategories(hiddenCategoryIds);
		categoryList = findViewById(R.id.CategoryList);
		categoryList.setAdapter(categoryAdapter);
		// Choosing a category clears the search and favorites. Id "0" shows all items with the
		// empty drag filter; any other id applies the tag filter and puts the category name in the
		// title.
		categoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				searchQuery = "";
				searchMenuItem.collapseActionView();
				favoritesShown = false;
				mediaAdapter.resetItems();

				String CategoryNo   = ((TextView) view.findViewById(R.id.CategoryNo)).getText().toString();
				String CategoryName = ((TextView) view.findViewById(R.id.CategoryName)).getText().toString();

				if (!CategoryNo.equals("0")) {
					setTitle(CategoryName);
					categoryFiltered = true;
					selectedCategoryId = CategoryNo;
					mediaAdapter.getTagFilter().filter(selectedCategoryId);
				} else {
					setTitle(getString(R.string.app_name));
					categoryFiltered = false;
					selectedCategoryId = "0";
					mediaAdapter.getDragFilter().filter("");
				}

				showMediaList();
			}
		});

		// Initialize the media drag list
		emptyView = findViewById(R.id.mediaDragListEmpty);
		// The list-or-grid setup must run after both mediaDragList and emptyView are found,
		// because each adapter is built with emptyView.
		mediaDragList = findViewById(R.id.mediaDragList);
		mediaDragList.getRecyclerView().setVerticalScrollBarEnabled(true);

		if (preferences.getBoolean("UseGridView", false)) {
			setupGridLayout();
		} else {
			setupListLayout();
		}

		// Dragging is off until setDragMode(true) is called from the option dialogs.
		mediaDragList.setDragEnabled(false);
		mediaDragList.setDragListListener(new DragListView.DragListListenerAdapter() {

			@Override
			public void onItemDragStarted(int position) {
			}

			// Mirrors the adapter's move in mediaItems by shifting the items between the two
			// positions one step. Example: from 4 to 1 sets slot 4 from 3, slot 3 from 2 and slot
			// 2 from 1, then puts the dragged item in slot 1. This keeps mediaItems in the order
			// that saveMediaList writes.
			@Override
			public void onItemDragEnded(int fromPosition, int toPosition) {
				// Shift the items between both positions and put the dragged item at its new place
				if (fromPosition != toPosition) {
					MediaItem mediaItem = mediaItems.get(fromPosition);
					if (fromPosition > toPosition) {
						while (toPosition < fromPosition) {
							mediaItems.set(fromPosition, mediaItems.get(fromPosition-1));
							--fromPosition;
						}
					} else {
						while (fromPosition < toPosition) {
							mediaItems.set(fromPosition, mediaItems.get(fromPosition+1));
							++fromPosition;
						}
					}
					mediaItems.set(toPosition, mediaItem);
				}
			}
		});

		// Initialize the category button
		categoryButton = findViewById(R.id.nav_Category);
		// Leaving drag mode first means that switching panels always saves a new order and
		// restores the menu items.
		categoryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				if (mediaDragList.isDragEnabled()) {
					setDragMode(false);
				}

				if (categoryList.getVisibility() == View.VISIBLE) {
					showMediaList();
				} else {
					showCategoryPanel();
				}
			}
		});

		// Initialize the record button
		recordButton = findViewById(R.id.nav_Record);
		// The downloads screen opens only with storage permission; without it, the permission
		// dialog is shown instead.
		recordButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				if (MediaUtils.hasStoragePermission(Main.this)) {
					startActivity(new Intent(Main.this, Downloads.class));
				} else {
					MediaUtils.showPermissionDialog(Main.this);
				}
			}
		});

		// Initialize the sleep mode button
		sleepModeButton = findViewById(R.id.nav_SleepMode);
		sleepModeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				SleepModeDialog.showDialog(Main.this, darkTheme);
			}
		});

		// Initialize the contact button
		contactButton = findViewById(R.id.nav_Contact);
		contactButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				startActivity(new Intent(Main.this, Contact.class));
			}
		});

		// Initialize the settings button
		settingsButton = findViewById(R.id.nav_Settings);
		settingsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				startActivity(new Intent(Main.this, Settings.class));
			}
		});

		// Pairing level ON lets devices ask for pairing, which reaches
		// deviceListener.onPairingRequired. Each registration pairs a device service with the
		// provider that finds it, and SSDP serves two services.
		DiscoveryManager.init(getApplicationContext());
		discoveryManager = DiscoveryManager.getInstance();
		discoveryManager.addListener(discoveryListener);
		discoveryManager.setPairingLevel(DiscoveryManager.PairingLevel.ON);
		discoveryManager.registerDeviceService(CastService.class, CastDiscoveryProvider.class);
		discoveryManager.registerDeviceService(DLNAService.class, SSDPDiscoveryProvider.class);
		discoveryManager.registerDeviceService(FireTVService.class, FireTVDiscoveryProvider.class);
		discoveryManager.registerDeviceService(RokuService.class, SSDPDiscoveryProvider.class);

		// The picker and the pairing dialogs must exist before discovery starts, because the
		// discovery and device listeners call into them.
		setupDevicePicker();

		// Discovery starts 2 seconds later, and only if the activity is still alive and onDestroy
		// has not cleared the manager.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {

				if (discoveryManager != null && !isFinishing()) {
					discoveryManager.start();
				}
			}
		}, 2000);

		// Initialize the drag list swipe to refresh
		swipeRefresh = findViewById(R.id.swipe_refresh_layout);
		swipeRefresh.setColorSchemeResources(R.color.colorLight, R.color.colorDark);
		swipeRefresh.setOnRefreshListener(this);

		// Posting this to the view queue runs it after layout. If "MediaServerUrl_isReady" is set,
		// the flag is cleared and the cached list is shown without a fetch; otherwise the list is
		// fetched, and fetchMediaList falls back to the cached list when nothing is shown yet.
		swipeRefresh.post(new Runnable() {
			@Override
			public void run() {
				boolean url_isReady = preferences.getBoolean("MediaServerUrl_isReady", false);
				if (url_isReady) {
					SharedPreferences.Editor editor = preferences.edit();
					editor.putBoolean("MediaServerUrl_isReady", false);
					editor.apply();
					loadMediaList();
				} else {
					fetchMediaList();
				}
			}
		});

		// Register the broadcast receiver for media list click
		IntentFilter mediaListFilter = new IntentFilter();
		// The receiver is how the adapter reports taps and long presses (see mediaListReceiver).
		// On API 33 and later it is not exported; on older versions senders must hold the app's
		// own permission.
		mediaListFilter.addAction(this.getPackageName() + ".receiver.MediaList");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			// Only broadcasts from this app are delivered
			registerReceiver(mediaListReceiver, mediaListFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mediaListReceiver, mediaListFilter, getPackageName() + ".permission.C2D_MEDIALIST", null);
		}

		// Socket.IO
		try {
            // forceNew gives this activity its own connection, not a shared one, and reconnection
            // lets the client reconnect after a drop. An error while building the socket is caught
            // below and leaves the app without a socket.
            IO.Options opts = new IO.Options();
            opts.forceNew = true;
            opts.reconnection = true;
            opts.secure = true;

			String socketUrl = "https://" + getString(R.string.app_host) + ":8080";
			socket = IO.socket(socketUrl, opts);

			// Socket.io Events
			socket.on("connect", new Emitter.Listener() {
				// On every connect, including reconnects, the device sends its stored ids, session
				// token, build details, locale, time zone and package details in one
				// "deviceRegister" event. Null build fields are sent as empty strings.
				@Override
				public void call(Object... args) {
					Log.i("export", "EVENT_CONNECT");

					try {
						String DeviceManufacturer = android.os.Build.MANUFACTURER;
						if (DeviceManufacturer == null) DeviceManufacturer = "";

						String DeviceModel = android.os.Build.MODEL;
						if (DeviceModel == null) DeviceModel = "";

						String OsVersion = Build.VERSION.RELEASE;
						if (OsVersion == null) OsVersion = "";

						JSONObject obj = new JSONObject();
						obj.put("DeviceNo", preferences.getLong("DeviceNo", 0));
						obj.put("DeviceHash", preferences.getString("DeviceHash", ""));
						obj.put("Token", AppSession.getToken(Main.this));
						obj.put("UserID", AppSession.getUserId(Main.this));
						obj.put("DeviceManufacturer", DeviceManufacturer);
						obj.put("DeviceModel", DeviceModel);
						obj.put("OsLanguage",Locale.getDefault().toString());
						obj.put("OsVersion", OsVersion);
						// Seconds since the epoch, the same unit used for the fetch's UnixTime.
						obj.put("Time", System.currentTimeMillis() / 1000L);
						obj.put("TimeZone", AppSession.getTimeZone());

						String AppName = "";
						try {
							PackageManager pm = getPackageManager();
							AppName = pm.getApplicationLabel(pm.getApplicationInfo(getPackageName(), 0)).toString();
						} catch (PackageManager.NameNotFoundException ex) {
							ex.printStackTrace();
						}

						obj.put("AppName", AppName);
						obj.put("PackageName", getPackageName());
						obj.put("VersionCode", 3);
						obj.put("VersionName", "1.1.0");

						Main.socket.emit("deviceRegister", obj);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			})
			.on("disconnect", new Emitter.Listener() {
				@Override
				public void call(Object... args) {
					Log.i("export", "EVENT_DISCONNECT");
				}
			})
			.on("getIP2Location", new Emitter.Listener() {
				// The server asks for location data and receives the result of fetchCountryInfo
				// back as "responseIP2Location"; this runs on the socket's thread, not the UI
				// thread.
				@Override     
				public void call(Object... args) {
					try {
						JSONObject obj = new JSONObject();
						obj.put("result", MediaUtils.fetchCountryInfo(Main.this, preferences));
						Main.socket.emit("responseIP2Location", obj);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			});
			socket.connect();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The menu items are kept in fields because filter and drag-mode changes show and hide
		// them later; updateCastIcon checks castMenuItem for null, since it can run before this
		// method.
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.main_menu, menu);

		favoriteMenuItem = menu.findItem(R.id.action_Favorite);
		castMenuItem = menu.findItem(R.id.action_Cast);
		searchMenuItem = menu.findItem(R.id.action_Search);

		SearchView searchView = (SearchView) searchMenuItem.getActionView();
		// Any focus change of the search box clears the category and favorite filters and shows
		// the media list. Losing focus also clears the query and collapses the box, and the
		// favorite and cast items are hidden while the box has focus.
		searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean queryTextFocused) {

				setTitle(getString(R.string.app_name));
				categoryFiltered = false;
				favoritesShown = false;
				selectedCategoryId = "0";
				showMediaList();
				mediaAdapter.resetItems();
				mediaAdapter.getDragFilter().filter("");

				if (!queryTextFocused) {
					searchQuery = "";
					searchMenuItem.collapseActionView();
				}

				favoriteMenuItem.setVisible(!queryTextFocused);
				castMenuItem.setVisible(!queryTextFocused);
			}
		});
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				return false;
			}

			// Each keystroke filters again from the full item set, because resetItems runs first;
			// returning false leaves the SearchView's default handling in place.
			@Override
			public boolean onQueryTextChange(String newText) {

				searchQuery = newText;
				mediaAdapter.resetItems();
				mediaAdapter.getDragFilter().filter(searchQuery);

				return false;
			}
		});

		// Discovery may have found devices before the menu existed, so the icon is brought up to
		// date once castMenuItem is set.
		updateCastIcon();

		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// The socket is static, so it is cleared here and a later instance creates a new one in
		// its onCreate.
		if (socket != null) {
			socket.disconnect();
			socket = null;
		}

		// Stop the banner reload handler
		if (adHandler != null) {
			adHandler.removeCallbacksAndMessages(null);
			adHandler = null;
		}

		if (bannerAdView != null) {
			bannerAdView.destroy();
			bannerAdView = null;
		}

		// Release the interstitial ad
		if (interstitialAd != null) {
			interstitialAd = null;
		}

		// Unregister the broadcast receiver for media list click
		try {
			unregisterReceiver(mediaListReceiver);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// The picker dialog is dismissed so that it is not left attached to the destroyed window.
		if (devicePickerDialog != null) {
			devicePickerDialog.dismiss();
		}

		// deviceListener belongs to this activity, so it is removed from the static connected
		// device, which may outlive the activity.
		if (CastCommunicationService.connectedDevice != null) {
			CastCommunicationService.connectedDevice.removeListener(deviceListener);
			CastCommunicationService.connectedDevice.getListeners().clear();
		}

		DiscoveryManager.destroy();

		if (discoveryManager != null) {
			discoveryManager.removeListener(discoveryListener);
			// Discovery is stopped unless a connected device reports exactly "FireTV" as its
			// service names; the manager is released in either case.
			if (CastCommunicationService.connectedDevice == null
					|| !CastCommunicationService.connectedDevice.isConnected()
					|| !CastCommunicationService.connectedDevice.getConnectedServiceNames().equals("FireTV")) {
				discoveryManager.stop();
			}
			discoveryManager.onDestroy();
			discoveryManager = null;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The hardware menu key opens a list of screen actions. Entries 0 to 7 map to the cases
		// below, and entry 1's label names the layout the user can switch to.
		if (keyCode == KeyEvent.KEYCODE_MENU) {

			List<String> options = new ArrayList<String>();

			options.add(getString(R.string.open_menu_Reflesh));

			boolean UseGridView = preferences.getBoolean("UseGridView", false);

			if (UseGridView) {
				options.add(getString(R.string.open_menu_ListView));
			} else {
				options.add(getString(R.string.open_menu_GridView));
			}

			options.add(getString(R.string.action_Favorites));
			options.add(getString(R.string.action_Category));
			options.add(getString(R.string.action_Record));
			options.add(getString(R.string.action_SleepMode));
			options.add(getString(R.string.action_Contact));
			options.add(getString(R.string.action_Settings));

			CharSequence charSequence[] = options.toArray(new CharSequence[options.size()]);

			androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(Main.this);
			builder.setTitle(getString(R.string.open_menu_Title));
			builder.setItems(charSequence, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int item) {
					switch (item) {
						case 0:
							//refresh
							Main.this.onRefresh();
							break;
						case 1:
							//Layout
							Main.this.toggleLayout();
							break;
						case 2:
							//Favorites
							Main.this.toggleFavorites();
							break;
						case 3:
							//Category
							Main.this.categoryButton.callOnClick();
							break;
						case 4:
							//Record
							Main.this.recordButton.callOnClick();
							break;
						case 5:
							//SleepMode
							Main.this.sleepModeButton.callOnClick();
							break;
						case 6:
							//Contact
							Main.this.contactButton.callOnClick();
							break;
						case 7:
							//Settings
							Main.this.settingsButton.callOnClick();
							break;
					}
				}
			});
			builder.show();

			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home acts like Back, so it also closes the panel, leaves drag mode or clears filters.
		switch (item.getItemId()) {
			case R.id.action_Cast:
				toggleCast();
				break;
			case R.id.action_Favorite:
				toggleFavorites();
				break;
			case android.R.id.home:
				onBackPressed();
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	// Reloads the list from the server only when no filter is active
	@Override
	public void onRefresh() {

		// This is computed before the filters are cleared. With a filter active, a pull only
		// clears the filter and stops the spinner, without calling the server.
		boolean refresh = !categoryFiltered && !favoritesShown && searchQuery.equals("");

		setTitle(getString(R.string.app_name));
		searchQuery = "";
		searchMenuItem.collapseActionView();
		categoryFiltered = false;
		favoritesShown = false;
		selectedCategoryId = "0";
		mediaAdapter.resetItems();
		mediaAdapter.getDragFilter().filter("");
		swipeRefresh.setRefreshing(refresh);

		if (refresh) {
			fetchMediaList();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Get the previously select favorites
		String favorites = preferences.getString("Favorites", "[]");

		try {
			// Favorites are reloaded from preferences, then the active filter is applied again in
			// the same priority as in FavoriteButton.
			favoriteIds.clear();

			JSONArray jsonArray = new JSONArray(favorites);

			for (int i = 0; i < jsonArray.length(); i++) {
				favoriteIds.add(jsonArray.get(i).toString());
			}
		} catch (JSONException ex) {
			ex.printStackTrace();
		}

		// Pass the favorites to the media adapter
		mediaAdapter.setFavorites(favoriteIds);
		mediaAdapter.resetItems();

		if (categoryFiltered && !selectedCategoryId.equals("0")) {
			mediaAdapter.getTagFilter().filter(selectedCategoryId);
		} else if (favoritesShown) {
			mediaAdapter.getFavoriteFilter().filter("1");
		} else if (!searchQuery.equals("")) {
			mediaAdapter.getDragFilter().filter(searchQuery);
		} else {
			mediaAdapter.getDragFilter().filter("");
		}
	}

	// Cast ===========================================================================================
	private ConnectableDeviceListener deviceListener = new ConnectableDeviceListener() {

		// A failed connection stops the cast service, detaches and disconnects the device, and
		// clears the static reference, so isCastConnected turns false and the icon falls back.
		@Override
		public void onConnectionFailed(ConnectableDevice device, ServiceCommandError error) {

			stopService(new Intent(Main.this, CastCommunicationService.class));

			if (CastCommunicationService.connectedDevice != null) {
				CastCommunicationService.connectedDevice.removeListener(deviceListener);
				CastCommunicationService.connectedDevice.getListeners().clear();
				if (CastCommunicationService.connectedDevice.isConnected()) {
					CastCommunicationService.connectedDevice.disconnect();
				}
				CastCommunicationService.connectedDevice = null;
			}

			updateCastIcon();
		}

		@Override
		public void onCapabilityUpdated(ConnectableDevice device, List<String> added, List<String> removed) {
		}

		@Override
		public void onDeviceDisconnected(ConnectableDevice device) {

			// Both pairing dialogs are created in setupDevicePicker during onCreate, so they exist
			// whenever a device event arrives.
			if (pairingDialog.isShowing()) {
				pairingDialog.dismiss();
			}

			if (pairingCodeDialog.isShowing()) {
				pairingCodeDialog.dismiss();
			}

			stopService(new Intent(Main.this, CastCommunicationService.class));

			if (CastCommunicationService.connectedDevice != null) {
				CastCommunicationService.connectedDevice.removeListener(deviceListener);
				CastCommunicationService.connectedDevice.getListeners().clear();
				CastCommunicationService.connectedDevice = null;
			}

			updateCastIcon();
		}

		// The device id is stored for auto-connect in onDeviceAdded. A web app id is chosen by the
		// first service name that matches. With no match, the cast service starts at once; with a
		// match, it starts only after the web app launches, and a launch error or a missing
		// launcher leaves it stopped.
		@Override
		public void onDeviceReady(ConnectableDevice device) {

			// Remember the last connected device
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString("lastDeviceID", device.getId());
			editor.apply();

			if (pairingDialog.isShowing()) {
				pairingDialog.dismiss();
			}

			if (pairingCodeDialog.isShowing()) {
				pairingCodeDialog.dismiss();
			}

			String appId = null;
			if (device.getServiceByName("webOS TV") != null) {
				appId = getString(R.string.applicationID_WebOS);
			} else if (device.getServiceByName("Chromecast") != null) {
				CastService.setApplicationID(getString(R.string.applicationID_Chromecast));
				appId = CastService.getApplicationID();
			} else if (device.getServiceByName("AirPlay") != null) {
				appId = "http://www.example.com/";
			}

			if (appId == null) {
				startCastService();
			} else {
				WebAppLauncher launcher = device.getCapability(WebAppLauncher.class);
				if (launcher != null) {
					launcher.launchWebApp(appId, false, new WebAppSession.LaunchListener() {
						@Override
						public void onSuccess(WebAppSession webAppSession) {
							startCastService();
						}

						@Override
						public void onError(ServiceCommandError error) {
						}
					});
				}
			}
		}

		// A first-screen request asks the user to confirm on the TV; PIN and mixed requests open
		// the code dialog, whose OK button sends the key.
		@Override
		public void onPairingRequired(ConnectableDevice device, DeviceService service, DeviceService.PairingType pairingType) {

			switch (pairingType) {
				case FIRST_SCREEN:
					pairingDialog.show();
					break;
				case PIN_CODE:
				case MIXED:
					pairingCodeDialog.show();
					break;
				case NONE:
				default:
					break;
			}
		}
	};

	private DiscoveryManagerListener discoveryListener = new DiscoveryManagerListener() {

		// Auto-connect (default on) reconnects only to the device whose id was saved in
		// onDeviceReady, and only while nothing is connected. toggleCast clears that saved id when
		// the user stops casting.
		@Override
		public void onDeviceAdded(DiscoveryManager manager, ConnectableDevice device) {

			String lastDeviceID = preferences.getString("lastDeviceID", "");
			boolean AutoConnect = preferences.getBoolean("AutoConnect", true);

			if (AutoConnect) {
				if (lastDeviceID != null && lastDeviceID.equals(device.getId()) && !isCastConnected()) {
					if (devicePickerDialog != null) {
						devicePickerDialog.dismiss();
					}

					CastCommunicationService.connectedDevice = device;
					CastCommunicationService.connectedDevice.getListeners().clear();
					CastCommunicationService.connectedDevice.addListener(deviceListener);
					CastCommunicationService.connectedDevice.setPairingType(null);
					CastCommunicationService.connectedDevice.connect();
					// Marking the device as picked lets the picker track it, the same way a manual
					// choice in setupDevicePicker does.
					devicePicker.pickDevice(CastCommunicationService.connectedDevice);
				}
			}

			updateCastIcon();
		}

		@Override
		public void onDeviceUpdated(DiscoveryManager manager, ConnectableDevice device) {

			updateCastIcon();
		}

		@Override
		public void onDeviceRemoved(DiscoveryManager manager, ConnectableDevice device) {

			// Only the removal of the device currently in use tears down the cast service; other
			// removals just refresh the icon.
			if (CastCommunicationService.connectedDevice == device) {
				stopService(new Intent(Main.this, CastCommunicationService.class));

				if (CastCommunicationService.connectedDevice != null) {
					CastCommunicationService.connectedDevice.removeListener(deviceListener);
					CastCommunicationService.connectedDevice.getListeners().clear();
					if (CastCommunicationService.connectedDevice.isConnected()) {
						CastCommunicationService.connectedDevice.disconnect();
					}
					CastCommunicationService.connectedDevice = null;
				}
			}

			updateCastIcon();
		}

		@Override
		public void onDiscoveryFailed(DiscoveryManager manager, ServiceCommandError error) {
			updateCastIcon();
		}
	};

	private void updateCastIcon() {
		// Three states are possible: connected; devices found but none connected; no devices.
		// castConnected is true in the first two, which lets toggleCast open the picker.
		if (isCastConnected()) {
			castConnected = true;
			if (castMenuItem != null) {
				castMenuItem.setIcon(ContextCompat.getDrawable(Main.this, R.drawable.ic_cast_connected_white_24dp));
			}
		} else if (discoveryManager != null && discoveryManager.getAllDevices().size() > 0) {
			castConnected = true;
			if (castMenuItem != null) {
				castMenuItem.setIcon(ContextCompat.getDrawable(Main.this, R.drawable.ic_cast_white_24dp));
			}
		} else {
			castConnected = false;
			if (castMenuItem != null) {
				castMenuItem.setIcon(ContextCompat.getDrawable(Main.this, R.drawable.ic_cast_red_24dp));
			}
		}
	}

	private void startCastService() {

		// Start the service
		if (!AppSession.isServiceRunning(this, CastCommunicationService.class)) {
			MediaUtils.startServiceCompat(this, new Intent(this, CastCommunicationService.class));
		}

		updateCastIcon();
	}

	// Utility ========================================================================================

	private void fetchMediaList() {

		// Runs on a worker thread and sends the current time, the last applied update time and the
		// list version. An empty or "error" reply counts as a server error, "pass" or an unchanged
		// hash counts as no news, and anything else is parsed. Every UI change goes through
		// runOnUiThread.
		new Thread(new Runnable() {
			@Override
			public void run() {

				unixTime = System.currentTimeMillis() / 1000L;

				HashMap<String, String> getData = new HashMap<>();
				getData.put("UnixTime", String.valueOf(unixTime));
				getData.put("UpdateTime", String.valueOf(preferences.getLong("LastUpdate", 0)));
				getData.put("ListVersion", preferences.getString("ListVersion", ""));

				HttpHelper httpHelper = new HttpHelper();
				final String result = httpHelper.fetch(mediaServerUrl, getData, null, MediaUtils.getUserAgent(Main.this, preferences));

				// In each branch the spinner stops. When nothing is shown yet, the cached list is
				// loaded so the screen is not left empty.
				if (!result.equals("") && !result.equals("error")) {
					final String hashId = AppSession.getHash(result);
					String mediaListHash = preferences.getString("MediaListHash", "");

					// A new list is taken only when the reply is not "pass" and its hash differs
					// from the stored one; the hash is saved only when the list is actually
					// applied.
					if (!result.equals("pass") && mediaListHash != null && !mediaListHash.equals(hashId)) {
						final String playlist = MediaUtils.parsePlaylist(Main.this, preferences, result);

						runOnUiThread(new Runnable() {
							@Override
							public void run() {

								boolean autoUpdate = preferences.getBoolean("AutoMediaListUpdate", true);

								// With "AutoMediaListUpdate" on (the default), the new list is
								// applied at once; otherwise a Snackbar offers it, and the old
								// list stays until the user taps Update.
								if (autoUpdate) {
									try {
										JSONObject object = new JSONObject(playlist);
										// A playlist without "MediaList" stores nothing, and
										// loadMediaList shows the current mediaListData again.
										if (object.has("MediaList")) {
											try {
												mediaListData = object.getString("MediaList");

												SharedPreferences.Editor editor = preferences.edit();
												editor.putLong("LastUpdate", unixTime);
												editor.putString("ListVersion", "1.1.0");
												editor.putString("MediaListData", mediaListData);
												editor.putString("MediaListHash", hashId);
												editor.apply();

												// Show that we have updated the list
												Toast.makeText(Main.this, getString(R.string.main_update_successfull), Toast.LENGTH_LONG).show();
											} catch (Exception ex) {
												Toast.makeText(Main.this, getString(R.string.main_MemoryError), Toast.LENGTH_LONG).show();
											}
										}

										// This rebuild runs after the new data is stored, so the
										// lists reflect it and the spinner stops in
										// loadMediaList's finally block.
										loadMediaList();

									} catch (Exception ex) {
										Toast.makeText(Main.this, getString(R.string.main_update_error), Toast.LENGTH_LONG).show();

										if (mediaItems.size() == 0) {
											loadMediaList();
										} else {
											swipeRefresh.setRefreshing(false);
										}
									}
								} else {
									Snackbar snackbar = Snackbar.make(mediaDragList, getString(R.string.main_update_message),
											Snackbar.LENGTH_SHORT);
									snackbar.setAction(getString(R.string.main_Update), new View.OnClickListener() {
										@Override
										public void onClick(View v) {

											try {
												JSONObject object = new JSONObject(playlist);
												if (object.has("MediaList")) {
													try {
														mediaListData = object.getString("MediaList");

														SharedPreferences.Editor editor = preferences.edit();
														editor.putLong("LastUpdate", unixTime);
														editor.putString("ListVersion", "1.1.0");
														editor.putString("MediaListData", mediaListData);
														editor.putString("MediaListHash", hashId);
														editor.apply();

														// Show that we have updated the list
														Toast.makeText(Main.this, getString(R.string.main_update_successfull), Toast.LENGTH_LONG).show();
													} catch (Exception ex) {
														Toast.makeText(Main.this, getString(R.string.main_MemoryError), Toast.LENGTH_LONG).show();
													}
												}

												loadMediaList();

											} catch (Exception ex) {
												Toast.makeText(Main.this, getString(R.string.main_update_error), Toast.LENGTH_LONG).show();

												if (mediaItems.size() == 0) {
													loadMediaList();
												} else {
													swipeRefresh.setRefreshing(false);
												}
											}
										}
									});
									snackbar.setActionTextColor(getResources().getColor(android.R.color.holo_red_light));
									// The duration set here replaces LENGTH_SHORT, so the offer
									// stays for 10000 ms.
									snackbar.setDuration(10000);
									snackbar.show();

									// While the offer is pending, the current list stays on
									// screen; the cached list is loaded only when nothing is shown
									// yet.
									if (mediaItems.size() == 0) {
										loadMediaList();
									} else {
										swipeRefresh.setRefreshing(false);
									}
								}
							}
						});
					} else {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {

								if (mediaItems.size() == 0) {
									loadMediaList();
								} else {
									swipeRefresh.setRefreshing(false);
								}
							}
						});
					}
				} else {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(Main.this, getString(R.string.main_server_error), Toast.LENGTH_LONG).show();

							if (mediaItems.size() == 0) {
								loadMediaList();
							} else {
								swipeRefresh.setRefreshing(false);
							}
						}
					});
				}
			}
		}).start();
	}

	private void initAds() {

		// Initialize the Google AdMob
		MobileAds.initialize(this, getString(R.string.admob_appid));

		// Load the ads
		loadBannerAd();
		// Called only from the consent flow, once the consent status is known or the consent form
		// has been handled.
		loadInterstitialAd();
	}

	/**
	 * A device can be set but not yet connected, for example while pairing, so both conditions are
	 * required.
	 */
	final boolean isCastConnected() {
		return CastCommunicationService.connectedDevice != null
				&& CastCommunicationService.connectedDevice.isConnected();
	}

	private void loadBannerAd() {

		// The container is looked up here, so its reference exists only after the first banner
		// setup; onConfigurationChanged relies on this.
		if (bannerAdsEnabled) {
			adContainer = findViewById(R.id.adMobView);

			bannerAdView = new AdView(this);
			bannerAdView.setAdSize(AdSize.SMART_BANNER);
			bannerAdView.setAdUnitId(bannerAdUnitId);
			bannerAdView.setAdListener(new AdListener() {
				@Override
				public void onAdFailedToLoad(int errorCode) {
					super.onAdFailedToLoad(errorCode);

					// Retry loading the banner after a minute
					adHandler = new Handler();
					// Each failure schedules one retry after 60000 ms through adHandler, which
					// replaces any earlier handler. onConfigurationChanged and onDestroy cancel
					// it.
					adHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							if (bannerAdView != null) {
								AdRequest adRequest = MediaUtils.createAdRequest(Main.this);
								bannerAdView.loadAd(adRequest);
							}
						}
					}, 60000);
				}

				@Override
				public void onAdLoaded() {
					super.onAdLoaded();
					// The container is shown only once an ad has loaded, so a failing banner never
					// leaves an empty area.
					adContainer.setVisibility(View.VISIBLE);
				}
			});

			adContainer.addView(bannerAdView);

			AdRequest adRequest = MediaUtils.createAdRequest(this);

			bannerAdView.loadAd(adRequest);
		}
	}

	private void loadInterstitialAd() {

		// interstitialAdsEnabled also serves as a ready flag: it is false while an ad loads and
		// true after the load succeeds or fails. openWithAds offers an ad only while it is true.
		if (interstitialAdsEnabled) {

			interstitialAd = new InterstitialAd(this);
			interstitialAd.setAdUnitId(interstitialAdUnitId);
			interstitialAd.setAdListener(new AdListener() {
				@Override
				public void onAdClosed() {
					if (interstitialAd != null) {
						interstitialAdsEnabled = false;

						AdRequest adRequest = MediaUtils.createAdRequest(Main.this);
						interstitialAd.loadAd(adRequest);

						if (pendingItem != null) {
							Main.this.launchPlayer(pendingItem);
							pendingItem = null;
						}
					}
				}

				@Override
				public void onAdLoaded() {
					interstitialAdsEnabled = true;
				}

				@Override
				public void onAdFailedToLoad(int errorCode) {
					interstitialAdsEnabled = true;
				}
			});

			AdRequest adRequest = MediaUtils.createAdRequest(this);

			interstitialAdsEnabled = false;
			interstitialAd.loadAd(adRequest);
		}
	}

	private void toggleFavorites() {
		searchQuery = "";
		// Favorites and search exclude each other, so the search is always cleared; favorites then
		// toggle on or off.
		searchMenuItem.collapseActionView();

		if (favoritesShown) {
			setTitle(getString(R.string.app_name));
			categoryFiltered = false;
			favoritesShown = false;
			selectedCategoryId = "0";
			mediaAdapter.resetItems();
			mediaAdapter.getDragFilter().filter("");
		} else {
			setTitle(getString(R.string.action_Favorites));
			categoryFiltered = false;
			favoritesShown = true;
			selectedCategoryId = "0";
			mediaAdapter.resetItems();
			mediaAdapter.getFavoriteFilter().filter("1");
		}

		showMediaList();
	}

	private void saveMediaList() {

		// Copies taken here, as a refresh may reload the lists on the UI thread while the thread runs
		final List<MediaItem> items = new ArrayList<>(mediaItems);
		// Writes the shown items in their current, possibly dragged, order. The stored items of
		// hidden categories follow them, because loadMediaList left those items out of mediaItems.
		// Example: stored A (category 1) and B (categories "2|3"), with 3 hidden and A shown,
		// saves [A, B].
		final List<String> hidden = new ArrayList<>(hiddenCategoryIds);
		final String stored = mediaListData;
		new Thread(new Runnable() {
			@Override
			public void run() {

				JSONArray jsonArray = new JSONArray();
				JSONObject jsonObj;
				for (MediaItem item : items) {
					try {
						jsonObj = new JSONObject();
						jsonObj.put("MediaNo", item.getMediaNo());
						jsonObj.put("MediaName", item.getMediaName());
						jsonObj.put("CategoryNo", item.getCategoryNo());
						jsonObj.put("CategoryName", item.getCategoryName());
						jsonObj.put("Description", item.getDescription());
						jsonObj.put("MediaLogo", item.getMediaLogo());
						jsonObj.put("MediaUrl", item.getMediaUrl());
						jsonObj.put("MediaType", item.getMediaType());
						jsonObj.put("PlayerType", item.getPlayerType());
						jsonObj.put("PlayerControl", item.getPlayerControl());
						jsonObj.put("OpenType", item.getOpenType());
						jsonObj.put("PatternText", item.getPatternText());
						jsonObj.put("StaticText", item.getStaticText());
						jsonObj.put("LinkIndex", item.getLinkIndex());
						jsonObj.put("Headers", item.getHeaders());
						jsonObj.put("UserAgent", item.getUserAgent());
						jsonObj.put("LastUpdate", item.getLastUpdate());
						jsonArray.put(jsonObj);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}

				// The items of hidden categories are not shown, so they follow from the stored list,
				// hidden as loadMediaList hides them
				try {
					JSONArray storedArray = new JSONArray(stored);
					for (int i = 0; i < storedArray.length(); i++) {
						String categoryNo = storedArray.getJSONObject(i).getString("CategoryNo");
						String[] tags = categoryNo.split("\\|");
						// A value without '|' is compared whole, as loadMediaList does; an item is
						// appended once, as soon as any of its tags is hidden, matching how
						// loadMediaList hides it.
						for (String tag : tags.length == 1 ? new String[] {categoryNo} : tags) {
							if (hidden.contains(tag)) {
								jsonArray.put(storedArray.getJSONObject(i));
								break;
							}
						}
					}
				} catch (JSONException ex) {
					ex.printStackTrace();
				}

				SharedPreferences.Editor editor = preferences.edit();
				editor.putString("MediaListData", jsonArray.toString());
				editor.apply();
				// This is set on the worker thread, so a later loadMediaList reads the saved order
				// rather than the old one.
				mediaListData = jsonArray.toString();
			}
		}).start();
	}

	private void setupGridLayout() {

		// The grid uses 6 columns in landscape and 3 otherwise. Each call builds a new adapter
		// over the same shared lists and favorites, and drags may move sideways because items sit
		// side by side.
		int spans = 3;
		int orientation = getResources().getConfiguration().orientation;

		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			spans = 6;
		} else {
			spans = 3;
		}

		mediaAdapter = new DragMediaAdapter(Main.this, dragItems, mediaItems, R.layout.mediadraglistgridviewrow,
				R.id.DragLogo, false, emptyView, darkTheme);
		mediaAdapter.setFavorites(favoriteIds);
		mediaDragList.setAdapter(mediaAdapter, true);
		mediaDragList.setCanDragHorizontally(true);
		mediaDragList.setCustomDragItem(null);
		mediaDragList.setLayoutManager(new GridLayoutManager(this, spans));
	}

	private void setupListLayout() {

		// The list allows vertical drags only and uses ListDragItem to draw the row that follows
		// the finger.
		mediaAdapter = new DragMediaAdapter(Main.this, dragItems, mediaItems, R.layout.mediadraglistlistviewrow,
				R.id.DragLogo, false, emptyView, darkTheme);
		mediaAdapter.setFavorites(favoriteIds);
		mediaDragList.setAdapter(mediaAdapter, true);
		mediaDragList.setCanDragHorizontally(false);
		mediaDragList.setCustomDragItem(new ListDragItem(this, R.layout.mediadraglistlistviewrow, darkTheme));
		mediaDragList.setLayoutManager(new LinearLayoutManager(this));
	}

	private void setupDevicePicker() {

		// The picker connects the chosen device only while nothing is connected. The pairing
		// dialogs built here are shown and dismissed by deviceListener, and both cancel buttons
		// close the picker and call toggleCast.
		devicePicker = new DevicePicker(this);
		devicePickerDialog = devicePicker.getPickerDialog(getString(R.string.devicepicker_Title),
				new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, android.view.View view, int position, long id) {

						if (!isCastConnected()) {
							CastCommunicationService.connectedDevice = (ConnectableDevice) parent.getItemAtPosition(position);
							CastCommunicationService.connectedDevice.getListeners().clear();
							CastCommunicationService.connectedDevice.addListener(deviceListener);
							CastCommunicationService.connectedDevice.setPairingType(null);
							CastCommunicationService.connectedDevice.connect();
							devicePicker.pickDevice(CastCommunicationService.connectedDevice);
						}
					}
				}
																					);
		pairingDialog = new androidx.appcompat.app.AlertDialog.Builder(this)
				.setTitle("Pairing with TV")
				.setMessage("Please confirm the connection on your TV")
				.setPositiveButton("Okay", null)
				.setNegativeButton("Cancel",
						 new DialogInterface.OnClickListener() {
							 @Override
							 public void onClick(DialogInterface dialog, int which) {
								 devicePicker.cancelPicker();
								 toggleCast();
							 }
						 }
				).create();

		final EditText codeInput = new EditText(this);
		codeInput.setInputType(InputType.TYPE_CLASS_TEXT);

		final InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		pairingCodeDialog = new androidx.appcompat.app.AlertDialog.Builder(this)
				.setTitle("Enter Pairing Code on TV")
				.setView(codeInput)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (CastCommunicationService.connectedDevice != null) {
							// The code is trimmed before it is sent, so spaces typed around it are
							// dropped.
							String value = codeInput.getText().toString().trim();
							CastCommunicationService.connectedDevice.sendPairingKey(value);

							if (inputMethodManager != null) {
								inputMethodManager.hideSoftInputFromWindow(codeInput.getWindowToken(), 0);
							}
						}
					}
				})
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						devicePicker.cancelPicker();
						toggleCast();

						if (inputMethodManager != null) {
							inputMethodManager.hideSoftInputFromWindow(codeInput.getWindowToken(), 0);
						}
					}
				})
				.create();
	}

	/**
	 * Drag view for the list layout. It copies the pressed row's text and images into the floating
	 * view; the two image resource ids are read from the ImageViews' tags as Integer, so the
	 * adapter must have set those tags.
	 */
	private static class ListDragItem extends DragItem {

		private boolean darkTheme;

		ListDragItem(Context context, int layoutId, boolean darkTheme) {
			super(context, layoutId);

			this.darkTheme = darkTheme;
		}

		@Override
		public void onBindDragView(View clickedView, View dragView) {
			Integer DragLogo = (Integer) clickedView.findViewById(R.id.DragLogo).getTag();
			Integer MediaLogo = (Integer) clickedView.findViewById(R.id.MediaLogo).getTag();
			String MediaNo = ((TextView) clickedView.findViewById(R.id.MediaNo)).getText().toString();
			String MediaName = ((TextView) clickedView.findViewById(R.id.MediaName)).getText().toString();
			String Description = ((TextView) clickedView.findViewById(R.id.Description)).getText().toString();
			String MediaDate = ((TextView) clickedView.findViewById(R.id.MediaDate)).getText().toString();
			String MediaUrl = ((TextView) clickedView.findViewById(R.id.MediaUrl)).getText().toString();

			((ImageView) dragView.findViewById(R.id.DragLogo)).setImageResource(DragLogo);
			((ImageView) dragView.findViewById(R.id.MediaLogo)).setImageResource(MediaLogo);
			((TextView) dragView.findViewById(R.id.MediaNo)).setText(MediaNo);
			((TextView) dragView.findViewById(R.id.MediaName)).setText(MediaName);
			((TextView) dragView.findViewById(R.id.Description)).setText(Description);
			((TextView) dragView.findViewById(R.id.MediaDate)).setText(MediaDate);
			((TextView) dragView.findViewById(R.id.MediaUrl)).setText(MediaUrl);

			// The background is painted by theme so the floating copy matches the row colors.
			if (darkTheme) {
				dragView.findViewById(R.id.item_layout).setBackgroundColor(
						dragView.getResources().getColor(R.color.colorDark));
			} else {
				dragView.findViewById(R.id.item_layout).setBackgroundColor(
						dragView.getResources().getColor(R.color.colorLight));
			}
		}
	}

	/**
	 * Rebuilds categories, dragItems and mediaItems from mediaListData. The first category is
	 * "All" with id "0". CategoryNo and CategoryName may be '|'-separated lists paired by
	 * position, and an item is hidden when any of its ids is hidden.
	 */
	private void loadMediaList() {

		List<String> addedCategoryIds = new ArrayList<String>();

		try {
			JSONArray jsonArray = new JSONArray(mediaListData);

			categories.clear();
			dragItems.clear();
			mediaItems.clear();
			// Categories are added in first-seen order and duplicates are skipped through
			// addedCategoryIds.
			categories.add(new CategoryItem("0", getString(R.string.menu_AllCategories), "", ""));

			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject obj = jsonArray.getJSONObject(i);
				String CategoryNo = obj.getString("CategoryNo");
				String CategoryName = obj.getString("CategoryName");

				// Show page
				boolean show = true;

				// Names are paired with ids by position, and an id without a name uses the id as
				// its name. Example: "2|5" with "News|" splits into ["2","5"] and ["News"],
				// because split drops trailing empty strings, giving 2 = News and 5 = "5".
				String[] tagList = CategoryNo.split("\\|");
				String[] categoryList = CategoryName.split("\\|");
				if (tagList.length == 1) {

					if (!CategoryNo.equals("") && !addedCategoryIds.contains(CategoryNo)) {
						addedCategoryIds.add(CategoryNo);
						categories.add(new CategoryItem(CategoryNo, CategoryName, "", ""));
					}

					if (hiddenCategoryIds.contains(CategoryNo))
						show = false;
				} else {

					for (int a = 0, len = tagList.length; a < len; a++) {
						if (!tagList[a].isEmpty() && !addedCategoryIds.contains(tagList[a])) {
							addedCategoryIds.add(tagList[a]);
							categories.add(new CategoryItem(tagList[a], a < categoryList.length ? categoryList[a] : tagList[a], "", ""));
						}

						if (hiddenCategoryIds.contains(tagList[a]))
							show = false;
					}
				}

				if (show) {
					// The key is the JSON index i, not the shown position, so the keys stay unique
					// and stable when hidden items are skipped.
					dragItems.add(new Pair<Long, String>((long) i, ""));
					mediaItems.add(new MediaItem(obj.getString("MediaNo"), obj.getString("MediaName"), obj.getString("CategoryNo"),
							obj.getString("CategoryName"), obj.getString("Description"), obj.getString("MediaLogo"), obj.getString("MediaUrl"),
							obj.getString("MediaType"), obj.getString("PlayerType"), obj.getString("PlayerControl"), obj.getString("OpenType"),
							obj.getString("PatternText"), obj.getString("StaticText"), obj.getString("LinkIndex"), obj.getString("Headers"),
							obj.getString("UserAgent"), obj.getString("LastUpdate")));
				}
			}

			categoryAdapter.notifyDataSetChanged();
			mediaAdapter.notifyDataSetChanged();

		} catch (JSONException ex) {
			ex.printStackTrace();
		} finally {

			// The finally block always stops the pull spinner, and the empty view is hidden only
			// when at least one item is shown.
			swipeRefresh.setRefreshing(false);

			if (mediaItems.size() > 0) {
				emptyView.setVisibility(View.GONE);
			}
			emptyView.setText(getString(R.string.main_DragListEmpty));
		}
	}

	/**
	 * Clears every filter, flips "UseGridView", and builds the adapter for the new layout, which
	 * starts unfiltered.
	 */
	final void toggleLayout() {
		setTitle(getString(R.string.app_name));
		searchQuery = "";
		searchMenuItem.collapseActionView();
		categoryFiltered = false;
		favoritesShown = false;
		selectedCategoryId = "0";
		mediaAdapter.resetItems();
		mediaAdapter.getDragFilter().filter("");

		SharedPreferences.Editor editor = preferences.edit();
		boolean useGridView = preferences.getBoolean("UseGridView", false);
		if (useGridView) {
			editor.putBoolean("UseGridView", false);
			editor.apply();
			setupListLayout();
		} else {
			editor.putBoolean("UseGridView", true);
			editor.apply();
			setupGridLayout();
		}
	}

	private void requestConsent() {
		// Returns without any consent request or ads when no publisher id is set. In the EEA, or
		// with an unknown location, an UNKNOWN status opens the consent form, retrying in 10 s
		// when no providers are returned. A known status, or a location outside the EEA, starts
		// the ads.
		String publisherId = preferences.getString("AdMobPublisherId", getString(R.string.admob_publisherid));

		if (publisherId == null || publisherId.equals("")) return;

		String[] publisherIds = {publisherId};
		consentInformation = ConsentInformation.getInstance(this);
		consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
			@Override
			public void onConsentInfoUpdated(ConsentStatus consentStatus) {
				// User's consent status successfully updated.
				if (consentInformation.isRequestLocationInEeaOrUnknown()) {
					if (consentStatus == ConsentStatus.UNKNOWN) {
						if (!isFinishing()) {
							List<AdProvider> providerList = consentInformation.getAdProviders();

							if (providerList == null) {
								// Try again later
								final Handler handler = new Handler();
								handler.postDelayed(new Runnable() {
													@Override
													public void run() {
														if (!isFinishing()) {
															requestConsent();
														}
													}
												}, 10000);
							} else {
								// There are providers to show.
								MediaUtils.showConsentForm(Main.this, providerList, consentInformation, new Handler.Callback() {
									@Override
									public boolean handleMessage(Message msg) {

										initAds();
										return false;
									}
								});
							}
						}
					} else {
						initAds();
					}
				} else {
					consentInformation.setConsentStatus(ConsentStatus.UNKNOWN);

					initAds();
				}
			}

			@Override
			public void onFailedToUpdateConsentInfo(String errorDescription) {
				// User's consent status failed to update.
				final Handler handler = new Handler();
				// After a failed update, the request is repeated every 10000 ms for as long as the
				// activity is alive.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (!isFinishing()) {
							requestConsent();
						}
					}
				}, 10000);
			}
		});
	}

	/**
	 * Blocks repeated taps and long presses for a short time; onMediaClicked and showItemOptions
	 * set it and post the reset.
	 */
	private boolean clickLocked = false;

	private void showCategoryPanel() {
		// The category list and the media list sit in the same space, so exactly one of them is
		// visible at a time.
		swipeRefresh.setVisibility(View.INVISIBLE);
		categoryList.setVisibility(View.VISIBLE);
	}

	private void showMediaList() {
		swipeRefresh.setVisibility(View.VISIBLE);
		categoryList.setVisibility(View.INVISIBLE);
	}

	private void launchPlayer(MediaItem item) {

		// Destroy the services
		stopService(new Intent(this, TranscodeService.class));
		// The four stream helper services are stopped before a new item opens. MediaOpener
		// resolves the item and hands the result to PlayHandler.
		stopService(new Intent(this, ProxyService.class));
		stopService(new Intent(this, LocalMediaService.class));
		stopService(new Intent(this, FFmpegTranscodeService.class));

		MediaOpener mediaOpener = new MediaOpener();
		mediaOpener.openMedia(this, item.getMediaNo(), item.getMediaName(), item.getMediaUrl(), item.getMediaType(), item.getPlayerType(), item.getPlayerControl(), item.getOpenType(), item.getPatternText(), item.getStaticText(), item.getLinkIndex(), item.getHeaders(), item.getUserAgent(), new PlayHandler(this, item));
	}

	public void showItemOptions(MediaItem item) {
		// Same opening path as launchPlayer, but the result goes to ItemOptionsHandler so a dialog
		// is shown instead of playback; ignored in drag mode or within 1000 ms of the last tap.
		if (!mediaDragList.isDragEnabled() && !clickLocked) {
			clickLocked = true;
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					clickLocked = false;
				}
			}, 1000);

			// Destroy the services
			stopService(new Intent(this, TranscodeService.class));
			stopService(new Intent(this, ProxyService.class));
			stopService(new Intent(this, LocalMediaService.class));
			stopService(new Intent(this, FFmpegTranscodeService.class));

			MediaOpener mediaOpener = new MediaOpener();
			mediaOpener.openMedia(this, item.getMediaNo(), item.getMediaName(), item.getMediaUrl(), item.getMediaType(), item.getPlayerType(), item.getPlayerControl(), item.getOpenType(), item.getPatternText(), item.getStaticText(), item.getLinkIndex(), item.getHeaders(), item.getUserAgent(), new ItemOptionsHandler(this, item));
		}
	}

	public void toggleCast() {

		if (isFinishing()) return;

		// When the cast service is running, this stops casting and clears the saved device id, so
		// auto-connect does not reconnect. Otherwise the picker opens if any device is known; if
		// none is, discovery restarts after 2000 ms and an error dialog is shown.
		if (AppSession.isServiceRunning(this, CastCommunicationService.class)) {
			stopService(new Intent(this, CastCommunicationService.class));

			SharedPreferences.Editor editor = preferences.edit();
			editor.putString("lastDeviceID", "");
			editor.apply();
		} else {
			if (castConnected) {
				devicePickerDialog.show();
			} else {
				discoveryManager.stop();
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {

						if (!isFinishing()) {
							if (discoveryManager != null && !isCastConnected()) {
								discoveryManager.start();
							}
						}
					}
				}, 2000);

				AppSession.showAlertDialog(Main.this, getString(R.string.discovery_error_Title), getString(R.string.discovery_error_Message), getString(android.R.string.ok), null, null, null);
			}
		}

		updateCastIcon();
	}

	final void setDragMode(boolean isEnabled) {
		// Turning drag mode on or off clears every filter, because drag positions index mediaItems
		// directly and the shown list must therefore be the full unfiltered one.
		setTitle(getString(R.string.app_name));
		searchQuery = "";
		searchMenuItem.collapseActionView();
		categoryFiltered = false;
		favoritesShown = false;
		selectedCategoryId = "0";
		mediaAdapter.resetItems();
		mediaAdapter.getDragFilter().filter("");

		if (isEnabled) {
			mediaDragList.setDragEnabled(true);
			favoriteMenuItem.setVisible(false);
			searchMenuItem.setVisible(false);
			swipeRefresh.setEnabled(false);
			mediaAdapter.setEditMode(true);
		} else {
			mediaDragList.setDragEnabled(false);
			favoriteMenuItem.setVisible(true);
			searchMenuItem.setVisible(true);
			swipeRefresh.setEnabled(true);
			mediaAdapter.setEditMode(false);
			// Leaving drag mode writes the new order to preferences through saveMediaList.
			saveMediaList();
		}

		mediaAdapter.notifyDataSetChanged();
		mediaAdapter.resetItems();
	}

	private void openWithAds(MediaItem item) {
		// Example with adPeriod 5 and the counter at 0: play 1 shows a loaded ad and sets the
		// counter to 5, then the decrement makes it 4; plays 2 to 5 launch at once and count down
		// to 0; play 6 shows the next ad. When no ad is loaded, a new load starts and the counter
		// keeps dropping below zero, so the next play is eligible again.
		if (interstitialAdsEnabled && interstitialAd != null) {
			if (adPeriod > 0) {
                if (adCounter <= 0 && lastInterstitialTime < System.currentTimeMillis()/1000L) {
					if (interstitialAd.isLoaded()) {
                        // With adTimeout 0 this is the current second, so the strict comparison
                        // above still requires a later second before the next ad.
                        lastInterstitialTime = System.currentTimeMillis()/1000L + adTimeout;
						interstitialAd.show();
						// The player is not launched here; onAdClosed launches this item after the
						// ad.
						pendingItem = item;
						adCounter = adPeriod;
					} else {
						interstitialAdsEnabled = false;
						AdRequest adRequest = MediaUtils.createAdRequest(this);
						interstitialAd.loadAd(adRequest);
						launchPlayer(item);
					}
				} else {
					launchPlayer(item);
				}
				adCounter--;
			} else {
				launchPlayer(item);
			}
		} else {
			launchPlayer(item);
		}
	}

	final void probeStreamAndPlay(final String url, final String type, final String headerStr, final String userAgent, final MediaItem item) {
		// Blocks the screen with a progress dialog while StreamTypeProbe checks the url on a
		// worker thread; StreamTypeResultTask dismisses the dialog on the UI thread.
		final ProgressDialog progressDialog = ProgressDialog.show(Main.this, "", Main.this.getString(R.string.main_Checking), false);
		progressDialog.show();
		Thread thread = new Thread(new StreamTypeProbe(this, type, url, headerStr, userAgent, progressDialog, item));
		thread.start();
	}

	BroadcastReceiver mediaListReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			// The adapter sends "Clicked" or "LongClicked" with a position in mediaItems. A
			// missing position reads as 0, and a missing task or out-of-range position is ignored.
			String task = intent.getStringExtra("onItem");
			int position = intent.getIntExtra("position", 0);
			if (task != null && position >= 0 && position < mediaItems.size()) {
				switch (task) {
					case "Clicked":
						onMediaClicked(mediaItems.get(position));
						break;
					case "LongClicked":
						showItemOptions(mediaItems.get(position));
						break;
				}
			}
		}
	};

	public void onMediaClicked(MediaItem item) {
		if (!mediaDragList.isDragEnabled() && !clickLocked) {
			clickLocked = true;
			// Taps are locked for 2000 ms while casting and 1000 ms otherwise, and are ignored in
			// drag mode.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					clickLocked = false;
				}
			}, isCastConnected() ? 2000 : 1000);
			openWithAds(item);
		}
	}
}
