/*
 * Base for interstitial ad helpers. show() stores a callback and runs it at the moment getState()
 * selects from the ActionTiming values: before showing, right after showing, when the ad closes,
 * or on close or failure. Subclasses report closing and failure through finishAfterAdClosed and
 * finishOnFailure. A static receiver also listens for audio service state broadcasts and records
 * the current item on the first pause after awaitingPausedItem is set.
 */
package com.mivorio.dev676590.app682354;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {
    static Context appContext;

    /**
     * Runs at most once per show call, because runPendingAction clears it after running.
     */
    private Runnable pendingAction;

    boolean enabled = true;

    private static AudioServiceReceiver stateReceiver = null;

    static boolean audioFlagPending;
    
    static boolean awaitingPausedItem;

    static AudioItem pausedItem;

    public InterstitialHelperBase() {
    }

    /**
     * The null check keeps repeated calls to a single registration, and unregistering resets the
     * field so the receiver can be registered again.
     */
    static void registerStateReceiver(Context context) {
        if (stateReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev676590.app682354.broadcast.STATE_CHANGED");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            stateReceiver = new AudioServiceReceiver();
            context.registerReceiver(stateReceiver, intentFilter);
        }
    }

    static void unregisterStateReceiver(Context context) {
        if (stateReceiver != null) {
            try {
                context.unregisterReceiver(stateReceiver);
            }
            catch (IllegalArgumentException e)
            {
                new StringBuilder("IllegalArgumentException calling unRegisterReceiver: ").append(e.getMessage());
                e.printStackTrace();
            }
            // Cleared even when unregistering threw, so the next register call creates a new
            // receiver.
            stateReceiver = null;
        }
    }

    public static class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || !"com.mivorio.dev676590.app682354.broadcast.STATE_CHANGED".equals(intent.getAction())) {
                return;
            }

            String playbackState = intent.getStringExtra("com.mivorio.dev676590.app682354.extra.STATE");
            // Enum.valueOf throws if the state extra is missing or is not a PlaybackState name.
            switch (AudioService.PlaybackState.valueOf(playbackState))
            {
                case Paused:
                    // Only the first Paused broadcast after awaitingPausedItem is set stores the
                    // item.
                    if (awaitingPausedItem) {
                        pausedItem = intent.getParcelableExtra("com.mivorio.dev676590.app682354.extra.CURRENT_ITEM");
                        awaitingPausedItem = false;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private void runPendingAction() {
        if (pendingAction != null) {
            pendingAction.run();
            pendingAction = null;
        }
    }

    protected abstract int getState();

    protected abstract boolean canShow(Activity activity);

    protected abstract boolean isLoaded();

    public final boolean show(Activity activity, Runnable onDismissed)
    {
        pendingAction = onDismissed;

        // With BEFORE_SHOW the action runs and is cleared here, so the later checks find nothing
        // left to run.
        if (getState() == ActionTiming.BEFORE_SHOW) {
            runPendingAction();
            AdManager.refresh();
        }

        boolean result = showIfLoaded(activity);

        // Run the action now if nothing was shown or it should not wait for the ad to close.
        if (!result || getState() == ActionTiming.AFTER_SHOW) {
            runPendingAction();
            AdManager.refresh();
        }
        return result;
    }

    protected abstract boolean showIfLoaded(Activity activity);

    protected abstract void load();

    protected void onDismissed() {
    }


    /**
     * Subclasses call this when the ad closes; AdManager.refresh runs whatever the timing is.
     */
    protected final void finishAfterAdClosed() {
        if (getState() == ActionTiming.ON_CLOSE || getState() == ActionTiming.ON_CLOSE_OR_FAILURE) {
            runPendingAction();
        }

        AdManager.refresh();
    }

    /**
     * With ON_CLOSE timing a failure leaves the action pending, and only ON_CLOSE_OR_FAILURE runs
     * it here.
     */
    protected final void finishOnFailure() {
        if (getState() == ActionTiming.ON_CLOSE_OR_FAILURE) {
            runPendingAction();
        }

        AdManager.refresh();
    }
}
