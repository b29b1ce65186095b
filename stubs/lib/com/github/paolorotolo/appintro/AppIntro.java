// Stand-in for AppIntro 4.x's AppIntro (onboarding slides; the served 4.x is built on the old support
// library): a plain activity that shows the added slides one at a time under a bar with Skip, Next and Done.
package com.github.paolorotolo.appintro;

import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public abstract class AppIntro extends AppCompatActivity {

    /** Request code of the permissions asked for on reaching a slide. */
    private static final int PERMISSIONS_REQUEST_CODE = 1;

    private final List<Fragment> slides = new ArrayList<>();
    private final SparseArray<String[]> permissions = new SparseArray<>();
    private int currentSlide;
    private boolean skipButtonEnabled = true;
    private boolean progressButtonEnabled = true;

    private FrameLayout container;
    private View separator;
    private LinearLayout bar;
    private Button skipButton;
    private Button nextButton;
    private Button doneButton;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout is built in code with no slide indicator, unlike AppIntro, which shows a row
        // of dots for the slides.
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);

        container = new FrameLayout(this);
        container.setId(View.generateViewId());
        root.addView(container, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        separator = new View(this);
        root.addView(separator, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));

        bar = new LinearLayout(this);
        skipButton = addButton("Skip");
        bar.addView(new View(this), new LinearLayout.LayoutParams(0, 0, 1));
        nextButton = addButton("Next");
        doneButton = addButton("Done");
        root.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onSkipPressed(slides.get(currentSlide));
            }
        });
        // Next is the only way between slides here: there is no swiping and no going back, unlike
        // AppIntro's pager, which the user can swipe both ways.
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSlide(currentSlide + 1);
            }
        });
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onDonePressed(slides.get(currentSlide));
            }
        });

        setContentView(root);
        updateButtons();
    }

    private Button addButton(String text) {
        Button button = new Button(this);
        button.setText(text);
        bar.addView(button);
        return button;
    }

    public void addSlide(Fragment fragment) {
        slides.add(fragment);

        if (slides.size() == 1) {
            getSupportFragmentManager().beginTransaction().replace(container.getId(), fragment).commit();
        }
        updateButtons();
    }

    /** Moves to the slide at the given index, tells onSlideChanged and asks the slide's permissions. */
    private void showSlide(int index) {
        Fragment oldFragment = slides.get(currentSlide);
        currentSlide = index;
        getSupportFragmentManager().beginTransaction().replace(container.getId(), slides.get(index)).commit();
        updateButtons();
        onSlideChanged(oldFragment, slides.get(index));

        String[] slidePermissions = permissions.get(index + 1);
        if (slidePermissions != null) {
            ActivityCompat.requestPermissions(this, slidePermissions, PERMISSIONS_REQUEST_CODE);
        }
    }

    private void updateButtons() {
        if (bar == null) {
            return;
        }
        boolean last = currentSlide >= slides.size() - 1;
        skipButton.setVisibility(skipButtonEnabled ? View.VISIBLE : View.INVISIBLE);
        nextButton.setVisibility(progressButtonEnabled && !last ? View.VISIBLE : View.GONE);
        doneButton.setVisibility(progressButtonEnabled && last ? View.VISIBLE : View.GONE);
    }

    /** The permissions are asked for when slide slidesNumber (counted from 1) is reached. */
    public void askForPermissions(String[] permissions, int slidesNumber) {
        this.permissions.put(slidesNumber, permissions);
    }

    public void setBarColor(int color) {
        bar.setBackgroundColor(color);
    }

    public void setSeparatorColor(int color) {
        separator.setBackgroundColor(color);
    }

    public void showSkipButton(boolean showButton) {
        skipButtonEnabled = showButton;
        updateButtons();
    }

    public void setProgressButtonEnabled(boolean progressButtonEnabled) {
        this.progressButtonEnabled = progressButtonEnabled;
        updateButtons();
    }

    /** The buttons do not vibrate here. */
    public void setVibrate(boolean vibrate) {
    }

    /**
     * Ignored, as setVibrate is.
     */
    public void setVibrateIntensity(int intensity) {
    }

    public void onSkipPressed(Fragment currentFragment) {
    }

    public void onDonePressed(Fragment currentFragment) {
    }

    public void onSlideChanged(@Nullable Fragment oldFragment, @Nullable Fragment newFragment) {
    }
}
