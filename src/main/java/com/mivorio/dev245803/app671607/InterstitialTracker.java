package com.mivorio.dev245803.app671607;

/**
 * Counts the interstitial steps taken and when the last one was, so that ads can be spaced out.
 */
public class InterstitialTracker {
    static int count;
    static long lastUpdateMillis;

    public static void update() {
        count++;
        lastUpdateMillis = System.currentTimeMillis();
    }
}
