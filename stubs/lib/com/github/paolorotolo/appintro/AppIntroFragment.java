// Stand-in for AppIntro 4.x's AppIntroFragment (onboarding slides; the served 4.x is built on the old
// support library): a slide with a title, an image and a description on a coloured background.
package com.github.paolorotolo.appintro;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

public final class AppIntroFragment extends Fragment {

    /**
     * Makes a slide. The typefaces name font files in assets; the app passes "NORMAL", which is none,
     * so the default font is used.
     */
    public static AppIntroFragment newInstance(CharSequence title, String titleTypeface,
                                               CharSequence description, String descTypeface,
                                               int imageDrawable, int bgColor, int titleColor, int descColor) {
        // Both typeface arguments are dropped, so this stub always shows the default font;
        // AppIntro stores them and loads the named asset fonts.
        Bundle args = new Bundle();
        args.putCharSequence("title", title);
        args.putCharSequence("desc", description);
        args.putInt("drawable", imageDrawable);
        args.putInt("bg_color", bgColor);
        args.putInt("title_color", titleColor);
        args.putInt("desc_color", descColor);

        AppIntroFragment fragment = new AppIntroFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        Bundle args = requireArguments();

        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setPadding(32, 32, 32, 32);
        layout.setBackgroundColor(args.getInt("bg_color"));

        TextView title = new TextView(getContext());
        title.setText(args.getCharSequence("title"));
        title.setTextColor(args.getInt("title_color"));
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        title.setGravity(Gravity.CENTER);
        layout.addView(title);

        ImageView image = new ImageView(getContext());
        image.setImageResource(args.getInt("drawable"));
        layout.addView(image);

        TextView description = new TextView(getContext());
        description.setText(args.getCharSequence("desc"));
        description.setTextColor(args.getInt("desc_color"));
        description.setGravity(Gravity.CENTER);
        layout.addView(description);

        return layout;
    }
}
