/*
 * Builds and shows its views in code at run time. The builder collects the settings, and build()
 * hands the builder itself to the dialog, so setters called after build still change what show()
 * uses. show() waits on the main thread, checks the preference and shows the rating view; a star
 * choice closes it and either opens the URL or goes on to the feedback dialog. The "Done" flag is
 * the only lasting state, and every instance whose context uses the same preferences shares it.
 */
package app.hls.proxy;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

/**
 * Asks for a star rating some seconds after show(). A rating at or above the threshold opens the
 * set URL; a lower one asks for written feedback. Once rated, or after "never", it is not shown
 * again (pref file "RatingDialog", key "Done").
 */
public class RatingDialog {
    /**
     * The builder object itself and not a copy, so its fields are read when the dialog appears and
     * not when build runs.
     */
    private final RatingDialogBuilder b;

    private RatingDialog(RatingDialogBuilder builder) {
        b = builder;
    }

    public void show() {
        // Posting to the main looper lets show be called from any thread while the views are still
        // made on the UI thread.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // The activity may have finished during the delay, and a dialog cannot be shown
                // for a finished activity, so the check is made when the timer fires and not when
                // show is called.
                if (b.context instanceof Activity && ((Activity) b.context).isFinishing()) return;
                // This is also read when the timer fires, so a rating made elsewhere during the
                // delay stops this one.
                if (prefs().getBoolean("Done", false)) return;
                showRating();
            }
        }, b.delay * 1000L);
    }

    private SharedPreferences prefs() {
        return b.context.getSharedPreferences("RatingDialog", Context.MODE_PRIVATE);
    }

    private int color(int colorId) {
        return ContextCompat.getColor(b.context, colorId);
    }

    private void showRating() {
        final Context ctx = b.context;
        // 16 dp in pixels, for example 48 at density 3.0; the divider height pad / 16 is then 3
        // px, and never less than 1.
        int pad = (int) (16 * ctx.getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(ctx);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(pad, pad, pad, 0);

        TextView title = new TextView(ctx);
        title.setText(b.title);
        title.setTextSize(18);
        title.setTextColor(color(b.titleColor));
        layout.addView(title);

        View divider = new View(ctx);
        divider.setBackgroundColor(color(b.dividerColor));
        LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Math.max(1, pad / 16));
        lineParams.setMargins(0, pad / 2, 0, pad / 2);
        layout.addView(divider, lineParams);

        RatingBar ratingBar = new RatingBar(ctx);
        ratingBar.setNumStars(5);
        // Whole-star steps, so the ratings passed on are whole numbers.
        ratingBar.setStepSize(1f);
        layout.addView(ratingBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        final AlertDialog dialog = new AlertDialog.Builder(ctx)
                .setView(layout)
                .setPositiveButton(b.laterText, null)
                .setNegativeButton(b.neverText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        prefs().edit().putBoolean("Done", true).apply();
                    }
                })
                .create();

        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar bar, float rating, boolean fromUser) {
                // Changes made in code are ignored, so only a user's tap counts.
                if (!fromUser) return;
                dialog.dismiss();
                // Done is stored before any listener runs, so the rating is recorded even when the
                // follow-up is cancelled.
                prefs().edit().putBoolean("Done", true).apply();
                // With threshold 4, a 4-star rating opens the URL and 3 stars asks for feedback;
                // the default threshold of 0 sends every rating to the URL.
                boolean thresholdCleared = rating >= b.threshold;
                b.ratingListener.onRating(rating, thresholdCleared);
                if (!thresholdCleared) {
                    showFeedback();
                } else {
                    ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(b.url)));
                }
            }
        });

        dialog.show();
        // The buttons exist only after show(), so the colours are set afterwards.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(color(b.buttonColor));
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(color(b.buttonColor));
    }

    private void showFeedback() {
        final EditText input = new EditText(b.context);
        input.setHint(b.feedbackHint);
        input.setMinLines(3);

        AlertDialog dialog = new AlertDialog.Builder(b.context)
                .setTitle(b.feedbackTitle)
                .setView(input)
                .setPositiveButton(b.submitText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String text = input.getText().toString().trim();
                        // Blank or whitespace-only text is not passed on, and the dialog closes
                        // either way.
                        if (!text.isEmpty()) {
                            b.feedbackListener.onFeedback(text);
                        }
                    }
                })
                .setNegativeButton(b.cancelText, null)
                .create();
        dialog.show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(color(b.submitColor));
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(color(b.buttonColor));
    }

    /**
     * Collects the texts, colours (resource ids), delay in seconds, threshold, URL and listeners.
     */
    public static class RatingDialogBuilder {
        private final Context context;
        /**
         * The colour fields hold resource ids, which are turned into colours only when a dialog is
         * shown.
         */
        private int delay, titleColor, buttonColor, dividerColor, submitColor;
        private float threshold;
        private String title, laterText, neverText, feedbackTitle, feedbackHint, submitText, cancelText, url;
        private RatingListener ratingListener;
        private FeedbackListener feedbackListener;

        /** Hears the chosen stars and whether they reach the threshold. */
        public interface RatingListener {
            void onRating(float rating, boolean thresholdCleared);
        }

        /** Hears the feedback text written after a rating under the threshold. */
        public interface FeedbackListener {
            void onFeedback(String feedbackMessage);
        }

        public RatingDialogBuilder(Context context) {
            this.context = context;
        }

        public void setDelay(int seconds) {
            // Seconds; show() multiplies the value by 1000, and 0 shows the dialog on the main
            // looper's next pass.
            delay = seconds;
        }

        public void setRatingThreshold(float threshold) {
            this.threshold = threshold;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setTitleColor(int colorId) {
            titleColor = colorId;
        }

        public void setLaterText(String text) {
            laterText = text;
        }

        public void setNeverText(String text) {
            neverText = text;
        }

        public void setButtonColor(int colorId) {
            buttonColor = colorId;
        }

        public void setDividerColor(int colorId) {
            dividerColor = colorId;
        }

        public void setFeedbackTitle(String text) {
            feedbackTitle = text;
        }

        public void setFeedbackHint(String text) {
            feedbackHint = text;
        }

        public void setSubmitText(String text) {
            submitText = text;
        }

        public void setCancelText(String text) {
            cancelText = text;
        }

        public void setSubmitColor(int colorId) {
            submitColor = colorId;
        }

        /** The page a rating at or above the threshold opens. */
        public void setFacebookUrl(String url) {
            this.url = url;
        }

        public void setRatingListener(RatingListener listener) {
            ratingListener = listener;
        }

        public void setFeedbackListener(FeedbackListener listener) {
            feedbackListener = listener;
        }

        public RatingDialog build() {
            return new RatingDialog(this);
        }
    }
}
