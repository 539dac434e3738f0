/*
 * Removes dialog 3 and shows a long toast (duration 1) saying that track info could not be
 * obtained.
 */
package com.mivorio.dev245803.app671607;

import android.widget.Toast;

final class Podcast26246$18 implements Runnable {
	Podcast26246$18(Podcast26246 podcast26246) {
		outer = podcast26246;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}

	final Podcast26246 outer;
}
