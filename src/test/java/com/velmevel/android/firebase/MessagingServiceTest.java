/*
 * Feeds messages straight into the messaging service's onMessageReceived and inspects the
 * notifications the notification manager's shadow holds. Notifications are looked up by title, so
 * every message in a test gets a distinct one. data builds the key/value payload the service
 * reads, with defaults for title, text (the title plus " text") and the link; the extra pairs are
 * put last, so they override those defaults. The first test also registers a token and reads the
 * backend's feedback posts, so it polls with Robo.idleUntil until both the notification and the
 * report exist.
 */
package com.velmevel.android.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import app.hls.proxy.AppSession;

import backend.Backend;

import com.google.firebase.messaging.RemoteMessage;
import com.velmevel.android.Robo;
import com.velmevel.android.activity.Splash;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MessagingServiceTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new test instance per test, so each test gets a freshly created service.
     */
    private final MessagingService service = Robolectric.buildService(MessagingService.class).create().get();

    /** The notification on show with this title, or null. */
    private Notification shown(String title) {
        for (Notification notification : shadowOf(context.getSystemService(NotificationManager.class)).getAllNotifications()) {
            // String.valueOf turns a missing title into the text "null" instead of throwing, so
            // untitled notifications are skipped.
            if (title.equals(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)))) {
                return notification;
            }
        }
        return null;
    }

    private static Map<String, String> data(String title, String... pairs) {
        Map<String, String> data = new HashMap<>();
        data.put("setContentTitle", title);
        data.put("setContentText", title + " text");
        data.put("setUri", "startApp");
        // Pairs are read as key then value; an odd count leaves the last key without a value and
        // throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < pairs.length; i += 2) {
            data.put(pairs[i], pairs[i + 1]);
        }
        return data;
    }

    @Test
    public void dataMessageShowsTheNotificationAndReportsItsReceipt() throws Exception {
        Robo.registered();
        service.onNewToken("token-3");
        assertEquals("token-3", AppSession.getToken(context));
        List<Map<String, String>> feedback = Backend.posts("notificationFeedback.php");
        // The backend list may already hold reports, so the new one is expected at index before.
        int before = feedback.size();
        service.onMessageReceived(new RemoteMessage(data("News", "setNotificationID", "n1", "setTicker", "Ticker",
                "setContentIcon", "https://www.localhost/icon.png", "NoClearEnabled", "true", "SoundEnabled", "true",
                "receivedReport", "true", "setUri", "https://www.localhost/page.html"), null, null));
        // The notification and the receipt report may arrive after onMessageReceived returns,
        // hence polling for both.
        assertTrue(Robo.idleUntil(() -> shown("News") != null && feedback.size() > before));

        Notification notification = shown("News");
        assertEquals("Ticker", notification.tickerText.toString());
        assertEquals("News text", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNotNull(notification.getLargeIcon());
        // NoClearEnabled and SoundEnabled set to "true" show up as FLAG_NO_CLEAR and
        // DEFAULT_SOUND.
        assertTrue((notification.flags & Notification.FLAG_NO_CLEAR) != 0);
        assertTrue((notification.defaults & Notification.DEFAULT_SOUND) != 0);
        // A web link in setUri makes a tap open that link with ACTION_VIEW instead of the app.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("https://www.localhost/page.html", open.getDataString());
        Map<String, String> report = feedback.get(before);
        assertEquals("n1", report.get("NotificationID"));
        assertEquals("received", report.get("Action"));
        // The report carries the token set by onNewToken above, so the token must be registered
        // before the message arrives.
        assertEquals("token-3", report.get("Token"));
    }

    @Test
    public void flagsOffOpenTheAppAndAMissingPackageDropsTheMessage() {
        // With no flags and setUri left at "startApp", a tap opens Splash and neither flag is set.
        service.onMessageReceived(new RemoteMessage(data("Plain"), null, null));
        Notification plain = shown("Plain");
        assertEquals(0, plain.flags & Notification.FLAG_NO_CLEAR);
        assertEquals(0, plain.defaults & Notification.DEFAULT_SOUND);
        assertEquals(Splash.class.getName(), shadowOf(plain.contentIntent).getSavedIntent().getComponent().getClassName());
        // A message without a link opens the app as well
        Map<String, String> noLink = data("No link");
        noLink.remove("setUri");
        service.onMessageReceived(new RemoteMessage(noLink, null, null));
        assertEquals(Splash.class.getName(), shadowOf(shown("No link").contentIntent).getSavedIntent().getComponent().getClassName());

        // The message names an app that is not installed while claiming packageExists, and it is
        // dropped without a notification.
        service.onMessageReceived(new RemoteMessage(data("Other app", "package", "com.example.absent",
                "packageExists", "true"), null, null));
        assertNull(shown("Other app"));

        // Both payloads: two notifications
        service.onMessageReceived(new RemoteMessage(data("Both"), "Hello", "Body text"));
        assertNotNull(shown("Both"));
        // The notification payload's title and body become a second notification, which also opens
        // Splash.
        Notification simple = shown("Hello");
        assertEquals("Body text", simple.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(Splash.class.getName(), shadowOf(simple.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
