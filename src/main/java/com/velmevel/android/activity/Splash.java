/*
 * Runs the startup gate before the main screen. On first launch it shows a license dialog, and
 * accepting it stores a flag and restarts this activity. Once accepted, a background thread posts
 * device, session and app details to a start endpoint, and the UI thread stores the returned
 * installation, update, ad and server values in the "DB" preferences. Every outcome, whether
 * failure, parse error or success, ends in routeAfterSplash. That method launches a replacement
 * package, asks about an update, opens Main or offers a retry. The fields start from stored
 * preferences, so a failed request is judged against values from an earlier run.
 */
package com.velmevel.android.activity;

import app.hls.proxy.AppSession;
import app.hls.proxy.HttpHelper;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.util.Linkify;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.velmevel.android.R;

import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Sets no content view of its own. The user sees only the dialogs this activity opens.
 */
public class Splash extends Activity {
    /**
     * The activity-wide editor is used only by the response handler on the UI thread.
     */
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    /**
     * Zero means no installation number has been received yet, and openMainOrRetry refuses to open
     * Main while it is not above zero.
     */
    private long deviceNo;
    private String deviceHash;
    /**
     * Must be non-empty, along with deviceNo and deviceHash, for openMainOrRetry to open Main.
     */
    private String mediaServerUrl;
    private String reportServerUrl;

