package com.mivorio.dev245803.app671607;

import android.content.Context;
import android.content.Intent;

/**
 * Opens a screen when run, as an interstitial's pending action.
 */
public class ActivityLauncher implements Runnable {
    private final Context context;
    private final Intent intent;

    public ActivityLauncher(Context context, Intent intent) {
        this.context = context;
        this.intent = intent;
    }

    @Override
    public void run() {
        context.startActivity(intent);
    }
}
