/*
 * Handles Firebase Cloud Messaging callbacks. Each new registration token is saved in the "DB"
 * preferences, and incoming messages become system notifications. Data messages can be filtered on
 * whether a named package is installed. They then pass through queueNotification, which loads an
 * optional large icon with Universal Image Loader before calling showNotification. Messages
 * carrying a notification part are shown with fixed settings that open the app. showNotification
 * builds the tap intent, creates the channel on API 26+, posts under a random id and can report
 * receipt to the server from a new thread.
 */
package com.velmevel.android.firebase;

import app.hls.proxy.AppSession;
import app.hls.proxy.HttpHelper;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.velmevel.android.R;
import com.velmevel.android.activity.Splash;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class MessagingService extends FirebaseMessagingService {
    /**
     * Firebase calls this when the registration token is created or rotated, and each call
     * overwrites the stored value.
     */
    @Override
    public void onNewToken(@NonNull String token) {
        // Defines variables.
        SharedPreferences prefs;
        SharedPreferences.Editor prefsEditor;

        // Gets preferences.
        prefs = getSharedPreferences("DB", MODE_PRIVATE);
        prefsEditor = prefs.edit();

        // Saves token to shared preferences.
        prefsEditor.putString("firebaseToken", token);
        prefsEditor.apply();
    }

    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        try {
            // Checks whether data payloads messages are contained.
            if (remoteMessage.getData().size() > 0) {
                // Defines notification variables.
                boolean validNotification = true;
                Map<String, String> data = remoteMessage.getData();

                // Checks related package existence.
                String packageName = data.get("package");
                // When "package" is set, the message is kept only if its "packageExists" flag
                // matches reality. For example, package "x" with packageExists "true" while x is
                // not installed gives false != true, so the message is dropped. A missing flag
                // parses as false, so it selects devices without the package.
                if (packageName != null && !packageName.equals("")) {
                    PackageManager manager = getPackageManager();
                    boolean packageExists = false;
                    try {
                        // Throws NameNotFoundException when the package is absent, and the empty
                        // catch leaves packageExists false.
                        manager.getPackageInfo(packageName, PackageManager.GET_META_DATA);
                        packageExists = true;
                    } catch (Exception ex) {
                    }
                    if (Boolean.parseBoolean(data.get("packageExists")) != packageExists)
                        validNotification = false;
                }

                // Queues notification.
                if (validNotification) {
                    // Missing keys arrive as null. Boolean.parseBoolean(null) is false, so absent
                    // switches are off, and a null uri makes the tap open Splash.
                    queueNotification(
                            MessagingService.this,
                            data.get("setNotificationID"),
                            data.get("setTicker"),
                            data.get("setContentIcon"),
                            data.get("setContentTitle"),
                            data.get("setContentText"),
                            Boolean.parseBoolean(data.get("NoClearEnabled")),
                            Boolean.parseBoolean(data.get("SoundEnabled")),
                            Boolean.parseBoolean(data.get("VibrationEnabled")),
                            Boolean.parseBoolean(data.get("openedReport")),
                            Boolean.parseBoolean(data.get("receivedReport")),
                            data.get("setUri")
                    );
                }
            }
            // Checked independently of the data branch, so a message with both parts can produce
            // two notifications. Firebase delivers notification parts here only while the app is
            // in the foreground.
            if (remoteMessage.getNotification() != null) {
                queueNotification(
                        MessagingService.this,
                        "",
                        remoteMessage.getNotification().getTitle(),
                        "",
                        remoteMessage.getNotification().getTitle(),
                        remoteMessage.getNotification().getBody(),
                        false,
                        true,
                        true,
                        false,
                        false,
                        "startApp"
                );
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Shows the notification at once when there is no icon URL. Otherwise it loads the image
     * asynchronously and shows the notification from the loader callback, with the bitmap on
     * success or null on failure.
     */
    private void queueNotification(final Context context, final String notificationId, final String tickerText, String contentIconUrl, final String contentTitle, final String contentText, final boolean noClearEnabled, final boolean soundEnabled, final boolean vibrationEnabled, final boolean openedReport, final boolean receivedReport, final String uri) {
        if (contentIconUrl != null && !contentIconUrl.equals("")) {
            ImageLoaderConfiguration.Builder configBuilder = new ImageLoaderConfiguration.Builder(context);
            // Priority 1 is Thread.MIN_PRIORITY, and LIFO handles the most recently requested
            // image first.
            configBuilder.threadPriority(1);
            configBuilder.tasksProcessingOrder(QueueProcessingType.LIFO);
            ImageLoaderConfiguration config = configBuilder.build();

            // Initialize image loader with configuration.
            ImageLoader.getInstance().init(config);

            // Both callbacks pass every other argument through unchanged, so a failed download
            // only loses the large icon.
            ImageLoader.getInstance().loadImage(contentIconUrl, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                    showNotification(context, notificationId, tickerText, bitmap, contentTitle, contentText, noClearEnabled, soundEnabled, vibrationEnabled, openedReport, receivedReport, uri);
                }

                @Override
                public void onLoadingFailed(String s, View view, com.nostra13.universalimageloader.core.assist.FailReason failReason) {
                    showNotification(context, notificationId, tickerText, null, contentTitle, contentText, noClearEnabled, soundEnabled, vibrationEnabled, openedReport, receivedReport, uri);
                }
            });
        } else {
            showNotification(context, notificationId, tickerText, null, contentTitle, contentText, noClearEnabled, soundEnabled, vibrationEnabled, openedReport, receivedReport, uri);
        }
    }

    /**
     * Builds and posts one notification from already-resolved values. Its only side effects beyond
     * posting are the channel creation and the optional report thread.
     */
    private void showNotification(final Context context, final String notificationId, final String tickerText, Bitmap contentIcon, final String contentTitle, final String contentText, boolean noClearEnabled, boolean soundEnabled, boolean vibrationEnabled, boolean openedReport, boolean receivedReport, final String uri) {
        // Defines vibration intervals as milliseconds.
        // Pattern = { delay, vibrate, sleep, vibrate }
        long[] vibrateClearPattern = new long[]{500, 500, 500, 500};

        // Creates intent to open app.
        Intent intent;
        // "startApp" or no link opens Splash, and any other value is parsed as a URI for
        // ACTION_VIEW. FLAG_ACTIVITY_NEW_TASK is needed because this starts from a service context.
        if (uri == null || uri.equals("startApp")) {
            intent = new Intent(context, Splash.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        } else {
            intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(Uri.parse(uri));
        }
        // Request code 0 with FLAG_UPDATE_CURRENT means intents that compare equal share one
        // PendingIntent. Two Splash intents therefore reuse the same one, while different view
        // URIs stay distinct.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Creates notification builder.
        NotificationCompat.BigTextStyle bigTextStyleBuilder = new NotificationCompat.BigTextStyle();
        bigTextStyleBuilder.bigText(contentText);
        bigTextStyleBuilder.setBigContentTitle(contentTitle);
        // The channel id must match the channel created below; on API 26+ a notification whose
        // channel does not exist is not shown.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "MessagingService")
                .setStyle(bigTextStyleBuilder)
                .setTicker(tickerText)
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setSmallIcon(R.drawable.ic_stat_notification)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setGroupSummary(true)
                .setWhen(System.currentTimeMillis());

        // Makes notification publicly visible.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

        // Adds content icon to notification builder.
        if (contentIcon != null) {
            notificationBuilder.setLargeIcon(contentIcon);
        }

        // Adds vibration to notification builder.
        if (vibrationEnabled) {
            notificationBuilder.setVibrate(vibrateClearPattern);
        }

        // Gets notification manager.
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Checks notification manager availability.
        if (notificationManager != null) {
            // Oreo (API 26) compatibility for creation channel id.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String channelId = "MessagingService";
                // Re-creating an existing channel does not reset its importance or any user
                // changes, so calling this for every notification is harmless.
                NotificationChannel channel = new NotificationChannel(channelId, "Messaging Service", NotificationManager.IMPORTANCE_HIGH);
                notificationManager.createNotificationChannel(channel);
            }

            // Gets notification.
            Notification notification = notificationBuilder.build();

            // Adds no clear flag to notification.
            if (noClearEnabled) {
                // Flags and defaults are set on the built Notification, after build(). On API 26+
                // the channel's settings decide sound and vibration.
                notification.flags |= Notification.FLAG_NO_CLEAR;
            }

            // Adds sound to notification.
            if (soundEnabled) {
                notification.defaults |= Notification.DEFAULT_SOUND;
            }

            // Notifies to notification manager.
            notificationManager.notify((int) (Math.random() * Integer.MAX_VALUE), notification);

            // Sends received notification report to server.
            if (notificationId != null && !notificationId.equals("") && (openedReport || receivedReport)) {
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            // Gets device language information.
                            String language = Locale.getDefault().toString();

                            // Gets current time in seconds.
                            long time = System.currentTimeMillis() / 1000;

                            // Creates post data.
                            HashMap<String, String> postData = new HashMap<String, String>();
                            postData.put("Action", "received");
                            postData.put("NotificationID", notificationId);
                            postData.put("Locale", language);
                            postData.put("Time", String.valueOf(time));
                            postData.put("TimeZone", AppSession.getTimeZone());
                            postData.put("Token", AppSession.getToken(context));
                            postData.put("UserID", AppSession.getUserId(context));

                            // Makes connection.
                            new HttpHelper().fetch("https://apps." + getString(R.string.app_host) + '/' + getPackageName() + '/' + "1.1.0" + '/' + "notificationFeedback.php", postData, null, null);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }).start();
            }
        }
    }
}
