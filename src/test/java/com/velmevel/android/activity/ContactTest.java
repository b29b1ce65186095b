/*
 * Drives the Contact screen under Robolectric. The send helper builds a fresh activity, fills the
 * e-mail and message fields and presses the send button. Each test then checks three things: what
 * reached the Backend's sendMessage.php post list, which toast was shown last, and whether the
 * activity is finishing. The first test stores a token and expects a complete post and a closed
 * screen. The second expects an error answer with one retry, local rejection of blank input or a
 * missing network, and closing through the home item.
 */
package com.velmevel.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.view.ViewGroup;
import android.widget.EditText;

import backend.Backend;

import com.velmevel.android.R;
import com.velmevel.android.Robo;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ContactTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** Fills the form and presses Send (the button's android:onClick). */
    private Contact send(String email, String message) {
        // setup() runs create, start and resume, so the layout is inflated before any view is
        // looked up by id.
        Contact contact = Robolectric.buildActivity(Contact.class).setup().get();
        ((EditText) contact.findViewById(R.id.edt_EmailAdress)).setText(email);
        ((EditText) contact.findViewById(R.id.edt_Message)).setText(message);
        ((ViewGroup) contact.findViewById(R.id.edt_Message).getParent()).getChildAt(2).performClick();
        return contact;
    }

    @Test
    public void sendsTheMessageAndCloses() throws Exception {
        Robo.registered();
        SharedPreferences prefs = context.getSharedPreferences("DB", 0);
        // The token stored under "firebaseToken" is expected back as the post's Token field.
        prefs.edit().putString("firebaseToken", "token-1").commit();
        List<Map<String, String>> posts = Backend.posts("sendMessage.php");
        // Only the growth of the post list is checked, so posts already in it from earlier
        // activity don't matter.
        int before = posts.size();

        // The e-mail has spaces on both sides, and the posted Email is expected without them, so
        // the input is trimmed before sending.
        Contact contact = send(" user@example.com ", "Hello there");
        // Sending completes asynchronously, so the test idles until the activity is finishing and
        // the success text is the latest toast.
        assertTrue(Robo.idleUntil(() -> contact.isFinishing()
                && context.getString(R.string.contact_send_Successful).equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(before + 1, posts.size());
        Map<String, String> post = posts.get(posts.size() - 1);
        // DeviceNo is posted as the decimal string of the stored long, for example 42 becomes
        // "42".
        assertEquals(String.valueOf(prefs.getLong("DeviceNo", 0)), post.get("DeviceNo"));
        assertEquals(prefs.getString("DeviceHash", ""), post.get("DeviceHash"));
        assertEquals("token-1", post.get("Token"));
        assertTrue(post.containsKey("UserID"));
        assertEquals("user@example.com", post.get("Email"));
        assertEquals("Hello there", post.get("Message"));
    }

    @Test
    public void retriesOnceOnErrorSendsNothingWithoutInputOrNetworkAndUpCloses() throws Exception {
        Backend.start();
        List<Map<String, String>> posts = Backend.posts("sendMessage.php");
        int before = posts.size();
        // An unregistered device is answered "error": one retry, and the screen stays open
        Contact contact = send("user@example.com", "Hello");
        // before + 2 counts the first send plus exactly one retry after the error answer.
        assertTrue(Robo.idleUntil(() -> posts.size() == before + 2));
        assertFalse(contact.isFinishing());
        // The error-and-retry path shows no toast at all.
        assertEquals(0, ShadowToast.shownToastCount());

        // An e-mail of only spaces counts as missing. Likewise, a message of a single space at the
        // next send counts as missing.
        send("  ", "Hello");
        assertEquals(context.getString(R.string.contact_email_Notfound), ShadowToast.getTextOfLatestToast());
        send("user@example.com", " ");
        assertEquals(context.getString(R.string.contact_message_Notfound), ShadowToast.getTextOfLatestToast());
        // Clearing the active network info makes the screen report a connection error instead of
        // posting.
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        send("user@example.com", "Hello");
        assertEquals(context.getString(R.string.contact_internet_connection_Error), ShadowToast.getTextOfLatestToast());
        // None of the three rejected sends reached the backend, so the count stays at the first
        // send and its retry.
        assertEquals(before + 2, posts.size());

        // The home item is clicked on the first activity, which stayed open after the error, and
        // finishes it.
        shadowOf(contact).clickMenuItem(android.R.id.home);
        assertTrue(contact.isFinishing());
    }
}
