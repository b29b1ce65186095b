/*
 * Hands a stream URL to an external video player app through an explicit ACTION_VIEW intent,
 * passing request headers as a flat name/value string array extra. findInstalledPlayer checks a
 * fixed list of candidate packages in order and returns the first one that is installed and
 * enabled. playVideo builds the header array from the userAgent argument and a JSON object of
 * header fields, and falls back to a default User-Agent when neither adds anything. When no
 * candidate is found, it shows an error toast and writes false to the UseMXPlayer flag in the "DB"
 * preferences.
 */
package app.hls.proxy;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.Toast;

import com.velmevel.android.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayerLauncher {

    public static class PlayerApp {
        final String packageName;
        final String activityName;

        PlayerApp(String packageName, String activityName) {
            this.packageName = packageName;
            this.activityName = activityName;
        }
    }

    /**
     * Candidates in priority order; each pairs a package with the activity that the intent names
     * directly.
     */
    private static PlayerApp[] players = new PlayerApp[] {
            new PlayerApp("com.mxtech.videoplayer.pro",
                    "com.mxtech.videoplayer.ActivityScreen"),
            new PlayerApp("com.mxtech.videoplayer.ad",
                    "com.mxtech.videoplayer.ad.ActivityScreen")
    };

    /**
     * Returns null when no entry qualifies; a package that is not installed throws
     * NameNotFoundException, which is logged before the loop moves on to the next candidate.
     */
    public static PlayerApp findInstalledPlayer(Context context) {
        for (PlayerApp p : players) {
            try {
                ApplicationInfo info = context.getPackageManager().getApplicationInfo(p.packageName, 0);
                if (info.enabled)
                    return p;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    static void playVideo(Context context, String url, String headerFields, String userAgent) {
        SharedPreferences sp_settings = context.getSharedPreferences("DB", Context.MODE_PRIVATE);
        PlayerApp playerApp = findInstalledPlayer(context);

        if(playerApp != null) {
            try {
                // Alternates name and value, e.g. ["User-Agent", "ua", "Referer", "r"], and
                // becomes the "headers" string-array extra.
                List<String> headers = new ArrayList<>();
                if(userAgent != null && !userAgent.equals("")) {
                    headers.add("User-Agent");
                    headers.add(userAgent);
                }

                if (headerFields != null && !headerFields.equals("")) {
                    JSONObject obj;
                    try {
                        obj = new JSONObject(headerFields);
                        int i = 0;
                        // If the JSON cannot be parsed, the catch below keeps whatever headers
                        // were already added, including a User-Agent from the argument.
                        while( i < obj.length()) {
                            // Range and User-Agent from the JSON are dropped, compared
                            // case-insensitively. User-Agent comes only from the userAgent argument.
                            if(!obj.names().getString(i).toLowerCase(Locale.ENGLISH).equals("range") && !obj.names().getString(i).toLowerCase(Locale.ENGLISH).equals("user-agent")) {
                                headers.add(obj.names().getString(i));
                                // Non-string values are sent as their toString form, so a numeric
                                // 5 becomes "5".
                                headers.add(obj.get(obj.names().getString(i)).toString());
                            }
                            i++;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // The default User-Agent is added only when nothing else was. JSON headers without
                // userAgent send no User-Agent.
                if(headers.size() == 0) {
                    headers.add("User-Agent");
                    headers.add(MediaUtils.getUserAgent(context, sp_settings));
                }

                String[] headersArray = headers.toArray(new String[headers.size()]);

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setPackage(playerApp.packageName);
                // Targeting the exact activity means the intent does not depend on the player's
                // intent filters.
                intent.setClassName(playerApp.packageName, playerApp.activityName);
                intent.setData(Uri.parse(url));
                intent.putExtra("headers", headersArray);
                // Any failure here, such as the activity being absent, is caught and only logged,
                // with no message to the user.
                context.startActivity(intent);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        else {
            // Because the flag is turned off, a caller that checks it will not retry this launcher
            // until it is set again.
            Toast.makeText(context, context.getString(R.string.settings_UseMXPlayer_Error), Toast.LENGTH_LONG).show();
            SharedPreferences.Editor se_settings = sp_settings.edit();
            se_settings.putBoolean("UseMXPlayer", false);
            se_settings.apply();
        }
    }
}
