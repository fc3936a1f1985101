/*
 * Runnable that starts a stored Animation on a View when run, holding the view only weakly so a
 * queued task does not keep it alive.
 */
package com.mivorio.dev676590.app682354;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

final class DelayedAnimationStarter implements Runnable {

    private final WeakReference<View> viewRef;
    private final Animation animation;

    public DelayedAnimationStarter(final View view, final Animation animation) {
        viewRef = new WeakReference<>(view);
        this.animation = animation;
    }

    @Override
    public final void run() {
        final View view = viewRef.get();
        final Animation aAnimation = animation;
        // Skips quietly if the view was collected, no animation was given, or the view is GONE; an
        // INVISIBLE view still gets the animation.
        if (view != null && aAnimation != null && view.getVisibility() != View.GONE) {
            view.startAnimation(aAnimation);
        }
    }
}
