/*
 * Builds a vertical two-line LinearLayout from a TooltipBuilder's fields, wraps it in a
 * PopupWindow, shows it and posts a delayed hide on the main thread. Every close path, whether
 * timeout, tap or back key, ends in the popup's dismiss listener, which drops the pending hide and
 * calls the DismissListener. Each show call makes its own popup, handler and presenter, and
 * nothing is shared between calls.
 */
package app.ui.tooltip;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

/**
 * Shows a TooltipBuilder's text and action in a small PopupWindow below its anchor, closes it
 * after the builder's duration, and then tells the DismissListener.
 */
public class TooltipPresenter {

    /**
     * Hears when a shown tooltip has closed, by timeout, tap or back key.
     */
    public static class DismissListener {
        public void onHidden(TooltipPresenter presenter) {
        }
    }

    public static void show(Activity activity, TooltipBuilder builder, final DismissListener listener) {
        // Pixels per dp: at density 2.0 the 12 dp and 8 dp paddings become 24 px and 16 px.
        float dp = activity.getResources().getDisplayMetrics().density;
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding((int) (12 * dp), (int) (8 * dp), (int) (12 * dp), (int) (8 * dp));
        content.setAlpha(builder.alpha);

        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(6 * dp);
        background.setColor(ContextCompat.getColor(activity, builder.backgroundColor));
        // Stroke width is one dp truncated to whole pixels, so density 1.5 gives a 1 px border.
        background.setStroke((int) dp, ContextCompat.getColor(activity, builder.borderColor));
        content.setBackground(background);

        TextView text = new TextView(activity);
        text.setText(builder.text);
        text.setTextSize(builder.titleSize);
        text.setTextColor(ContextCompat.getColor(activity, builder.titleColor));
        text.setTypeface(builder.typeface);
        content.addView(text);

        TextView action = new TextView(activity);
        action.setText(builder.action);
        action.setTextSize(builder.actionSize);
        action.setTextColor(ContextCompat.getColor(activity, builder.actionColor));
        action.setTypeface(builder.typeface);
        content.addView(action);

        final PopupWindow popup = new PopupWindow(content, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The presenter holds no state; it is only the value handed to onHidden.
        final TooltipPresenter presenter = new TooltipPresenter();
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Focus lets the popup receive the back key, which is how cancelable closes it.
        popup.setFocusable(builder.cancelable);
        popup.setOutsideTouchable(builder.outsideTouchable);
        // Style 0 turns animation off; the toast style is used when animated is set.
        popup.setAnimationStyle(builder.animated ? android.R.style.Animation_Toast : 0);
        content.setElevation(4 * dp);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // The shadow colour setter exists only from API 28, so older devices keep the default
            // shadow.
            content.setOutlineSpotShadowColor(ContextCompat.getColor(activity, builder.shadowColor));
        }
        if (builder.dismissOnTap) {
            content.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popup.dismiss();
                }
            });
        }

        final Handler handler = new Handler(Looper.getMainLooper());
        final Runnable hide = new Runnable() {
            @Override
            public void run() {
                popup.dismiss();
            }
        };
        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Removing the posted hide stops a tooltip closed by tap or back key from running
                // dismiss again later. The listener must be non-null, because onHidden is called
                // without a check.
                handler.removeCallbacks(hide);
                listener.onHidden(presenter);
            }
        });

        // A menu item id that has no view on screen gives a null anchor; the tooltip then shows
        // at the top of the window.
        if (builder.anchor != null) {
            popup.showAsDropDown(builder.anchor);
        } else {
            popup.showAtLocation(activity.getWindow().getDecorView(), Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
        }
        // Multiplying by 1000L gives long milliseconds, so a duration of 5 seconds posts the hide
        // 5000 ms after showing.
        handler.postDelayed(hide, builder.duration * 1000L);
    }
}
