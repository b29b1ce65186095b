// Stand-in for ExoPlayer 2's PlayerControlView (a renderer, not served here): only its listener is
// used; PlayerView stands for the controller itself.
package com.google.android.exoplayer2.ui;

public final class PlayerControlView {

    private PlayerControlView() {
    }

    public interface VisibilityListener {

        /** Called with View.VISIBLE or View.GONE when the controller shows or hides. */
        void onVisibilityChange(int visibility);
    }
}
