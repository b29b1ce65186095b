/*
 * Sends one media item to the handler chosen by a player-type string. The handler can be an in-app
 * player activity, a popup or background player service, an external viewer, another installed
 * app, a download or HLS record service, or a browser. Each branch passes the same fields: number,
 * name, URL, type, control flag, headers and user agent. Most branches pass them as intent extras,
 * but the popup branch writes them to the "DB" shared preferences. Service branches stop any
 * running instance first, then check and start it after a 500 ms delay. Some branches call
 * launchPlayer again with a new type or URL.
 */
package app.hls.proxy;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.browser.customtabs.CustomTabsIntent;

import com.velmevel.android.R;
import com.velmevel.android.playertype.BackgroundPlayer;
import com.velmevel.android.playertype.MainPlayer;
import com.velmevel.android.playertype.PopupPlayer;
import com.velmevel.android.playertype.WebPlayer;
import com.velmevel.android.service.FileDownloadService;
import com.velmevel.android.service.HLSRecordService;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PlayerLauncher2 {

    /**
     * playerType must not be null, because a switch on a null String throws NullPointerException.
     * Types that match no case fall through to default and do nothing.
     */
    public static void launchPlayer(Context context, String playerType, String playerControl, String mediaNo, String mediaName, String mediaUrl, String mediaTypeString, String headers, String userAgent) {

        switch (playerType) {
            case "mainplayer":
            case "mediaplayer":
            case "vitamioplayer":
            case "defaultplayer":
                SharedPreferences sharedPreferences = context.getSharedPreferences("DB", Context.MODE_PRIVATE);
                // The UseMXPlayer flag defaults to false when it has never been stored. When it is
                // set, only the URL, headers and user agent reach PlayerLauncher.playVideo, so the
                // number, name, type and control flag are dropped.
                boolean useMXPlayer = sharedPreferences.getBoolean("UseMXPlayer", false);
                if (useMXPlayer) {
                    PlayerLauncher.playVideo(context, mediaUrl, headers, userAgent);
                } else {
                    // The extra keys must match the keys the player activity reads. The same seven
                    // keys are reused for WebPlayer and BackgroundPlayer.
                    Intent intent = new Intent(context, MainPlayer.class);
                    intent.putExtra("MediaNo", mediaNo);
                    intent.putExtra("MediaName", mediaName);
                    intent.putExtra("MediaUrl", mediaUrl);
                    intent.putExtra("MediaType", mediaTypeString);
                    intent.putExtra("PlayerControl", playerControl);
                    intent.putExtra("Headers", headers);
                    intent.putExtra("UserAgent", userAgent);
                    context.startActivity(intent);
                }
                break;
            case "webplayer": {
                Intent intent = new Intent(context, WebPlayer.class);
                intent.putExtra("MediaNo", mediaNo);
                intent.putExtra("MediaName", mediaName);
                intent.putExtra("MediaUrl", mediaUrl);
                intent.putExtra("MediaType", mediaTypeString);
                intent.putExtra("PlayerControl", playerControl);
                intent.putExtra("Headers", headers);
                intent.putExtra("UserAgent", userAgent);
                context.startActivity(intent);
                break;
            }
            case "popupplayer":
                // The popup service is stopped before the delayed check. This gives the stop 500
                // ms to take effect, so the running-service check can pass and a fresh instance
                // can start with the new media.
                context.stopService(new Intent(context, PopupPlayer.class));
                // The no-argument Handler binds to the calling thread's Looper, so this method
                // must run on a thread that has one, such as the main thread.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // STANDOUT SERVICE KONTROLÜ : BAŞLADI
                        boolean canStartPopup = false;
                        // If the old service is still running after the delay, canStartPopup stays
                        // false and the request is silently dropped.
                        if (!AppSession.isServiceRunning(context, PopupPlayer.class)) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                // Marshmallow ve sonrası için on-top overlay izinine bakalım
                                if ((!Settings.canDrawOverlays(context))) {
                                    // Uygulamaya on-top overlay izni ver mesajı/işlemleri
                                    final Intent overlaySettings = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + context.getPackageName()));
                                    // OK only opens this package's overlay-permission screen.
                                    // Nothing resumes afterwards, so the user must launch again
                                    // once permission is granted.
                                    DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            try {
                                                context.startActivity(overlaySettings);
                                            } catch (Exception exception) {
                                                exception.printStackTrace();
                                            }
                                        }
                                    };
                                    DialogInterface.OnClickListener negativeListener = new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                        }
                                    };
                                    AppSession.showAlertDialog(context, context.getString(R.string.standoutplayer_Permission_Title), context.getString(R.string.standoutplayer_Permission_Message), context.getString(android.R.string.ok), positiveListener, context.getString(android.R.string.cancel), negativeListener);
                                } else {
                                    canStartPopup = true;
                                }
                            } else {
                                // Marshmallow altı için izin almaya gerek yok
                                canStartPopup = true;
                            }
                        }
                        // STANDOUT SERVICE KONTROLÜ : BİTTİ
                        if (canStartPopup) {
                            // Kullanıcıya uyarı mesajı verelim
                            Toast.makeText(context, context.getString(R.string.standoutplayer_ToastMessage), Toast.LENGTH_LONG).show();
                            // Eğer servis çalışmıyorsa servis bağlantı bilgilerini yaz ve başlat
                            SharedPreferences sharedPreferences = context.getSharedPreferences("DB", Context.MODE_PRIVATE);
                            // The popup service gets its input from these PopupPlayer_* preference
                            // keys rather than from intent extras.
                            SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
                            sharedPreferencesEditor.putString("PopupPlayer_MediaNo", mediaNo);
                            sharedPreferencesEditor.putString("PopupPlayer_MediaName", mediaName);
                            sharedPreferencesEditor.putString("PopupPlayer_MediaUrl", mediaUrl);
                            sharedPreferencesEditor.putString("PopupPlayer_MediaType", mediaTypeString);
                            sharedPreferencesEditor.putString("PopupPlayer_PlayerControl", playerControl);
                            sharedPreferencesEditor.putString("PopupPlayer_Headers", headers);
                            sharedPreferencesEditor.putString("PopupPlayer_UserAgent", userAgent);
                            // commit writes synchronously and returns whether it succeeded. The
                            // service is started only after a successful write, so it reads the
                            // new values and never starts when the write fails.
                            if (sharedPreferencesEditor.commit()) {
                                MediaUtils.startServiceCompat(context, new Intent(context, PopupPlayer.class));
                            }
                        }
                    }
                }, 500);
                break;
            case "defaultserviceplayer":
            case "backgroundplayer":
            case "vitamioserviceplayer":
                context.stopService(new Intent(context, BackgroundPlayer.class));
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // BACK SERVICE KONTROLÜ : BAŞLADI
                        if (!AppSession.isServiceRunning(context, BackgroundPlayer.class)) {
                            // Eğer servis çalışmıyorsa servis bağlantı bilgilerini yaz ve başlat
                            Intent intent = new Intent(context, BackgroundPlayer.class);
                            intent.putExtra("MediaNo", mediaNo);
                            intent.putExtra("MediaName", mediaName);
                            intent.putExtra("MediaUrl", mediaUrl);
                            intent.putExtra("MediaType", mediaTypeString);
                            intent.putExtra("PlayerControl", playerControl);
                            intent.putExtra("Headers", headers);
                            intent.putExtra("UserAgent", userAgent);
                            // AutoStart and HeadSet are passed as the strings "true" and "false",
                            // not as booleans.
                            intent.putExtra("AutoStart", "true");
                            intent.putExtra("HeadSet", "false");
                            MediaUtils.startServiceCompat(context, intent);
                        }
                    }
                }, 500);
                break;
            case "actionview":
                try {
                    // If no app can handle the URI, the exception (such as
                    // ActivityNotFoundException) is printed and swallowed, so the user sees
                    // nothing.
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(mediaUrl));
                    context.startActivity(intent);
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
                break;
            case "applaunch":
                // mediaUrl'yi ayrıştıralım: Paket Adı#Açılacak adres
                Pattern p = Pattern.compile("(.*?)#(.*?)$");
                Matcher m = p.matcher(mediaUrl);

                if (m.find()) {
                    // Launch if the package is installed, otherwise offer to install it
                    final PackageManager pm = context.getPackageManager();
                    final String packageName = m.group(1);
                    try {
                        // getPackageInfo throws when the package is not installed, which moves
                        // control to the install dialog. The actionview call below catches its own
                        // errors, so it does not reach that catch.
                        pm.getPackageInfo(packageName, PackageManager.GET_META_DATA);

                        launchPlayer(context, "actionview", playerControl, mediaNo, mediaName, m.group(2), mediaTypeString, headers, userAgent);
                    } catch (Exception e) {
                        new AlertDialog.Builder(context)
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setTitle(R.string.playertypes_app_Notinstalled)
                                .setMessage(R.string.playertypes_app_Message)
                                .setPositiveButton(R.string.playertypes_app_Install, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The store page link is built directly from the parsed
                                        // package name.
                                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
                                    }
                                })
                                .setNegativeButton(R.string.playertypes_app_NotNow, null)
                                .show();
                    }

                } else {
                    Toast.makeText(context, context.getString(R.string.playertypes_IncompatibleContent), Toast.LENGTH_SHORT).show();
                }
                break;
            case "downloadservice":
                // Both download services are stopped, and the delayed check then starts a new one
                // only if neither is still running.
                context.stopService(new Intent(context, FileDownloadService.class));
                context.stopService(new Intent(context, HLSRecordService.class));
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // İNDİRME SERVİSİ KONTROLÜ : BAŞLADI
                        if ((!AppSession.isServiceRunning(context, FileDownloadService.class)) && (!AppSession.isServiceRunning(context, HLSRecordService.class))) {
                            if ((mediaUrl.startsWith("http")) && ((mediaUrl.contains(".m3u8")) || ((mediaTypeString != null) && (mediaTypeString.equals("m3u8"))))) {
                                // Eğer servis çalışmıyorsa servis bağlantı bilgilerini yaz ve başlat
                                Intent intent = new Intent(context, HLSRecordService.class);
                                // The download intents carry no MediaType or PlayerControl extras.
                                intent.putExtra("MediaNo", mediaNo);
                                intent.putExtra("MediaName", mediaName);
                                intent.putExtra("MediaUrl", mediaUrl);
                                intent.putExtra("Headers", headers);
                                intent.putExtra("UserAgent", userAgent);
                                MediaUtils.startServiceCompat(context, intent);
                            } else if (!mediaUrl.startsWith("/")) {
                                // Eğer servis çalışmıyorsa servis bağlantı bilgilerini yaz ve başlat
                                Intent intent = new Intent(context, FileDownloadService.class);
                                intent.putExtra("MediaNo", mediaNo);
                                intent.putExtra("MediaName", mediaName);
                                intent.putExtra("MediaUrl", mediaUrl);
                                intent.putExtra("Headers", headers);
                                intent.putExtra("UserAgent", userAgent);
                                MediaUtils.startServiceCompat(context, intent);
                            } else {
                                // Yerel yollar için desteklenmediğini bildir
                                Toast.makeText(context, context.getString(R.string.recordservice_BroadcastNotSupported), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }, 500);
                break;
            case "openbrowser":
                // Webview yerine system browser ile açalım
                // Url'nin browser protokolünü ayrıştıralım
                p = Pattern.compile("(.*?)://(.*?)$");
                m = p.matcher(mediaUrl);

                if (m.find()) {
                    try {
                        boolean launched = false;
                        // Custom Tabs is used only for http(s) URLs when playerControl is exactly
                        // the string "true"; a null playerControl would throw here. The launched
                        // flag makes ACTION_VIEW the fallback for every other URL, so each call
                        // tries only one of the two.
                        if ((mediaUrl.startsWith("http")) && (playerControl.equals("true"))) {
                            // Eğer http isteği yapılıyorsa ve playerControl değeri true ise Custom Tabs ile açmayı deneyelim
                            CustomTabsIntent.Builder intentBuilder = new CustomTabsIntent.Builder();

                            int animationIn = android.R.anim.fade_in;
                            int animationOut = android.R.anim.fade_out;
                            intentBuilder.setExitAnimations(context, animationIn, animationOut);
                            intentBuilder.setStartAnimations(context, animationIn, animationOut);

                            intentBuilder.setToolbarColor(Color.BLACK);

                            CustomTabsIntent customTabsIntent = intentBuilder.build();
                            customTabsIntent.launchUrl(context, Uri.parse(mediaUrl));

                            launched = true;
                        }

                        if (!launched) {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(mediaUrl));
                            context.startActivity(intent);
                        }
                    } catch (Exception exception) {
                        // Açılamadıysa protokole göre yönlendirelim
                        // Url'nin browser protokolünü ayrıştıralım
                        p = Pattern.compile("(.*?)://(.*?)[/|-](.*?)$");
                        m = p.matcher(mediaUrl);

                        if (m.find()) {
                            // groupCount() reports the pattern's three groups whether or not they
                            // matched text, so the scheme and a non-empty group 3 decide the
                            // branch. http(s) URLs that failed to open in a browser fall back to
                            // the in-app WebPlayer.
                            if ((m.groupCount() > 1) && (m.group(1).startsWith("http"))) {
                                // Http istekleri için Web Player'i çağır
                                PlayerLauncher2.launchPlayer(context, "webplayer", playerControl, mediaNo, mediaName, mediaUrl, mediaTypeString, headers, userAgent);
                            } else if ((m.groupCount() == 3) && (m.group(1).equals("fb")) && (!m.group(3).equals(""))) {
                                // FB linklerini web adresine çevirip tekrar aç
                                PlayerLauncher2.launchPlayer(context, playerType, playerControl, mediaNo, mediaName, "https://www.facebook.com/" + m.group(3), mediaTypeString, headers, userAgent);
                            } else if ((m.groupCount() == 3) && (m.group(1).equals("vnd.youtube")) && (!m.group(3).equals(""))) {
                                // YT linklerini web adresine çevirip tekrar aç
                                PlayerLauncher2.launchPlayer(context, playerType, playerControl, mediaNo, mediaName, "https://www.youtube.com/watch?v=" + m.group(3), mediaTypeString, headers, userAgent);
                            } else {
                                // Uyumlu olmadığını bildir
                                Toast.makeText(context, context.getString(R.string.playertypes_IncompatibleContent), Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            // Uyumlu olmadığını bildir
                            Toast.makeText(context, context.getString(R.string.playertypes_IncompatibleContent), Toast.LENGTH_SHORT).show();
                        }
                    }
                } else {
                    // Uyumlu olmadığını bildir
                    Toast.makeText(context, context.getString(R.string.playertypes_IncompatibleContent), Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                break;
        }
    }

}
