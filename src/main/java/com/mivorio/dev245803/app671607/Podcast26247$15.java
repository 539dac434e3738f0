package com.mivorio.dev245803.app671607;

/** Handles response for remote track info loading. */
final class Podcast26247$15 implements RemoteTrackInfoTask.TrackLoadListener {
	final Podcast26247 outer;
	final AudioItem item;

	Podcast26247$15(Podcast26247 podcast26247, AudioItem item2) {
		outer = podcast26247;
		item = item2;
	}

	@Override
	public final void onError(final String error, final int errorCode) {
		// Any other code leaves lastErrorHtml as it was.
		switch (errorCode) {
		case -3:
		case -1:
			// Only these result codes keep the error text
			outer.lastErrorHtml = error;
			break;
		default:
			break;
		}
	}


	@Override
	public final void onTrackInfoLoaded(ShoutcastInfo result) {
		outer.showTrackInfo(item, result);
	}
}
