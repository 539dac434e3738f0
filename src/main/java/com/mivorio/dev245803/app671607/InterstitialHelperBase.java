/*
 * A base for interstitial helpers that run a caller-supplied action at a point chosen by the
 * subclass through getState(). That point is before display, after display, or when playback later
 * starts or stops. show stores the action and calls the subclass's display. Subclasses call
 * onPlayStarted and onPlayStopped to release the action at those moments. Each run clears the
 * action, so it fires at most once per show. A single static receiver, shared by all instances,
 * records the current item from STATE_CHANGED broadcasts into static fields.
 */
package com.mivorio.dev245803.app671607;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {
    static boolean enabledFlag;
    static boolean awaitingItem;
    static AudioItem currentItem;
    static Context appContext;
    boolean active = true;
    private static AudioServiceReceiver stateReceiver;

    private Runnable pendingAction;

    /**
     * Registers at most once; later calls do nothing until unregisterReceiver clears the field.
     */
    static void registerReceiver(Context context) {
        if (stateReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app671607.broadcast.STATE_CHANGED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            stateReceiver = new AudioServiceReceiver();
            context.registerReceiver(stateReceiver, filter);
        }
    }

    static void unregisterReceiver(Context context) {
        if (stateReceiver != null) {
            // An IllegalArgumentException is only logged, and the field is cleared anyway so that
            // a later registerReceiver creates a new receiver.
            try {
                context.unregisterReceiver(stateReceiver);
            } catch (IllegalArgumentException e) {
                new StringBuilder("IllegalArgumentException calling unRegisterReceiver: ").append(e.getMessage());
                e.printStackTrace();
            }

            stateReceiver = null;
        }
    }

    private void runPendingAction() {
        if (pendingAction != null) {
            pendingAction.run();
            // Cleared after running, so a second call from another timing branch does nothing.
            pendingAction = null;
        }
    }

    protected abstract int getState();
    protected abstract boolean canShow(Activity activity);
    protected abstract boolean isLoaded();
    protected abstract boolean display(Activity activity);

    protected void onStart(Activity activity) {}

    // The pending action runs before, after or during the interstitial, depending on getState().
    public final boolean show(Activity activity, Runnable startPlayback) {
        pendingAction = startPlayback;

        if (getState() == ActionTiming.BEFORE_DISPLAY) {
            runPendingAction();
            InterstitialTracker.update();
        }

        boolean result = display(activity);

        // A failed display runs the action whatever the timing, so it is not left pending. For
        // BEFORE_DISPLAY the action already ran, and this call finds nothing to run.
        if (!result || getState() == ActionTiming.AFTER_DISPLAY) {
            runPendingAction();
            InterstitialTracker.update();
        }

        return result;
    }

    protected final void onPlayStarted() {
        if (getState() == ActionTiming.ON_PLAY_STARTED || getState() == ActionTiming.ON_PLAY_STARTED_OR_STOPPED) {
            runPendingAction();
        }
        // The tracker is updated even when this timing does not run the action.
        InterstitialTracker.update();
    }

    protected final void onPlayStopped() {
        if (getState() == ActionTiming.ON_PLAY_STARTED_OR_STOPPED) {
            runPendingAction();
        }
        InterstitialTracker.update();
    }

    public static class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && "com.mivorio.dev245803.app671607.broadcast.STATE_CHANGED".equals(intent.getAction())) {
                String stateString = intent.getStringExtra("com.mivorio.dev245803.app671607.extra.STATE");
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                // Only the Paused state is handled: while awaitingItem is set, the broadcast's
                // current item is captured once and the flag is cleared.
                switch (state) {
                    case Paused:
                        if (awaitingItem) {
                            currentItem = (AudioItem) intent.getParcelableExtra("com.mivorio.dev245803.app671607.extra.CURRENT_ITEM");
                            awaitingItem = false;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
