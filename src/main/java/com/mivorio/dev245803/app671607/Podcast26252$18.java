/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info string as a toast with
 * duration 1, which is Toast.LENGTH_LONG.
 */
package com.mivorio.dev245803.app671607;

import android.widget.Toast;

final class Podcast26252$18 implements Runnable {
	final Podcast26252 this$0;

	Podcast26252$18(Podcast26252 this$0) {
		this.this$0 = this$0;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
