/*
 * Runs a three-slide introduction that explains why the app needs storage access and requests read
 * and write external storage permissions through AppIntro's permission support. All setup happens
 * in onCreate: window flags, a hidden flat action bar, the slides, bar styling and the permission
 * request. When the user presses Done, onDonePressed checks both permissions again. With both
 * granted the activity finishes; otherwise a dialog offers to open the app's system settings page
 * or to close the intro.
 */
package com.velmevel.android.activity;

import app.hls.proxy.AppSession;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.velmevel.android.R;
import com.github.paolorotolo.appintro.AppIntro;
import com.github.paolorotolo.appintro.AppIntroFragment;

public class PermissionSettings extends AppIntro
{
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        AppSession.setWindowFlags(true, getWindow());

        ActionBar actionBar = getSupportActionBar();

        // getSupportActionBar returns null when the theme supplies no action bar, so both calls
        // are guarded.
        if (actionBar != null)
        {
            actionBar.setElevation(0);
            actionBar.hide();
        }

        // Each slide uses the primary colour as its background and white for title and description
        // text; the last two slides share the same image.
        addSlide(AppIntroFragment.newInstance(getString(R.string.permissionsettings_Welcome_Title),
                "NORMAL", getString(R.string.permissionsettings_Welcome_Description),
                "NORMAL", R.drawable.splash_logo,
                ContextCompat.getColor(this, R.color.colorPrimary),
                ContextCompat.getColor(this, R.color.colorWhite),
                ContextCompat.getColor(this, R.color.colorWhite)));

        addSlide(AppIntroFragment.newInstance(getString(R.string.permissionsettings_Permission_Title_02),
                "NORMAL", getString(R.string.permissionsettings_Permission_Description_02),
                "NORMAL", R.drawable.bo_step2,
                ContextCompat.getColor(this, R.color.colorPrimary),
                ContextCompat.getColor(this, R.color.colorWhite),
                ContextCompat.getColor(this, R.color.colorWhite)));

        addSlide(AppIntroFragment.newInstance(getString(R.string.permissionsettings_Permission_Title_04),
                "NORMAL", getString(R.string.permissionsettings_Permission_Description_04),
                "NORMAL", R.drawable.bo_step2,
                ContextCompat.getColor(this, R.color.colorPrimary),
                ContextCompat.getColor(this, R.color.colorWhite),
                ContextCompat.getColor(this, R.color.colorWhite)));

        setBarColor(ContextCompat.getColor(this, R.color.colorPrimary));
        setSeparatorColor(ContextCompat.getColor(this, R.color.colorWhite));
        // With skip hidden, the user reaches the end through the Done button, which leads to the
        // permission check in onDonePressed.
        showSkipButton(false);
        setProgressButtonEnabled(true);

        setVibrate(true);
        setVibrateIntensity(30);

        // Ties the request for both storage permissions to slide number 2, so AppIntro asks while
        // the user pages through rather than at launch; a refusal is dealt with again in
        // onDonePressed.
        askForPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE}, 2);
    }

    /**
     * This override and the ones for skip and slide change only delegate to AppIntro and add no
     * behaviour of their own.
     */
    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onDonePressed(Fragment currentFragment)
    {
        super.onDonePressed(currentFragment);

        // Both permissions are checked again because the user may have denied either one during
        // the AppIntro request; only when both are granted does the intro close without a prompt.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
            finish();
        else
        {
            // OK sends the user to this app's details page in system settings, where permissions
            // can be granted by hand; this activity is not finished, so the user returns to the
            // intro.
            DialogInterface.OnClickListener dialogOKButtonListener =
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i)
                        {
                            try
                            {
                                Intent intent = new Intent();

                                intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                intent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The package: URI selects this app's own details page instead of
                                // the general application list.
                                intent.setData(Uri.parse("package:" + getPackageName()));
                                // These flags open settings in a separate task that is not kept in
                                // history and not shown in recent apps once the user leaves it.
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

                                startActivity(intent);
                            }
                            catch (Exception ex)
                            {
                                // A device without that settings screen throws here; the failure
                                // is only logged and nothing is opened.
                                ex.printStackTrace();
                            }
                        }
                    };
            // Cancel closes the intro even though storage access is still missing.
            DialogInterface.OnClickListener dialogCancelButtonListener =
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i)
                        {
                            finish();
                        }
                    };

            AppSession.showAlertDialog(this, getString(R.string.permissionsettings_Permission_Title_05),
                    getString(R.string.permissionsettings_Permission_Description_05),
                    getString(android.R.string.ok), dialogOKButtonListener,
                    getString(android.R.string.cancel), dialogCancelButtonListener);
        }
    }

    @Override
    public void onSkipPressed(Fragment currentFragment)
    {
        super.onSkipPressed(currentFragment);
    }

    @Override
    public void onSlideChanged(@Nullable Fragment oldFragment, @Nullable Fragment newFragment)
    {
        super.onSlideChanged(oldFragment, newFragment);
    }
}
