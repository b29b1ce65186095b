/*
 * Runs an HlsProxyServer on port 3490 for one media URL in a foreground service, holding a partial
 * wake lock and a high-performance Wi-Fi lock while it runs. onStartCommand reads the MediaName,
 * MediaUrl, Headers and UserAgent extras, shows MediaName as the notification title, broadcasts
 * showDialog and starts the proxy with the other three values. A repeated start replaces the
 * previous proxy and locks. onDestroy, reached through stopService or the stop broadcast sent from
 * the notification, stops the proxy and releases both locks.
 */
package com.velmevel.android.service;

import app.hls.proxy.HlsProxyServer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;

import com.velmevel.android.R;

public class ProxyService extends Service {

	private HlsProxyServer proxyServer;
	private PowerManager.WakeLock wakeLock = null;
	private WifiManager.WifiLock wifiLock = null;

	/**
	 * Responds to ProxyServiceStop, the action the notification's content intent sends.
	 */
	BroadcastReceiver stopReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Intent serviceIntent = new Intent(context, ProxyService.class);
			context.stopService(serviceIntent);
		}
	};

	@Override
	public void onDestroy() {
		super.onDestroy();

		// The proxy is stopped before the Wi-Fi and wake locks are released.
		if (proxyServer != null) {
			proxyServer.stop();
			proxyServer = null;
		}

		if (wifiLock != null && wifiLock.isHeld()) {
			wifiLock.release();
		}

		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
		}

		// Registration happens only on a start with a non-null intent, so this may throw; the
		// exception is logged and teardown continues.
		try {
			unregisterReceiver(stopReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}

		stopForeground(true);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// Missing extras come back as null and are passed unchanged to the notification and
			// the proxy.
			String mediaName = intent.getStringExtra("MediaName");
			String mediaUrl = intent.getStringExtra("MediaUrl");
			String headers = intent.getStringExtra("Headers");
			String userAgent = intent.getStringExtra("UserAgent");

			PendingIntent contentIntent = PendingIntent.getBroadcast(this, 0, new Intent(getPackageName() + ".receiver.ProxyServiceStop"), PendingIntent.FLAG_UPDATE_CURRENT);
			NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "ProxyService")
					.setTicker(getString(R.string.proxywebservice_Ticker))
					.setContentTitle(mediaName)
					.setContentText(getString(R.string.proxywebservice_ContentText))
					.setSmallIcon(R.drawable.ic_stat_proxy)
					.setAutoCancel(true)
					.setContentIntent(contentIntent)
					.setGroupSummary(true)
					.setWhen(System.currentTimeMillis());

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
			}

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				if (mNotificationManager != null) {
					NotificationChannel notificationChannel = new NotificationChannel("ProxyService", "Proxy Service", NotificationManager.IMPORTANCE_MIN);
					mNotificationManager.createNotificationChannel(notificationChannel);
				}
			}

			Notification notification = notificationBuilder.build();
			notification.flags |= Notification.FLAG_NO_CLEAR;
			// Id 6 gives this service its own notification, separate from ids 3 and 5 used by the
			// other services.
			startForeground(6, notification);

			Intent showDialogIntent = new Intent();
			showDialogIntent.setAction(getPackageName() + ".receiver.showDialog");
			sendBroadcast(showDialogIntent);

			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			if (pm != null) {
				// Releasing the earlier lock first means a repeated start still holds a single
				// wake lock, which expires after 24 hours if not released.
				if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
				wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyApp:ProxyServiceWakeLock");
				if (!wakeLock.isHeld()) {
					wakeLock.acquire(24 * 60 * 60 * 1000L);
				}
			}

			WifiManager wm = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
			if (wm != null) {
				if (wifiLock != null && wifiLock.isHeld()) wifiLock.release();
				wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "ProxyServiceWifiLock");
				if (!wifiLock.isHeld()) {
					wifiLock.acquire();
					wifiLock.setReferenceCounted(true);
				}
			}

			// A new start, possibly for a different URL, stops the old proxy before a new one is
			// started on the same port.
			if (proxyServer != null) proxyServer.stop();
			proxyServer = new HlsProxyServer(this, 3490, mediaUrl, headers, userAgent);
			proxyServer.start();

			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(getPackageName() + ".receiver.ProxyServiceStop");
			registerReceiver(stopReceiver, intentFilter);
		}

		// START_NOT_STICKY: a killed service is not restarted with a null intent.
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

}
