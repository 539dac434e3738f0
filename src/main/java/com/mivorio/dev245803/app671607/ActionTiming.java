package com.mivorio.dev245803.app671607;

/**
 * When an interstitial's pending action runs: before or after the ad shows, or when playback
 * starts (or stops).
 */
public class ActionTiming {
    public static final int BEFORE_DISPLAY = 0;
    public static final int AFTER_DISPLAY = 1;
    public static final int ON_PLAY_STARTED = 2;
    public static final int ON_PLAY_STARTED_OR_STOPPED = 3;
}
