package com.mivorio.dev245803.app671607;

import android.app.Activity;
import android.widget.LinearLayout;

import adnetwork.AdNetwork;

/**
 * The app's ads: a banner in each screen's ad container, and an interstitial before a screen is
 * opened, whose pending action opens it.
 */
public class AdManager {
    private static InterstitialHelperBase interstitial;

    public static boolean showInterstitial(Activity activity, Runnable action) {
        InterstitialHelperBase.registerReceiver(activity.getApplicationContext());
        if (interstitial == null) {
            interstitial = new NetworkInterstitial();
        }
        return interstitial.show(activity, action);
    }

    /** The next interstitial starts afresh. */
    public static void resetInterstitial() {
        interstitial = null;
    }

    public static void setupBannerAd(Activity activity, LinearLayout container) {
        if (container != null) {
            AdNetwork.loadBanner(activity, container);
        }
    }

    public static void onActivityStop(Activity activity) {
        InterstitialHelperBase.unregisterReceiver(activity.getApplicationContext());
    }

    /** Shows the network's interstitial, then runs the pending action. */
    private static final class NetworkInterstitial extends InterstitialHelperBase {
        @Override
        protected int getState() {
            return ActionTiming.AFTER_DISPLAY;
        }

        @Override
        protected boolean canShow(Activity activity) {
            return isLoaded();
        }

        @Override
        protected boolean isLoaded() {
            return AdNetwork.isInterstitialReady();
        }

        @Override
        protected boolean display(Activity activity) {
            return canShow(activity) && AdNetwork.showInterstitial(activity);
        }
    }
}
