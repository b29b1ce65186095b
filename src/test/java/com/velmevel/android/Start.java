/*
 * Walks the app's launch path screen by screen as a visual run rather than a set of assertions.
 * Each activity is built with the intent its predecessor started. The main looper is pumped until
 * the screen moves on, shows a dialog or finishes. Its window, and any dialog still showing, is
 * then printed as text and drawn to a PNG. Native graphics mode is what lets those bitmaps hold
 * rendered pixels. The walk stops after five screens or at a screen that starts nothing naming a
 * component.
 */
package com.velmevel.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import backend.Backend;

import com.velmevel.android.activity.Splash;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's start: launches Splash against the backend stand-in, follows each activity it starts,
 * and for each screen and dialog prints its visible texts and writes a PNG under target/start/.
 * A first start stops at the licence dialog.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        Backend.start();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        Class<? extends Activity> screen = Splash.class;
        // At most five screens, so two activities starting each other cannot loop forever.
        for (int step = 0; screen != null && step < 5; step++) {
            Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
            Intent next = null;
            // Registration runs on a thread of its own: waits for a dialog or the next screen.
            for (int i = 0; i < 100 && next == null && !showing(activity); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                next = shadowOf(activity).getNextStartedActivity();
                Thread.sleep(50);
            }
            // The capture happens even after a timeout, so a screen that got stuck is still shown.
            show(activity.getWindow().getDecorView(), screen.getSimpleName());
            Dialog dialog = ShadowDialog.getLatestDialog();
            // getLatestDialog may belong to an earlier screen, so only one that is still showing
            // is captured.
            if (dialog != null && dialog.isShowing()) {
                show(dialog.getWindow().getDecorView(), screen.getSimpleName() + "-dialog");
            }
            // An intent without a component, such as an implicit one, cannot be mapped to an
            // activity class, so the walk ends there.
            if (next == null || next.getComponent() == null) {
                break;
            }
            // The started intent itself is reused so the next screen receives its extras.
            intent = next;
            screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        }
    }

    private static boolean showing(Activity activity) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A finishing activity also ends the wait, as does any dialog that is showing.
        return activity.isFinishing() || (dialog != null && dialog.isShowing());
    }

    private static void show(View view, String name) throws Exception {
        System.out.println("== " + name);
        print(view);
        // The path is relative to the working directory. It is named after the screen's simple
        // class name, with "-dialog" added for its dialog.
        File file = new File("target/start/" + name + ".png");
        file.getParentFile().mkdirs();
        // Sizes are floored at 1 because createBitmap rejects a zero width or height, which a view
        // not yet laid out can have.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   (" + file + ")");
    }

    private static void print(View view) {
        // A hidden view is skipped together with its whole subtree.
        if (!view.isShown()) {
            return;
        }
        // The TextView check also catches subclasses such as buttons and edit fields; empty texts
        // are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
