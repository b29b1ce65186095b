/*
 * Walks the user through five instruction slides about battery optimization and then, on Android
 * 6.0 (API 23) and later, sends them to the system battery-optimization settings. onCreate builds
 * the slides and styles the AppIntro chrome. When Done is pressed, the activity closes at once if
 * AppSession.isIgnoringBatteryOptimizations already returns true. Otherwise it opens the settings
 * screen, and if that launch throws, it shows an error dialog whose OK closes the activity.
 * onResume repeats the same check every time the activity resumes, including on return from
 * settings, and shows a congratulations dialog whose OK closes the activity.
 */
package com.velmevel.android.activity;

import app.hls.proxy.AppSession;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.velmevel.android.R;
import com.github.paolorotolo.appintro.AppIntro;
import com.github.paolorotolo.appintro.AppIntroFragment;

public class BatteryOptimization extends AppIntro
{
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Called after super.onCreate so that getWindow() returns the window the activity will
        // actually use.
        AppSession.setWindowFlags(true, getWindow());

        // getSupportActionBar() returns null when the theme has no action bar, so the guard avoids
        // a crash. Elevation is zeroed and the bar hidden so the slides fill the screen.
        ActionBar action = getSupportActionBar();
        if (action != null)
        {
            action.setElevation(0);
            action.hide();
        }

        // Every slide passes the same argument order: title, title typeface, description,
        // description typeface, image, background colour, title colour and description colour.
        // Each slide uses the primary colour for the background and white for both texts.
        addSlide(AppIntroFragment.newInstance(
                getString(R.string.batteryoptimizations_Step1_Title),
                "NORMAL",
                getString(R.string.batteryoptimizations_Step1_Message),
                "NORMAL",
                R.drawable.bo_step1,
                ContextCompat.getColor(this, R.color.colorPrimary),
                ContextCompat.getColor(this, R.color.colorWhite),
                ContextCompat.getColor(this, R.color.colorWhite)));
        addSlide(AppIntroFragment.newInstance(
                getString(R.string.batteryoptimizations_Step2_Title),
                "NORMAL",
                getString(R.string.batteryoptimizations_Step2_Message),
                "NORMAL",
                R.drawable.bo_step2,
                ContextCompat.getColor(this, R.color.colorPrimary),
                ContextCompat.getColor(this, R.color.colorWhite),
                ContextCompat.getColor(this, R.color.colorWhite)));
        addSlide(AppIntroFragment.newInstance(
                getString(R.string.batteryoptimizations_Step3_Title),
                "NORMAL",
                getString(R.string.batteryoptimizations_Step3_Message),
                "NORMAL",
                R.drawable.bo_step2,
                ContextCompat.getColor(this, R.color.colorPrimary),
                ContextCompat.getColor(this, R.color.colorWhite),
                ContextCompat.getColor(this, R.color.colorWhite)));
        addSlide(AppIntroFragment.newInstance(
                getString(R.string.batteryoptimizations_Step4_Title),
                "NORMAL",
                getString(R.string.batteryoptimizations_Step4_Message),
                "NORMAL",
                R.drawable.bo_step4,
                ContextCompat.getColor(this, R.color.colorPrimary),
                ContextCompat.getColor(this, R.color.colorWhite),
                ContextCompat.getColor(this, R.color.colorWhite)));
        addSlide(AppIntroFragment.newInstance(
                getString(R.string.batteryoptimizations_Step5_Title),
                "NORMAL",
                getString(R.string.batteryoptimizations_Step5_Message),
                "NORMAL",
                R.drawable.bo_step5,
                ContextCompat.getColor(this, R.color.colorPrimary),
                ContextCompat.getColor(this, R.color.colorWhite),
                ContextCompat.getColor(this, R.color.colorWhite)));

        // The bar uses the same primary colour as the slide backgrounds, so it blends into them,
        // and the white separator sets it off.
        setBarColor(ContextCompat.getColor(this, R.color.colorPrimary));
        setSeparatorColor(ContextCompat.getColor(this, R.color.colorWhite));

        // With Skip hidden, the only way out of the slides is Done, which is where onDonePressed
        // starts the settings flow.
        showSkipButton(false);
        setProgressButtonEnabled(true);
        setVibrate(true);
        // The value 30 is passed unchanged to the library's vibration setting.
        setVibrateIntensity(30);
    }

    @Override
    public void onDonePressed(Fragment currentFragment)
    {
        super.onDonePressed(currentFragment);
        // The settings action used below only exists from API 23, so on older devices nothing
        // beyond the superclass handling happens here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if (AppSession.isIgnoringBatteryOptimizations(this)) finish();
            else
            {
                // startActivity throws when no installed activity handles this action. Catching
                // Exception also covers any other failure during the launch.
                try
                {
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                    startActivity(intent);
                }
                catch (Exception error)
                {
                    // OK closes the activity, so the user does not stay stuck on the final slide
                    // after the error.
                    DialogInterface.OnClickListener okLsn = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int witch) {
                            finish();
                        }
                    };
                    AppSession.showAlertDialog(BatteryOptimization.this,
                            getString(R.string.batteryoptimizations_Error_Title),
                            getString(R.string.batteryoptimizations_Error_Message),
                            getString(android.R.string.ok), okLsn, null, null);
                    error.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // This also runs on the first launch, so if the check already passes the congratulations
        // dialog appears before any slide is used.
        if (AppSession.isIgnoringBatteryOptimizations(this))
        {
            DialogInterface.OnClickListener okLsn = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int witch) {
                    finish();
                }
            };
            AppSession.showAlertDialog(BatteryOptimization.this,
                    getString(R.string.batteryoptimizations_Congratulations_Title),
                    getString(R.string.batteryoptimizations_Congratulations_Message),
                    getString(android.R.string.ok), okLsn, null, null);
        }
    }

    /**
     * Only delegates to AppIntro; kept as a hook for skip handling.
     */
    @Override
    public void onSkipPressed(Fragment currentFragment) {
        super.onSkipPressed(currentFragment);
    }
    /**
     * Only delegates to AppIntro; kept as a hook for slide changes.
     */
    @Override
    public void onSlideChanged(@Nullable Fragment oldFragment, @Nullable Fragment newFragment){
        super.onSlideChanged(oldFragment, newFragment);
    }
}
