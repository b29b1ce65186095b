/*
 * Runs one HTTP download in a foreground service and saves the body under a new folder in the
 * app's Records directory, next to an info.txt record. onStartCommand builds the notification,
 * takes a wake lock and creates the folder. It then starts a worker thread that streams the
 * response to disk, plus a once-per-second timer that turns byteCounts into notification text,
 * status broadcasts and ResultReceiver codes. The worker, the timer and onDestroy share
 * byteCounts, outputFile and the downloadFinished and cancelled flags. The worker ends by calling
 * stopService, and onDestroy then keeps or deletes the folder, clears the saved record preferences
 * and releases the lock.
 */
package com.velmevel.android.service;

import app.hls.proxy.AppSession;
import app.hls.proxy.FileUtils;
import app.hls.proxy.MediaUtils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.ResultReceiver;
import android.webkit.URLUtil;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.velmevel.android.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class FileDownloadService extends Service {

    /**
     * Static so the current download's name and the app label can be read without binding;
     * mediaName is overwritten on every start and is also sent in the stopped broadcast from
     * onDestroy.
     */
    public static String mediaName = "";
    public static String appName = "";
    /**
     * Receives progress codes: 99 or 100 with the output path from the timer, and 0 with no data
     * from onDestroy. It is set either by the start intent's RecordReceiver extra or by
     * setRecordReceiver, whichever runs last.
     */
    private static ResultReceiver recordReceiver;

    private String mediaNo;
    private String mediaUrl;
    private String headers;
    private String userAgent;

    private NotificationCompat.Builder notificationBuilder;
    private File outputFile;

    private Notification notification;
    private boolean downloadFinished = false;
    private boolean cancelled = false;
    private boolean thumbCreated = false;

    /**
     * Index 0 is the bytes written so far and index 1 the Content-Length, or -1 when that header
     * is absent or not a number. The worker thread writes both, and the timer and onDestroy read
     * them.
     */
    private long[] byteCounts = new long[2];
    private String totalCountText = "";
    private String currentCountText = "";
    /**
     * Absolute path of this download's folder; it stays empty until the directories are created
     * and holds the string error if creating the last one fails.
     */
    private String recordPath = "";

    private SharedPreferences prefs = null;
    /**
     * Scheduled only once the folder exists; onDestroy cancels and nulls it.
     */
    private Timer progressTimer = new Timer();
    private PowerManager.WakeLock wakeLock = null;

    /**
     * Stops this service when the FileDownloadServiceStop action arrives, which is the broadcast
     * the notification's content intent sends, so tapping the notification ends the download.
     */
    BroadcastReceiver stopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Intent serviceIntent = new Intent(context, FileDownloadService.class);
            context.stopService(serviceIntent);
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling first means no further progress tick is scheduled once teardown has begun.
        if (progressTimer != null) {
            progressTimer.cancel();
            progressTimer = null;
        }

        Intent closeIntent = new Intent();
        closeIntent.setAction(getPackageName() + ".receiver.downloadStatus");
        closeIntent.putExtra("MediaName", mediaName);
        closeIntent.putExtra("Description", getString(R.string.app_name));
        closeIntent.putExtra("Status", "stopped");
        sendBroadcast(closeIntent);
        // The worker checks this flag after each read, so the loop stops before writing its next
        // chunk and downloadFinished stays false.
        cancelled = true;

        // A finished download, or one of unknown length that received data, is kept; anything else is removed.
        if (downloadFinished || (byteCounts[0] > 0 && byteCounts[1] < 0)) {
            // The thumbnail is made from the downloaded file into thumb.jpg in the same folder,
            // and only when no such file exists yet.
            if (!thumbCreated) {
                File thumbFile = new File(recordPath + "/thumb.jpg");
                if (!thumbFile.exists()) {
                    AppSession.createThumbnail(outputFile.getAbsolutePath(), thumbFile.getAbsolutePath());
                }
                thumbCreated = true;
            }
            Toast.makeText(FileDownloadService.this, getString(R.string.downloadservice_DownloadComplete), Toast.LENGTH_LONG).show();
        } else {
            // Incomplete downloads and failed starts remove the whole timestamped folder, info.txt
            // included.
            FileUtils.deleteDirectory(recordPath);
        }

        // prefs is set only once a start intent has arrived; clearing these keys undoes what the
        // worker saved when the response came in.
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            prefsEditor.putString("RecordMediaPath", "");
            prefsEditor.putString("RecordMediaNo", "");
            prefsEditor.putString("RecordMediaUrl", "");
            prefsEditor.apply();
        }

        if (recordReceiver != null) {
            // Code 0 with no bundle tells the receiver that the service has stopped.
            recordReceiver.send(0, null);
        }

        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }

        // The receiver is registered only at the end of a start with a non-null intent, so
        // unregistering can fail; the exception is logged and teardown continues.
        try {
            unregisterReceiver(stopReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Passing true also removes the foreground notification.
        stopForeground(true);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // Epoch seconds taken here become the name of the per-download folder.
            prefs = getSharedPreferences("DB", Context.MODE_PRIVATE);
            long currentTime = System.currentTimeMillis() / 1000;
            mediaNo = intent.getStringExtra("MediaNo");
            mediaName = intent.getStringExtra("MediaName");
            mediaUrl = intent.getStringExtra("MediaUrl");
            headers = intent.getStringExtra("Headers");
            userAgent = intent.getStringExtra("UserAgent");
            // Overwrites any receiver set earlier through setRecordReceiver, with null if the
            // extra is absent.
            recordReceiver = intent.getParcelableExtra("RecordReceiver");
            appName = getString(R.string.app_name);

            Toast.makeText(FileDownloadService.this, getString(R.string.downloadservice_DownloadStarting), Toast.LENGTH_LONG).show();

            // Listeners of the downloadStatus action get starting here, downloading from the timer
            // and stopped from onDestroy, each with MediaName, Description and Status extras.
            Intent openIntent = new Intent();
            openIntent.setAction(getPackageName() + ".receiver.downloadStatus");
            openIntent.putExtra("MediaName", mediaName);
            openIntent.putExtra("Description", appName);
            openIntent.putExtra("Status", "starting");
            sendBroadcast(openIntent);

            // Tapping the notification sends the stop broadcast handled by stopReceiver.
            PendingIntent contentIntent = PendingIntent.getBroadcast(this, 0, new Intent(getPackageName() + ".receiver.FileDownloadServiceStop"), PendingIntent.FLAG_UPDATE_CURRENT);
            notificationBuilder = new NotificationCompat.Builder(this, "FileDownloadService")
                    .setTicker(getString(R.string.downloadservice_Ticker))
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(mediaName + " " + getString(R.string.downloadservice_ContentText))
                    .setSmallIcon(R.drawable.ic_stat_download)
                    .setAutoCancel(true)
                    .setContentIntent(contentIntent)
                    .setGroupSummary(true)
                    .setWhen(System.currentTimeMillis());

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            }

            // Channels exist from Android 8.0. The channel id must match the one given to the
            // builder, and creating it again on a later start does not add a second channel.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                if (mNotificationManager != null) {
                    NotificationChannel notificationChannel = new NotificationChannel("FileDownloadService", "File Download Service", NotificationManager.IMPORTANCE_MIN);
                    mNotificationManager.createNotificationChannel(notificationChannel);
                }
            }

            notification = notificationBuilder.build();
            // FLAG_NO_CLEAR is added after build so the notification cannot be swiped away while
            // the download runs; the timer repeats this on every rebuild.
            notification.flags |= Notification.FLAG_NO_CLEAR;
            // The timer reuses id 3, so its updates replace this notification instead of adding
            // new ones.
            startForeground(3, notification);

            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (pm != null) {
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyApp:FileDownloadServiceWakeLock");
                if (!wakeLock.isHeld()) {
                    // The partial wake lock keeps the CPU running with the screen off and times
                    // out on its own after 86,400,000 ms, 24 hours, if onDestroy never releases
                    // it.
                    wakeLock.acquire(24 * 60 * 60 * 1000L);
                }
            }

            // FileUtils returns the string error on failure. Each level (base, Records, then the
            // timestamp folder) is checked, and a failure stops the service before any thread or
            // timer starts.
            String baseDirPath = FileUtils.getBaseDirectory(FileDownloadService.this);
            if (!baseDirPath.equals("error")) {
                String recordsPath = FileUtils.createDirectory(baseDirPath, "Records");
                if (!recordsPath.equals("error")) {
                    recordPath = FileUtils.createDirectory(recordsPath, String.valueOf(currentTime));
                    if (!recordPath.equals("error")) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                HttpURLConnection connection = null;

                                try {
                                    // Other schemes fall through to the stopService after the try
                                    // block, and onDestroy then deletes the empty folder.
                                    if (mediaUrl.startsWith("http://") || mediaUrl.startsWith("https://")) {
                                        URL url = new URL(mediaUrl);
                                        connection = (HttpURLConnection) url.openConnection();
                                        connection.setInstanceFollowRedirects(true);
                                        // Both timeouts are 15 seconds. A stall past the read
                                        // timeout throws, is caught below and ends the service,
                                        // and the partial file is kept only when the length was
                                        // unknown.
                                        connection.setConnectTimeout(15000);
                                        connection.setReadTimeout(15000);

                                        if (!(userAgent == null || userAgent.equals(""))) {
                                            connection.setRequestProperty("User-Agent", userAgent);
                                        }

                                        // Headers arrive as a JSON object of names to values.
                                        // Range and User-Agent keys are skipped
                                        // case-insensitively, so no Range header is sent from this
                                        // map and the UserAgent extra alone sets the agent.
                                        if (!(headers == null || headers.equals(""))) {
                                            try {
                                                JSONObject headersJson = new JSONObject(headers);
                                                for (int x = 0; x < headersJson.length(); x++) {
                                                    if (!headersJson.names().getString(x).toLowerCase(Locale.ENGLISH).equals("range") && !headersJson.names().getString(x).toLowerCase(Locale.ENGLISH).equals("user-agent")) {
                                                        connection.setRequestProperty(headersJson.names().getString(x), headersJson.get(headersJson.names().getString(x)).toString());
                                                    }
                                                }
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }

                                        int response = connection.getResponseCode();
                                        // Only 200 and 206 are accepted; any other status
                                        // disconnects and stops the service, and onDestroy deletes
                                        // the folder since nothing was written.
                                        if (response == HttpURLConnection.HTTP_OK || response == HttpURLConnection.HTTP_PARTIAL) {

                                            // The name is guessed from the URL,
                                            // Content-Disposition and Content-Type together.
                                            String fileName = URLUtil.guessFileName(mediaUrl, connection.getHeaderField("Content-Disposition"), connection.getContentType());
                                            // Long names keep the 25 characters before the last
                                            // dot plus the extension, or the whole name when fewer
                                            // come before it. For example, a 60-character name with
                                            // its dot at 56 becomes substring(31), which is 29
                                            // characters.
                                            if (fileName.length() > 50) {
                                                fileName = fileName.substring(Math.max(fileName.lastIndexOf(".") - 25, 0));
                                            }

                                            // -1 marks an unknown length; it selects the timer's
                                            // size-only text and lets onDestroy keep a partial
                                            // file.
                                            long resourceSize = -1;
                                            String contentLengthString = connection.getHeaderField("Content-Length");
                                            if (contentLengthString != null) {
                                                try {
                                                    resourceSize = Long.parseLong(contentLengthString);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }

                                            byteCounts[1] = resourceSize;
                                            // Set before the body is read so the timer can report
                                            // the file's path as soon as bytes arrive.
                                            outputFile = new File(recordPath + "/" + fileName);

                                            // info.txt and the preferences store paths with the
                                            // base directory prefix removed, except
                                            // RecordMediaUrl, which keeps the absolute file path.
                                            JSONObject recordInfo = new JSONObject();
                                            try {
                                                String recordDate = MediaUtils.getCurrentTimestamp();
                                                recordInfo.put("RecordNo", mediaNo);
                                                recordInfo.put("RecordName", mediaName);
                                                recordInfo.put("Description", getString(R.string.app_name));
                                                recordInfo.put("RecordDate", recordDate);
                                                recordInfo.put("PlaylistFile", outputFile.getAbsolutePath().replace(baseDirPath, ""));

                                                FileUtils.writeTextFile(recordPath + "/info.txt", recordInfo.toString());

                                                SharedPreferences.Editor prefsEditor = prefs.edit();
                                                prefsEditor.putString("RecordMediaPath", recordPath.replace(baseDirPath, ""));
                                                prefsEditor.putString("RecordMediaNo", mediaNo);
                                                prefsEditor.putString("RecordMediaUrl", outputFile.getAbsolutePath());
                                                prefsEditor.apply();
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }

                                            InputStream is = connection.getInputStream();
                                            FileOutputStream fos = new FileOutputStream(outputFile.getAbsolutePath());

                                            byte[] buffer = new byte[4096];
                                            long totalBytesRead = 0;
                                            int bytesRead;

                                            // Each chunk of up to 4096 bytes is counted, published
                                            // to byteCounts[0] and flushed to disk before the next
                                            // read.
                                            while ((bytesRead = is.read(buffer)) != -1) {
                                                if (cancelled) {
                                                    break;
                                                }
                                                totalBytesRead += bytesRead;
                                                if (totalBytesRead > 0) {
                                                    byteCounts[0] = totalBytesRead;
                                                    totalCountText = "";
                                                    currentCountText = "";
                                                }
                                                fos.write(buffer, 0, bytesRead);
                                                fos.flush();
                                            }

                                            // Reaching end of stream without a cancel is the only
                                            // way downloadFinished becomes true.
                                            if (cancelled == false) {
                                                downloadFinished = true;
                                            }

                                            fos.flush();
                                            fos.close();
                                            is.close();
                                        } else {
                                            // The return skips the trailing stopService, but the
                                            // finally block below still runs before the thread
                                            // ends.
                                            connection.disconnect();
                                            Intent serviceIntent = new Intent(FileDownloadService.this, FileDownloadService.class);
                                            stopService(serviceIntent);
                                            return;
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                } finally {
                                    if (connection != null) {
                                        connection.disconnect();
                                    }
                                }
                                // Reached after success, a cancel, an exception or a non-HTTP URL;
                                // stopping the service leads to onDestroy, which decides whether
                                // the file is kept.
                                Intent serviceIntent = new Intent(FileDownloadService.this, FileDownloadService.class);
                                stopService(serviceIntent);
                            }
                        }).start();

                        // First tick after 1 second, then one every second on the Timer's own
                        // thread; nothing is shown until at least one byte has been written.
                        progressTimer.schedule(new TimerTask() {
                            public void run() {
                                if (byteCounts[0] > 0) {
                                    String progressText = "";
                                    String contentText = "";
                                    double percentCalculated = 0;
                                    if (!currentCountText.equals("")) {
                                        progressText = mediaName + " " + getString(R.string.downloadservice_ContentText);
                                        if (totalCountText.equals("")) {
                                            percentCalculated = byteCounts[0];
                                            contentText = currentCountText + " " + getString(R.string.downloadservice_Complete);
                                        } else {
                                            int currentTimeSeconds = MediaUtils.parseDurationToSeconds(currentCountText);
                                            int totalTimeSeconds = MediaUtils.parseDurationToSeconds(totalCountText);
                                            percentCalculated = (double) currentTimeSeconds * 100 / (double) totalTimeSeconds;
                                            contentText = FileUtils.formatSize(byteCounts[1] * currentTimeSeconds / totalTimeSeconds) + " / " + FileUtils.formatSize(byteCounts[1]) + " - %" + new DecimalFormat("#0.00").format(percentCalculated) + " " + getString(R.string.downloadservice_Complete);
                                        }
                                    } else if (byteCounts[1] >= 0) {
                                        percentCalculated = (double) byteCounts[0] * 100 / (double) byteCounts[1];
                                        progressText = mediaName + " " + getString(R.string.downloadservice_ContentText);
                                        contentText = FileUtils.formatSize(byteCounts[0]) + " / " + FileUtils.formatSize(byteCounts[1]) + " - %" + new DecimalFormat("#0.00").format(percentCalculated) + " " + getString(R.string.downloadservice_Complete);
                                    } else {
                                        percentCalculated = byteCounts[0] - 2097152L;
                                        progressText = mediaName + " " + getString(R.string.downloadservice_ContentText);
                                        contentText = FileUtils.formatSize(byteCounts[0]) + " " + getString(R.string.downloadservice_Complete);
                                    }

                                    notificationBuilder.setContentTitle(progressText);
                                    notificationBuilder.setContentText(contentText);
                                    notification = notificationBuilder.build();
                                    notification.flags |= Notification.FLAG_NO_CLEAR;
                                    // Calling startForeground again with id 3 updates the existing
                                    // foreground notification with the new text.
                                    startForeground(3, notification);

                                    Intent downloadIntent = new Intent();
                                    downloadIntent.setAction(getPackageName() + ".receiver.downloadStatus");
                                    downloadIntent.putExtra("MediaName", progressText);
                                    downloadIntent.putExtra("Description", contentText);
                                    downloadIntent.putExtra("Status", "downloading");
                                    sendBroadcast(downloadIntent);

                                    if (recordReceiver != null && outputFile != null) {
                                        Bundle bundle = new Bundle();
                                        bundle.putString("PlaylistFile", outputFile.getAbsolutePath());
                                        // 100 means the progress value is positive; with a known
                                        // length, any written byte already gives that.
                                        if (percentCalculated > 0) {
                                            recordReceiver.send(100, bundle);
                                        } else {
                                            recordReceiver.send(99, bundle);
                                        }
                                    }
                                }
                            }
                        }, 1000, 1000);
                    } else {
                        stopService(new Intent(FileDownloadService.this, FileDownloadService.class));
                    }
                } else {
                    stopService(new Intent(FileDownloadService.this, FileDownloadService.class));
                }
            } else {
                Toast.makeText(FileDownloadService.this, getString(R.string.downloadservice_NoSdCard), Toast.LENGTH_LONG).show();
                Intent serviceIntent = new Intent(FileDownloadService.this, FileDownloadService.class);
                stopService(serviceIntent);
            }

            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(getPackageName() + ".receiver.FileDownloadServiceStop");
            registerReceiver(stopReceiver, intentFilter);
        }
        return START_NOT_STICKY;
    }

    /**
     * Replaces the static receiver used for progress codes; a later start overwrites it with that
     * intent's RecordReceiver extra.
     */
    public static void setRecordReceiver(ResultReceiver receiver) {
        recordReceiver = receiver;
    }

    /**
     * Binding is not supported; callers use intents, broadcasts and the ResultReceiver instead.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

}
