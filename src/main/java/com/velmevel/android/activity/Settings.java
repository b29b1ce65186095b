/*
 * Shows the app's settings screen, where most check boxes mirror a boolean in the private "DB"
 * preferences file and write each change back at once through one shared editor. Some controls
 * reflect system state instead: the auto-stop box follows the phone-state permission and the
 * battery box follows battery optimization status, and both hide once satisfied. When an AdMob
 * publisher id is configured, ad consent is looked up and a personalize-ads toggle and a
 * clear-user-data button may be offered; clearing contacts the server, wipes preferences and
 * restarts into SleepMode. onResume re-reads the phone-state permission so a grant made while away
 * is shown.
 */
package com.velmevel.android.activity;

import app.hls.proxy.AppSession;
import app.hls.proxy.HttpHelper;
import app.hls.proxy.MediaUtils;
import app.hls.proxy.PlayerLauncher;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.velmevel.android.R;
import com.google.ads.consent.AdProvider;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

import java.util.HashMap;
import java.util.List;

public class Settings extends AppCompatActivity
{
    /**
     * Device identity is read from preferences in onCreate and sent to the server when user data
     * is cleared; the defaults are 0 and an empty string when nothing was stored.
     */
    private long deviceNo;
    private String deviceHash;
    private Button clearUserDataButton;
    /**
     * A single editor is shared by every listener. Each toggle applies its change at once, and the
     * clear-data path calls clear().commit() on this same editor.
     */
    private SharedPreferences.Editor prefsEditor;
    /**
     * This stays null unless a non-empty publisher id is configured, which is why the clear-data
     * thread checks it before resetting consent.
     */
    private ConsentInformation consentInformation;
    /**
     * Kept as a field because onResume updates it after a permission request.
     */
    private CheckBox autoStopCheckBox;
    /**
     * Only looked up when a publisher id exists; the consent callback sets its state and
     * visibility.
     */
    private CheckBox personalizeAdsCheckBox;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        SharedPreferences prefs = getSharedPreferences("DB", MODE_PRIVATE);
        prefsEditor = prefs.edit();

        deviceNo = prefs.getLong("DeviceNo", 0);
        deviceHash = prefs.getString("DeviceHash", "");

        // The theme has to be set before setContentView so the inflated views use it. Toggling the
        // dark theme relaunches through Splash, so this line runs again with the new value.
        if (prefs.getBoolean("UseDarkTheme", false))
            setTheme(R.style.BlackTheme);

        setContentView(R.layout.activity_settings);

