/*
 * Removes dialog 3 and shows a long toast, since duration 1 is Toast.LENGTH_LONG, saying track
 * info could not be fetched.
 */
package com.mivorio.dev245803.app671607;

import android.widget.Toast;

final class Podcast26249$18 implements Runnable {
	final Podcast26249 podcast;

	Podcast26249$18(Podcast26249 podcast) {
		this.podcast = podcast;
	}

	@Override
	public final void run() {
		podcast.removeDialog(3);
		Toast.makeText(podcast, R.string.unable_to_get_track_info, 1).show();
	}
}
