/*
 * Runnable that closes dialog 3 and shows a long toast saying the track info could not be
 * obtained.
 */
package com.mivorio.dev245803.app671607;

import android.widget.Toast;

final class Podcast26248$18 implements Runnable {
		
	// Enclosing Podcast26248 instance.
	final Podcast26248 podcast;
		
	Podcast26248$18(Podcast26248 podcast) {
		this.podcast = podcast;
	}

	@Override
	public final void run() {
		podcast.removeDialog(3);
		Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
