/*
 * Small stateless helpers that other classes call directly. They read identity values from the
 * "DB" preferences and system settings, query system services for running services, network and
 * battery exemption, make an MD5 hex key, show a two-button alert, extract a thumbnail and set
 * window flags. No state is kept between calls; each method reads the system or the preferences
 * afresh, so two calls can give different results. The window helpers only add flags, so they
 * combine in any order and none of them clears a flag set earlier.
 */
package app.hls.proxy;

import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;

import java.io.FileOutputStream;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Static helpers shared by the activities, players and services: identity values sent to the
 * backend, service and network state, string keys, dialogs and window set-up.
 */
public class AppSession {

    /**
     * The push token MessagingService stores under "firebaseToken" in the "DB" preferences, or ""
     * before it has stored one.
     */
    public static String getToken(Context context) {
        // The value is read at call time and not cached, so a token stored after start-up is seen
        // on the next call; callers must treat "" as not yet registered.
        return context.getSharedPreferences("DB", Context.MODE_PRIVATE).getString("firebaseToken", "");
    }

    /**
     * The device's ANDROID_ID, stable for this app on this device, or "" when there is none.
     */
    public static String getUserId(Context context) {
        // Settings.Secure.getString can return null; it is mapped to "" so callers never need a
        // null check.
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id != null ? id : "";
    }

    /**
     * The default time zone id, for example "Europe/Istanbul".
     */
    public static String getTimeZone() {
        return TimeZone.getDefault().getID();
    }

    /**
     * True while a service of this class is running in the app, as ActivityManager lists it.
     */
    @SuppressWarnings("deprecation")
    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        // getSystemService can give null; then the loop is skipped and the answer is false.
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager != null) {
            // Integer.MAX_VALUE asks for every entry, so a match anywhere in the list is found.
            // The comparison uses the fully qualified class name, so two classes with the same
            // simple name in different packages are told apart.
            for (ActivityManager.RunningServiceInfo info : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (serviceClass.getName().equals(info.service.getClassName())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Lower-case hex MD5 of the text. The same text always gives the same 32 characters, so it
     * serves as MediaNo, CategoryNo, preference key suffix and media list hash.
     */
    public static String getHash(String text) {
        try {
            // MD5 yields 16 bytes, and each becomes two hex digits, giving 32 characters. The text
            // is encoded as UTF-8 so that non-ASCII titles hash the same whatever the platform's
            // default charset is.
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder builder = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xff turns a negative byte such as -1 into 255, so it prints as
                // "ff" and not as a sign-extended value.
                builder.append(String.format(Locale.ENGLISH, "%02x", b & 0xff));
            }
            return builder.toString();
        } catch (Exception e) {
            e.printStackTrace();
            // A null text throws inside the try and also ends here, so getHash(null) gives "" and
            // not a 32-character key.
            return "";
        }
    }

    /**
     * Shows an alert with up to two buttons. A null button text leaves that button out; a null
     * listener only closes the dialog.
     */
    public static void showAlertDialog(Context context, String title, String message, String positiveText, DialogInterface.OnClickListener positiveListener, String negativeText, DialogInterface.OnClickListener negativeListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        if (positiveText != null) builder.setPositiveButton(positiveText, positiveListener);
        if (negativeText != null) builder.setNegativeButton(negativeText, negativeListener);
        // show() both creates and displays the dialog, and no reference is returned, so callers
        // cannot dismiss it themselves.
        builder.show();
    }

    /**
     * True when the active network is connected.
     */
    @SuppressWarnings("deprecation")
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No manager and no active network both count as offline.
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    /**
     * True when the app is exempt from battery optimizations. Before Android 6 there are none.
     */
    public static boolean isIgnoringBatteryOptimizations(Context context) {
        // Below API 23 the PowerManager method does not exist, so returning true avoids calling it
        // and treats older devices as already exempt.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;
        PowerManager manager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return manager != null && manager.isIgnoringBatteryOptimizations(context.getPackageName());
    }

    /**
     * Writes a frame of the media file as a JPEG; without a frame nothing is written.
     */
    public static void createThumbnail(String mediaPath, String jpgPath) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // setDataSource throws for an unreadable path, and the catch below then leaves jpgPath
            // unwritten.
            retriever.setDataSource(mediaPath);
            // With no time given, the retriever picks a representative frame of its own choice.
            Bitmap frame = retriever.getFrameAtTime();
            if (frame == null) return;
            FileOutputStream out = new FileOutputStream(jpgPath);
            frame.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                // release runs after a failure too, so the retriever's resources are freed; it has
                // its own guard because release can itself throw.
                retriever.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Window set-up for every screen: with hardwareAccelerated set, the window draws through the
     * GPU, which video surfaces and web pages need.
     */
    public static void setWindowFlags(boolean hardwareAccelerated, Window window) {
        if (hardwareAccelerated) {
            // This only ever adds the flag, so passing false leaves any earlier setting in place.
            window.setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        }
    }

    /**
     * Player screens keep the display on while they are shown.
     */
    public static void setScreenDefaults(Window window) {
        // The flag lasts until the caller clears it or the window goes away.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Full screen: hides the status bar and, until the user swipes, the navigation bar.
     */
    @SuppressWarnings("deprecation")
    public static void hideSystemUi(Window window) {
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // With IMMERSIVE_STICKY a swipe shows the bars briefly and they hide again without the app
        // having to react.
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }
}
