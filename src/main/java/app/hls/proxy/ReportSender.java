/*
 * Sends telemetry in two ways. sendReport posts device, user and media status to the URL stored
 * under "ReportServerUrl" in the "DB" preferences, using a new background thread. emitSocketEvent
 * forwards an event through the socket held statically by Main.
 */
package app.hls.proxy;

import android.content.Context;
import android.content.SharedPreferences;

import com.velmevel.android.activity.Main;

import java.util.HashMap;

import org.json.JSONObject;

public class ReportSender {

    public static void sendReport(Context context, long deviceNo, String deviceHash, String userId, String mediaNo, String status, String message) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("DB", Context.MODE_PRIVATE);

        final String reportUrl = sharedPreferences.getString("ReportServerUrl", "");
        // The report is skipped when no URL is stored or the network is unavailable. It is not
        // queued or retried, so skipped reports are lost.
        if ((reportUrl != null) && (!reportUrl.equals("")) && (AppSession.isNetworkAvailable(context))) {
            (new Thread(new Runnable() {
                @Override
                public void run() {
                    HashMap<String, String> params = new HashMap<>();
                    params.put("DeviceNo", String.valueOf(deviceNo));
                    params.put("DeviceHash", deviceHash);
                    params.put("UserID", userId);
                    params.put("MediaNo", mediaNo);
                    params.put("Status", status);
                    params.put("Message", message);
                    new HttpHelper().fetch(reportUrl, params, null, null);
                }
            })).start();
        }
    }

    public static void emitSocketEvent(String event, JSONObject data) {
        // Events emitted while the socket is missing or disconnected are dropped rather than
        // buffered.
        if ((Main.socket != null) && (Main.socket.connected()))
            Main.socket.emit(event, data);
    }

}
