/*
 * Collects tooltip settings in package-private fields that TooltipPresenter reads directly when it
 * builds the popup. The setters only store values; nothing is checked or resolved until show.
 * Anchor, text and action are fixed at create, and every other field keeps its default unless set.
 */
package app.ui.tooltip;

import android.graphics.Typeface;
import android.view.View;

/**
 * Settings of a tooltip shown by TooltipPresenter: the anchor, a text line and an action line,
 * colours as resource ids, sizes in sp and the time on screen in seconds.
 */
public class TooltipBuilder {
    final View anchor;
    final String text, action;
    /**
     * Colours start at 0, and the presenter resolves each one through ContextCompat.getColor, so
     * all five need a real colour resource before show.
     */
    int backgroundColor, borderColor, shadowColor, titleColor, actionColor;
    /**
     * Both sizes default to 14 sp. Duration defaults to 0, which hides the tooltip as soon as the
     * presenter's delayed hide runs.
     */
    int actionSize = 14, titleSize = 14, duration;
    float alpha = 1f;
    Typeface typeface = Typeface.DEFAULT;
    /**
     * All four default to false: no back key, outside touch, animation or tap closing unless they
     * are set.
     */
    boolean cancelable, outsideTouchable, animated, dismissOnTap;

    /**
     * Private, so create is the only way to get a builder.
     */
    private TooltipBuilder(View anchor, String text, String action) {
        this.anchor = anchor;
        this.text = text;
        this.action = action;
    }

    public static TooltipBuilder create(View anchor, String text, String action) {
        return new TooltipBuilder(anchor, text, action);
    }

    public void setBackgroundColor(int colorId) {
        backgroundColor = colorId;
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    /** Colour of both lines; setTitleColor and setActionColor may then change one of them. */
    public void setTextColor(int colorId) {
        titleColor = colorId;
        actionColor = colorId;
    }

    /** Size of the action line. */
    public void setTextSize(int sp) {
        actionSize = sp;
    }

    /** Colour of the text line, the tooltip's title. */
    public void setTitleColor(int colorId) {
        titleColor = colorId;
    }

    /** Size of the text line. */
    public void setTitleSize(int sp) {
        titleSize = sp;
    }

    public void setBorderColor(int colorId) {
        borderColor = colorId;
    }

    public void setActionColor(int colorId) {
        actionColor = colorId;
    }

    public void setTypeface(Typeface typeface) {
        this.typeface = typeface;
    }

    public void setShadowColor(int colorId) {
        shadowColor = colorId;
    }

    /** Whether the back key closes the tooltip. */
    public void setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
    }

    /** Whether a touch outside closes the tooltip. */
    public void setOutsideTouchable(boolean outsideTouchable) {
        this.outsideTouchable = outsideTouchable;
    }

    public void setAnimated(boolean animated) {
        this.animated = animated;
    }

    /** Whether a tap on the tooltip closes it. */
    public void setDismissOnTap(boolean dismissOnTap) {
        this.dismissOnTap = dismissOnTap;
    }

    /** Seconds on screen before it closes by itself. */
    public void setDuration(int seconds) {
        duration = seconds;
    }
}
