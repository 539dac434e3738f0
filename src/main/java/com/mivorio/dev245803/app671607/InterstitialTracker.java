package com.mivorio.dev245803.app671607;

/**
 * Counts the interstitial steps taken, so that ads can be spaced out.
 */
public class InterstitialTracker {
    static int count;

    public static void update() {
        count++;
    }
}
