// Stand-in for ExoPlayer 2's PlayerView (a renderer, not served here): plain, draws no video; it keeps
// the controller's shown/hidden state.
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.Player;

public class PlayerView extends FrameLayout {

    private static final int DEFAULT_SHOW_TIMEOUT_MS = 5000;

    private final Runnable hideAction = this::hideController;
    private PlayerControlView.VisibilityListener controllerVisibilityListener;
    private boolean useController = true;
    private boolean controllerVisible;
    private int controllerShowTimeoutMs = DEFAULT_SHOW_TIMEOUT_MS;

    public PlayerView(Context context) {
        this(context, null);
    }

    public PlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** No video is drawn, so the player is not kept. */
    public void setPlayer(Player player) {
    }

    public void setUseController(boolean useController) {
        this.useController = useController;
        if (!useController) {
            hideController();
        }
    }

    /** A timeout of zero or less keeps the controller shown until it is hidden. */
    public void setControllerShowTimeoutMs(int controllerShowTimeoutMs) {
        this.controllerShowTimeoutMs = controllerShowTimeoutMs;
    }

    public void setControllerVisibilityListener(PlayerControlView.VisibilityListener listener) {
        controllerVisibilityListener = listener;
    }

    /** One of AspectRatioFrameLayout's RESIZE_MODE_* values (0 to 4); no video is drawn to resize. */
    public void setResizeMode(int resizeMode) {
    }

    /**
     * Only an explicit call shows the controller here; ExoPlayer's PlayerView also shows it on
     * touch and, by default, when playback pauses or ends.
     */
    public void showController() {
        if (!useController) {
            return;
        }
        removeCallbacks(hideAction);
        if (controllerShowTimeoutMs > 0) {
            postDelayed(hideAction, controllerShowTimeoutMs);
        }
        setControllerVisible(true);
    }

    public void hideController() {
        removeCallbacks(hideAction);
        setControllerVisible(false);
    }

    private void setControllerVisible(boolean visible) {
        if (controllerVisible != visible) {
            controllerVisible = visible;
            if (controllerVisibilityListener != null) {
                controllerVisibilityListener.onVisibilityChange(visible ? VISIBLE : GONE);
            }
        }
    }
}
