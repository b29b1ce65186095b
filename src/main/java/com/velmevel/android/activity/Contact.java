package com.velmevel.android.activity;

import app.hls.proxy.AppSession;
import app.hls.proxy.HttpHelper;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.velmevel.android.R;

import java.util.HashMap;

public class Contact extends AppCompatActivity
{
    /**
     * Assigned in onCreate; Send dereferences them, so it depends on onCreate having run first.
     */
    private EditText emailField;
    private EditText messageField;
    /**
     * Defaults to 0 and "" when the preferences have never stored these keys.
     */
    private long deviceNumber;
    private String deviceHash;

    /**
     * The checks run in order: network, then email, then message. Only the first failure produces
     * a toast.
     */
    public void Send(View btn)
    {
        if (AppSession.isNetworkAvailable(this))
        {
            // Trimming makes whitespace-only input count as empty: "   " becomes "", which shows
            // the email-not-found toast.
            if (emailField.getText().toString().trim().equals("")) Toast.makeText(this, getString(R.string.contact_email_Notfound), Toast.LENGTH_LONG).show();
            else if (messageField.getText().toString().trim().equals("")) Toast.makeText(this, getString(R.string.contact_message_Notfound), Toast.LENGTH_LONG).show();
            else
            {
                // Start new Thread to send message
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Create Parameter
                        HashMap<String, String> pars = new HashMap<>();
                        // Every parameter is sent as a string, so a missing device number goes out
                        // as "0".
                        pars.put("DeviceNo", String.valueOf(deviceNumber));
                        pars.put("DeviceHash", deviceHash);
                        pars.put("Token", AppSession.getToken(Contact.this));
                        pars.put("UserID", AppSession.getUserId(Contact.this));
                        pars.put("Email", emailField.getText().toString().trim());
                        pars.put("Message", messageField.getText().toString().trim());
                        // Send request
                        HttpHelper httpHelper = new HttpHelper();
                        // The server replies with plain text. "ok" shows the success message and
                        // closes the screen, "error" triggers exactly one retry, and any other reply
                        // leaves the screen open.
                        String result = httpHelper.fetch("https://apps." + getString(R.string.app_host) +
                                "/" + getPackageName() + "/1.1.0/" + "sendMessage.php", pars, null, null);
                        // On error, retry once
                        if (result.equals("error")) result = new HttpHelper().fetch("https://apps." +
                                getString(R.string.app_host) + "/" + getPackageName() +
                                "/1.1.0/" + "sendMessage.php", pars, null, null);
                        // Check Result
                        if (result.equals("ok")) {
                            // Show success message
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Toasts must be created on the UI thread, which is why this
                                    // is posted through runOnUiThread from the worker.
                                    Toast.makeText(Contact.this, getString(R.string.contact_send_Successful),
                                            Toast.LENGTH_LONG).show();
                                }
                            });
                            finish();
                        }
                    }
                }).start();
            }
        }
        else Toast.makeText(this, getString(R.string.contact_internet_connection_Error),
                Toast.LENGTH_LONG).show();
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Load theme
        SharedPreferences sharedPreferences = getSharedPreferences("DB", MODE_PRIVATE);
        // setTheme must come before setContentView so that the layout is inflated with the dark
        // style.
        if (sharedPreferences.getBoolean("UseDarkTheme", false)) setTheme(R.style.BlackTheme);

        // Set layout and window
        setContentView(R.layout.activity_contact);
        AppSession.setWindowFlags(true, getWindow());

        // Set Custom Action Bar
        ActionBar action = getSupportActionBar();
        if (action != null)
        {
            action.setHomeButtonEnabled(true);
            action.setDisplayHomeAsUpEnabled(true);
        }

        // Get Device Informations
        deviceNumber = sharedPreferences.getLong("DeviceNo", 0);
        deviceHash = sharedPreferences.getString("DeviceHash", "");
        // Get UI components
        emailField = findViewById(R.id.edt_EmailAdress);
        messageField = findViewById(R.id.edt_Message);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up button reuses the back behaviour. The superclass result is still returned either
        // way.
        if (id == android.R.id.home) onBackPressed();
        return super.onOptionsItemSelected(item);
    }
}
