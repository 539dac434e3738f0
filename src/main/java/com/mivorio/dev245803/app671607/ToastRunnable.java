/*
 * Runnable that removes dialog 3 on Podcast26253 and shows a long toast saying track info could
 * not be obtained.
 */
package com.mivorio.dev245803.app671607;

import android.widget.Toast;

final class ToastRunnable implements Runnable {

	final Podcast26253 podcast;

	ToastRunnable(Podcast26253 podcast) {
		this.podcast = podcast;
	}

	@Override
	public final void run() {
		podcast.removeDialog(3);
		Toast.makeText(podcast, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
