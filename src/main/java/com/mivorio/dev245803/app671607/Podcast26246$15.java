/*
 * Forwards track info received for one audio item to the outer Podcast26246 instance, and keeps
 * the error text for two error codes.
 */
package com.mivorio.dev245803.app671607;

final class Podcast26246$15 implements RemoteTrackInfoTask.TrackLoadListener {
	Podcast26246$15(Podcast26246 podcast26246, AudioItem audioItem) {
		outer = podcast26246;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(ShoutcastInfo shoutcastInfo) {
		Podcast26246.access$2500(outer, audioItem, shoutcastInfo);
	}

	@Override
	public final void onError(String text, int code) {
		// Any other code is ignored, so lastBadHtml keeps whatever value it had before.
		switch (code) {
		case -3:
		case -1:
			outer.lastBadHtml = text;
			break;

		default:
			break;
		}
	}

	final Podcast26246 outer;
	final AudioItem audioItem;
}
