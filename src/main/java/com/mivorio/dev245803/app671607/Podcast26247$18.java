/*
 * Removes dialog 3 and shows a long toast saying that track info could not be retrieved.
 */
package com.mivorio.dev245803.app671607;

import android.widget.Toast;

final class Podcast26247$18 implements Runnable {
	final Podcast26247 outer;

	Podcast26247$18(Podcast26247 podcast26247) {
		outer = podcast26247;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
