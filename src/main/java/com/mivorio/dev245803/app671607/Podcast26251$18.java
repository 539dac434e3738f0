/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.mivorio.dev245803.app671607;

import android.widget.Toast;

final class Podcast26251$18 implements Runnable
{
	final Podcast26251 podcast;

	Podcast26251$18(final Podcast26251 podcast)
	{
		this.podcast = podcast;
	}

	@Override
	public final void run()
	{
		podcast.removeDialog(3);
		Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