    @Override
    protected void onCreate(Bundle paramBundle) {
        super.onCreate(paramBundle);
        // Mode 0 is MODE_PRIVATE, and the same "DB" file is opened by the messaging service.
        prefs = getSharedPreferences("DB", 0);
        prefsEditor = prefs.edit();

        // Gets current values of device and server data.
        deviceNo = prefs.getLong("DeviceNo", 0);
        // Empty-string defaults give the equals checks in openMainOrRetry a value to compare on a
        // first run.
        deviceHash = prefs.getString("DeviceHash", "");
        mediaServerUrl = prefs.getString("MediaServerUrl", "");
        reportServerUrl = prefs.getString("ReportServerUrl", "");

        // Control point of license agreement.
        if (prefs.getBoolean(getString(R.string.license_agreement_LastUpdate), false)) {
            // Makes connection.
            new Thread(new Runnable() {
                public void run() {
                    String manufacturer = Build.MANUFACTURER;
                    String model = Build.MODEL;
                    String version = Build.VERSION.RELEASE;

                    // Build fields are replaced by "" when null, so every posted value is a
                    // string.
                    if (manufacturer == null) manufacturer = "";
                    if (model == null) model = "";
                    if (version == null) version = "";

                    // Creates post data.
                    HashMap<String, String> postData = new HashMap<String, String>();
                    postData.put("DeviceNo", String.valueOf(deviceNo));
                    postData.put("DeviceHash", deviceHash);
                    postData.put("Token", AppSession.getToken(Splash.this));
                    postData.put("UserID", AppSession.getUserId(Splash.this));
                    postData.put("DeviceManufacturer", manufacturer);
                    postData.put("DeviceModel", model);
                    postData.put("OsLanguage", Locale.getDefault().toString());
                    postData.put("OsVersion", version);
                    // Unix time in whole seconds; for example 1700000000123 ms becomes 1700000000.
                    postData.put("Time", String.valueOf(System.currentTimeMillis() / 1000));
                    postData.put("TimeZone", AppSession.getTimeZone());
                    PackageManager pm;
                    String appName = "";
                    // If the label lookup fails, appName stays "" and the request is still sent.
                    try {
                        pm = getPackageManager();
                        appName = pm.getApplicationLabel(pm.getApplicationInfo(getPackageName(), 0)).toString();
                    } catch (PackageManager.NameNotFoundException ex) {
                        ex.printStackTrace();
                    }
                    postData.put("AppName", appName);
                    postData.put("PackageName", getPackageName());
                    // The version code and name are literals, and the same name reappears in the
                    // endpoint path below.
                    postData.put("VersionCode", String.valueOf(3));
                    postData.put("VersionName", "1.1.0");

                    // Makes connection.
                    String response = new HttpHelper().fetch("https://apps." + getString(R.string.app_host) + "/" + getPackageName() + "/1.1.0/appStart.php", postData, null, null);


                    // Anonymous classes can capture only final or effectively final locals, so the
                    // response is copied here.
                    final String finalResponse = response;
                    // Executes at UI thread.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            // Connection error.
                            if (finalResponse.equals("") || finalResponse.equals("error")) {
                                // Continues with the next screen.
                                routeAfterSplash();
                            }

                            // Success.
                            else {
                                // Every getter throws if its key is missing or has the wrong type.
                                // If deviceNo and deviceHash are read but a later key fails, the
                                // fields hold the new values while nothing is applied to
                                // preferences.
                                try {
                                    // Gets response as json object.
                                    JSONObject jsonObject = new JSONObject(finalResponse);

                                    // Gets installation data.
                                    deviceNo = jsonObject.getLong("deviceNo");
                                    deviceHash = jsonObject.getString("deviceHash");

                                    // Saves data to internal storage.
                                    prefsEditor.putLong("DeviceNo", deviceNo);
                                    prefsEditor.putString("DeviceHash", deviceHash);
                                    prefsEditor.putString("UpdateMessage", jsonObject.getString("updateMessage"));
                                    prefsEditor.putString("UpdatePackageName", jsonObject.getString("updatePackageName"));
                                    prefsEditor.putString("UpdateServer", jsonObject.getString("updateServer"));
                                    prefsEditor.putBoolean("UpdateStatus", jsonObject.getBoolean("updateStatus"));
                                    prefsEditor.putInt("AdsPeriod", jsonObject.getInt("adsPeriod"));
                                    prefsEditor.putInt("AdsTimeout", jsonObject.getInt("adsTimeout"));
                                    prefsEditor.putBoolean("AdMobBannerAds", jsonObject.getBoolean("adMobBannerAds"));
                                    prefsEditor.putBoolean("AdMobInterstitialAds", jsonObject.getBoolean("adMobInterstitialAds"));
                                    mediaServerUrl = jsonObject.getString("mediaServerUrl");
                                    reportServerUrl = jsonObject.getString("reportServerUrl");
                                    prefsEditor.putString("MediaServerUrl", mediaServerUrl);
                                    prefsEditor.putString("ReportServerUrl", reportServerUrl);
                                    // apply updates the in-memory preferences at once and writes
                                    // to disk later, so routeAfterSplash reads the new
                                    // UpdateStatus right away.
                                    prefsEditor.apply();

                                    // Continues with the next screen.
                                    routeAfterSplash();
                                }

                                // Json parse error.
                                catch (Exception ex) {
                                    // Continues with the next screen.
                                    routeAfterSplash();
                                }
                            }
                        }
                    });
                }
            }).start();
        } else {
            // Shows license agreement.
            showLicenseAgreement();
        }
    }

    /**
     * Only delegates to the superclass; the background thread is not stopped here.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Offers an update using the stored UpdateMessage. Update opens UpdateServer through
     * ACTION_VIEW and closes the app, or falls back to openMainOrRetry when no URL is stored. Not
     * now, back and outside taps all close the app rather than continue.
     */
    private void showUpdateDialog() {
        // Stores update server variable to use result dialog buttons.
        final String updateServer = prefs.getString("UpdateServer", "");

        // Opens update question message on UI thread.
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(R.string.app_name);
        dialog.setMessage(prefs.getString("UpdateMessage", ""));
        // Cancelable, so back or an outside tap triggers the cancel listener below, which finishes
        // the activity.
        dialog.setCancelable(true);
        dialog.setPositiveButton(getString(R.string.main_Update),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int buttonId) {
                        // Update is available.
                        if (updateServer != null && !updateServer.equals("")) {
                            // Opens update url for install update.
                            Intent myIntent = new Intent(Intent.ACTION_VIEW);
                            myIntent.setData(Uri.parse(updateServer));
                            startActivity(myIntent);

                            // Closes application.
                            finish();
                        }

                        // Update url is unavailable, opens main or shows server error.
                        else {
                            openMainOrRetry();
                        }
                    }
                });
        dialog.setNegativeButton(getString(R.string.main_NotNow),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int buttonId) {
                        // Closes application.
                        finish();
                    }
                });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                // Closes application.
                finish();
            }
        });
        dialog.show();
    }

    /**
     * Opens Main only when deviceNo > 0 and both deviceHash and mediaServerUrl are non-empty. For
     * example, deviceNo 42 with a hash and URL stored by an earlier run opens Main even if this
     * run's request failed. deviceNo 0 shows the server error dialog instead.
     */
    private void openMainOrRetry() {
        // Connection succeeded and received an valid answer.
        if (deviceNo > 0 && !deviceHash.equals("") && !mediaServerUrl.equals("")) {
            // Closes splash activity and opens main.
            startActivity(new Intent(this, Main.class));
            finish();
        }

        // Connection failed.
        else {
            // Opens a dialog box and shows error messsage to user.
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setTitle(R.string.servererror_Title);
            dialog.setMessage(R.string.servererror_Message);
            dialog.setCancelable(true);
            dialog.setPositiveButton(R.string.servererror_TryAgain,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int buttonId) {
                            // Retries to connect.
                            startActivity(new Intent(Splash.this, Splash.class));
                            finish();
                        }
                    });
            dialog.setNegativeButton(R.string.servererror_Cancel,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int buttonId) {
                            // Closes application.
                            finish();
                        }
                    });
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    // Closes application.
                    finish();
                }
            });
            dialog.show();
        }
    }

    // Launches the replacement app when an update is required, otherwise asks for update or opens main.
    private void routeAfterSplash() {
        // The response arrives asynchronously, and the activity may already be finishing. In that
        // case nothing is started or shown.
        if (!isFinishing()) {
            // For example, with UpdateStatus true and an installed UpdatePackageName that has a
            // launch intent, that app starts and this one finishes. An empty name or no launch
            // intent shows the update dialog instead.
            if (prefs.getBoolean("UpdateStatus", false)) {
                String otherPackageName = prefs.getString("UpdatePackageName", "");
                if (otherPackageName != null && !otherPackageName.equals("")) {
                    Intent launchIntent = getPackageManager().getLaunchIntentForPackage(otherPackageName);
                    if (launchIntent != null) {
                        // setFlags replaces any flags the launch intent carried with
                        // FLAG_ACTIVITY_NEW_TASK alone.
                        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(launchIntent);
                        finish();
                    } else {
                        showUpdateDialog();
                    }
                } else {
                    showUpdateDialog();
                }
            } else {
                openMainOrRetry();
            }
        }
    }

    /**
     * Shows the license text in a custom layout, with links to the privacy policy and terms pages.
     * Continue stores acceptance and restarts the activity, and Exit closes it.
     */
    private void showLicenseAgreement() {
        // Registers accept button.
        DialogInterface.OnClickListener buttonAccept = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int buttonId) {
                acceptLicense();
            }
        };

        // Registers exit button.
        DialogInterface.OnClickListener buttonExit = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int buttonId) {
                // Exits from application.
                finish();
            }
        };

        // Creates dialog object.
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        // Not cancelable, so only Continue or Exit can close the dialog.
        dialog.setCancelable(false);
        dialog.setTitle(getString(R.string.license_agreement_Title));
        dialog.setView(R.layout.dialog_license_agreement);
        dialog.setPositiveButton(getString(R.string.license_agreement_Continue), buttonAccept);
        dialog.setNegativeButton(getString(R.string.license_agreement_Exit), buttonExit);

        // Shows dialog.
        final AlertDialog alert = dialog.create();
        alert.show();
        TextView message = (TextView) alert.findViewById(R.id.message);
        if (message != null) {
            // Sets message to main text view.
            message.setText(getString(R.string.license_agreement_Message));

            // Activates url listeners.
            addPolicyLink(message, getString(R.string.license_agreement_PrivacyPolicy), "http://www." + getString(R.string.app_host) + "/privacy_policy.html");
            addPolicyLink(message, getString(R.string.license_agreement_TermsOfUse), "http://www." + getString(R.string.app_host) + "/terms_and_conditions.html");
        }
    }

    /**
     * Uses its own local editor, which hides the field of the same name. The restart makes
     * onCreate take the accepted branch.
     */
    private void acceptLicense() {
        // Stores license agreement status as accepted to shared preferences.
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putBoolean(getString(R.string.license_agreement_LastUpdate), true);
        prefsEditor.apply();

        // Opens splash again.
        startActivity(new Intent(Splash.this, Splash.class));
        finish();
    }

    /**
     * The label is compiled as a regular expression, so its characters are read as regex syntax;
     * for example, a "." matches any character. The transform filter ignores the matched text and
     * returns the fixed url, and no scheme list is given, so the url is used as is.
     */
    private void addPolicyLink(TextView textMessage, String label, final String url) {
        Linkify.TransformFilter transformFilter = new Linkify.TransformFilter() {
            @Override
            public String transformUrl(Matcher matcher, String s) {
                return url;
            }
        };
        Pattern pattern = Pattern.compile(label);
        Linkify.addLinks(textMessage, pattern, null, null, transformFilter);
    }
}