        AppSession.setWindowFlags(true, getWindow());

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null)
        {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        final CheckBox autoConnectCheckBox = findViewById(R.id.AutoConnect);

        // Auto connect and auto media list update default to on when their key is absent; the
        // other preference boxes default to off.
        autoConnectCheckBox.setChecked(prefs.getBoolean("AutoConnect", true));

        autoConnectCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked)
            {
                prefsEditor.putBoolean("AutoConnect", isChecked);
                // apply writes asynchronously, so a toggle does not block the UI thread.
                prefsEditor.apply();
            }
        });

        final CheckBox autoMediaListUpdateCheckBox = findViewById(R.id.AutoMediaListUpdate);

        autoMediaListUpdateCheckBox.setChecked(prefs.getBoolean("AutoMediaListUpdate", true));

        autoMediaListUpdateCheckBox.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener()
                {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked)
                    {
                        prefsEditor.putBoolean("AutoMediaListUpdate", isChecked);
                        prefsEditor.apply();
                    }
                });

        autoStopCheckBox = findViewById(R.id.AutoStop);
        // This box shows whether the phone-state permission is held, not a stored preference.
        boolean autoStopFlag = ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.READ_PHONE_STATE) ==
                PackageManager.PERMISSION_GRANTED;

        autoStopCheckBox.setChecked(autoStopFlag);

        autoStopCheckBox.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The click has already toggled the box, so each branch sets its state explicitly.
                if (ContextCompat.checkSelfPermission(Settings.this,
                        android.Manifest.permission.READ_PHONE_STATE) !=
                        PackageManager.PERMISSION_GRANTED)
                {
                    // The grant is not known yet, so the box is unchecked for now; onResume checks
                    // again once the system dialog closes.
                    ActivityCompat.requestPermissions(Settings.this,
                            new String[]{android.Manifest.permission.READ_PHONE_STATE}, 1);
                    autoStopCheckBox.setChecked(false);
                }
                else
                {
                    // Once the permission is granted nothing is left to change, so the box is
                    // locked, checked and removed from the layout.
                    autoStopCheckBox.setEnabled(false);
                    autoStopCheckBox.setChecked(true);
                    autoStopCheckBox.setVisibility(View.GONE);
                }
            }
        }
        );

        final CheckBox batteryOptimizationCheckBox = findViewById(R.id.BatteryOptimization);

        // The box is checked when the app is already exempt from battery optimization, and in that
        // case it is hidden below.
        batteryOptimizationCheckBox.setChecked(
                AppSession.isIgnoringBatteryOptimizations(this));

        batteryOptimizationCheckBox.setOnClickListener(
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        // A click hands over to the BatteryOptimization screen and closes this
                        // one, so settings are rebuilt from scratch if opened again.
                        startActivity(new Intent(Settings.this, BatteryOptimization.class));
                        finish();
                    }
                });

        if (batteryOptimizationCheckBox.isChecked())
            batteryOptimizationCheckBox.setVisibility(View.GONE);

        final CheckBox hideMediaInfoCheckBox = findViewById(R.id.HideMediaInfo);

        hideMediaInfoCheckBox.setChecked(prefs.getBoolean("HideMediaInfo", false));

        hideMediaInfoCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked)
            {
                prefsEditor.putBoolean("HideMediaInfo", isChecked);
                prefsEditor.apply();
            }
        });

        // The publisher id comes from preferences first and falls back to the string resource. An
        // empty value skips all consent and clear-data wiring, which leaves those two controls as
        // the layout defines them.
        String admobPublisherId = prefs.getString("AdMobPublisherId", getString(R.string.admob_publisherid));

        if (admobPublisherId != null)
        {
            if (!admobPublisherId.equals(""))
            {
                // requestConsentInfoUpdate takes an array of ids, so the single id is wrapped.
                final String[] publisherIds = {admobPublisherId};

                clearUserDataButton = findViewById(R.id.ClearUserData);

                clearUserDataButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        DialogInterface.OnClickListener dialogYesButtonListener =
                                new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i)
                                    {
                                        // The network request runs on a worker thread because
                                        // Android does not allow blocking network access on the
                                        // main thread.
                                        new Thread(new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                // The server identifies the device by number and
                                                // hash, together with the token and user id from
                                                // AppSession.
                                                HashMap<String, String> params = new HashMap<>();

                                                params.put("DeviceNo", String.valueOf(deviceNo));
                                                params.put("DeviceHash", deviceHash);
                                                params.put("Token", AppSession.getToken(Settings.this));
                                                params.put("UserID", AppSession.getUserId(Settings.this));

                                                HttpHelper helper = new HttpHelper();
                                                String response = helper.fetch("https://apps." +
                                                        getString(R.string.app_host) + "/" +
                                                        getPackageName() +
                                                        "/1.1.0/clearData.php",
                                                        params, null, null);

                                                // Only the exact body ok counts as success; any
                                                // other answer leaves local data untouched.
                                                if (response.equals("ok"))
                                                {
                                                    // commit is used instead of apply so the wipe
                                                    // finishes before moving on, which is acceptable on
                                                    // this worker thread. clear removes every key in the
                                                    // file, including DeviceNo and DeviceHash.
                                                    if (prefsEditor.clear().commit())
                                                    {
                                                        // Consent is reset to UNKNOWN so no earlier choice
                                                        // survives the wipe.
                                                        if (consentInformation != null)
                                                            consentInformation.setConsentStatus(ConsentStatus.UNKNOWN);

                                                        Intent intent = new Intent(Settings.this, SleepMode.class);
                                                        // CLEAR_TASK only takes effect together with
                                                        // NEW_TASK; with both set, every activity in the
                                                        // task is dropped and the app continues from
                                                        // SleepMode with nothing behind it.
                                                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);

                                                        startActivity(intent);
                                                    }
                                                }
                                            }
                                        }).start();
                                    }
                                };

                        // Yes starts the clear, and No is given no listener.
                        AppSession.showAlertDialog(Settings.this,
                                getString(R.string.app_name),
                                getString(R.string.settings_ClearUserData_Message),
                                getString(android.R.string.yes), dialogYesButtonListener,
                                getString(android.R.string.no), null);
                    }
                });

                personalizeAdsCheckBox = findViewById(R.id.PersonalizeAds);

                // Both controls are changed only from this asynchronous callback, so their
                // visibility can change after the screen is already shown.
                consentInformation = ConsentInformation.getInstance(Settings.this);
                consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener()
                {
                    @Override
                    public void onConsentInfoUpdated(ConsentStatus consentStatus)
                    {
                        // The controls are shown only when isRequestLocationInEeaOrUnknown() holds and the status is known.
                        // Otherwise both are hidden.
                        if (consentInformation.isRequestLocationInEeaOrUnknown() && consentStatus != ConsentStatus.UNKNOWN)
                        {
                            // UNKNOWN is excluded above, so only the two named statuses reach this
                            // switch.
                            switch (consentStatus)
                            {
                                case PERSONALIZED:
                                    personalizeAdsCheckBox.setChecked(true);
                                    break;
                                case NON_PERSONALIZED:
                                    personalizeAdsCheckBox.setChecked(false);
                                    break;
                            }

                            clearUserDataButton.setVisibility(View.VISIBLE);
                            personalizeAdsCheckBox.setVisibility(View.VISIBLE);

                            // The listener is attached only after consent is known, so clicks
                            // before the update only toggle the box.
                            personalizeAdsCheckBox.setOnClickListener(
                                    new View.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(View view)
                                        {
                                            // isFinishing prevents a form from opening on an
                                            // activity that is already closing, for example after
                                            // the battery box was tapped.
                                            if (!isFinishing())
                                            {
                                                // Without a provider list no form is shown, so the
                                                // box is simply reset to the current status, undoing
                                                // the toggle the click made.
                                                List<AdProvider> adProviders = consentInformation.getAdProviders();

                                                if (adProviders != null)
                                                    MediaUtils.showConsentForm(Settings.this,
                                                            adProviders, consentInformation, new Handler.Callback()
                                                            {
                                                                @Override
                                                                public boolean handleMessage(Message message)
                                                                {
                                                                    // After the form, the box is synced again from the
                                                                    // consent status instead of trusting the click,
                                                                    // because the user's choice is held in
                                                                    // ConsentInformation.
                                                                    switch (consentInformation.getConsentStatus())
                                                                    {
                                                                        case PERSONALIZED:
                                                                            personalizeAdsCheckBox.setChecked(true);
                                                                            break;
                                                                        case NON_PERSONALIZED:
                                                                            personalizeAdsCheckBox.setChecked(false);
                                                                            break;
                                                                    }

                                                                    return false;
                                                                }
                                                            });
                                                else
                                                    switch (consentInformation.getConsentStatus())
                                                    {
                                                        case PERSONALIZED:
                                                            personalizeAdsCheckBox.setChecked(true);
                                                            break;
                                                        case NON_PERSONALIZED:
                                                            personalizeAdsCheckBox.setChecked(false);
                                                            break;
                                                    }
                                            }
                                        }
                                    });
                        }
                        else
                        {
                            clearUserDataButton.setVisibility(View.GONE);
                            personalizeAdsCheckBox.setVisibility(View.GONE);
                        }
                    }

                    // A failed update leaves both controls as the layout defines them, and no
                    // listener is attached to the personalize box.
                    @Override
                    public void onFailedToUpdateConsentInfo(String s)
                    {
                    }
                });
            }
        }

        final CheckBox useDarkThemeCheckBox = findViewById(R.id.UseDarkTheme);

        useDarkThemeCheckBox.setChecked(prefs.getBoolean("UseDarkTheme", false));

        useDarkThemeCheckBox.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener()
                {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked)
                    {
                        // The preference is saved first so Splash and the activities after it read
                        // the new theme; the task is cleared so no activity keeps the old theme.
                        prefsEditor.putBoolean("UseDarkTheme", isChecked);
                        prefsEditor.apply();

                        Intent intent = new Intent(Settings.this, Splash.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);

                        startActivity(intent);
                    }
                });

        final CheckBox useExternalStorageCheckBox = findViewById(R.id.UseExternalStorage);

        useExternalStorageCheckBox.setChecked(prefs.getBoolean("UseExternalStorage", false));

        useExternalStorageCheckBox.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener()
                {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked)
                    {
                        prefsEditor.putBoolean("UseExternalStorage", isChecked);
                        prefsEditor.apply();
                    }
                });

        final CheckBox useMXPlayerCheckBox = findViewById(R.id.UseMXPlayer);

        useMXPlayerCheckBox.setChecked(prefs.getBoolean("UseMXPlayer", false));

        useMXPlayerCheckBox.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener()
                {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked)
                    {
                        // The box may stay on only when PlayerLauncher finds an installed player.
                        // Otherwise the preference is forced off, the box is unchecked and the
                        // user is told why.
                        PlayerLauncher.PlayerApp installedPlayer = PlayerLauncher.findInstalledPlayer(Settings.this);

                        if (installedPlayer != null)
                            prefsEditor.putBoolean("UseMXPlayer", isChecked);
                        else
                        {
                            prefsEditor.putBoolean("UseMXPlayer", false);

                            useMXPlayerCheckBox.setChecked(false);

                            Toast.makeText(Settings.this,
                                    getString(R.string.settings_UseMXPlayer_Error),
                                    Toast.LENGTH_LONG).show();
                        }

                        // A single apply covers both branches.
                        prefsEditor.apply();
                    }
                });

        final CheckBox useSensorLandscapeCheckBox = findViewById(R.id.UseSensorLandscape);

        // This box uses the key PLAYER_SENSOR_LANDSCAPE rather than one named after the view, so
        // code that reads it elsewhere must use that key.
        useSensorLandscapeCheckBox.setChecked(prefs.getBoolean("PLAYER_SENSOR_LANDSCAPE", false));

        useSensorLandscapeCheckBox.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener()
                {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked)
                    {
                        prefsEditor.putBoolean("PLAYER_SENSOR_LANDSCAPE", isChecked);
                        prefsEditor.apply();
                    }
                });

        final CheckBox useProxyCheckBox = findViewById(R.id.UseProxy);

        useProxyCheckBox.setChecked(prefs.getBoolean("UseProxy", false));

        useProxyCheckBox.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener()
                {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked)
                    {
                        prefsEditor.putBoolean("UseProxy", isChecked);
                        prefsEditor.apply();
                    }
                });
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // This runs after the system permission dialog closes and when the user returns from app
        // settings, so the box follows a grant or revoke made there.
        boolean autoStopFlag = ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.READ_PHONE_STATE) ==
                PackageManager.PERMISSION_GRANTED;

        if (!autoStopFlag)
            autoStopCheckBox.setChecked(false);
        else
        {
            autoStopCheckBox.setEnabled(false);
            autoStopCheckBox.setChecked(true);
            autoStopCheckBox.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The up arrow enabled in onCreate reports android.R.id.home and is treated the same as
        // back.
        if (item.getItemId() == android.R.id.home)
            onBackPressed();

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed()
    {
        // Back only finishes this activity; nothing else is saved beyond what the listeners
        // already applied.
        finish();
    }
}
