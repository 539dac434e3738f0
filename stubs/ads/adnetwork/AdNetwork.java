package adnetwork;

import android.app.Activity;
import android.view.ViewGroup;

/**
 * Stand-in for the ad network's SDK, which cannot be had here. It never has an ad: no banner
 * fills its container and no interstitial shows, so the app's pending actions run at once.
 */
public final class AdNetwork {

    public static boolean loadBanner(Activity activity, ViewGroup container) {
        return false;
    }

    public static boolean isInterstitialReady() {
        return false;
    }

    public static boolean showInterstitial(Activity activity) {
        return false;
    }
}
