/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info string as a long toast,
 * using the owning Podcast26245 as context.
 */
package com.mivorio.dev245803.app671607;

import android.widget.Toast;

final class Podcast26245$18 implements Runnable {
	Podcast26245$18(Podcast26245 peer) {
		podcast = peer;
	}
	
	@Override
	public final void run() {
		podcast.removeDialog(3);
		Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
	Podcast26245 podcast;
}
