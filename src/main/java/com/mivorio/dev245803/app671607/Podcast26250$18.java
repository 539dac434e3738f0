/*
 * Removes dialog 3 and shows a toast, built with duration 1, saying that the track info could not
 * be obtained.
 */
package com.mivorio.dev245803.app671607;

import android.widget.Toast;

final class Podcast26250$18 implements Runnable {
    final Podcast26250 podcast;

    Podcast26250$18(Podcast26250 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        this.podcast.removeDialog(3);
        Toast.makeText(this.podcast, R.string.unable_to_get_track_info, 1).show();
    }
}
