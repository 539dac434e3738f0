package com.mivorio.dev245803.app671607;

/**
 * Define methods to be run when track information has been loaded by TrackManager.
 */
final class Podcast26248$15 implements TrackManager.TrackLoadListener {

	// Enclosing Podcast26248 instance.
	final Podcast26248 podcast;

	final AudioItem audioItem;

	Podcast26248$15(Podcast26248 podcast, AudioItem audioItem) {
		this.podcast = podcast;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfoLoaded(ShoutcastInfo info) {
		podcast.showTrackInfo(audioItem, info);
	}

	@Override
	public final void onLoadError(String html, int errorCode) {
		// Only error codes -3 and -1 keep the returned HTML in lastBadHtml. Every other code is
		// ignored.
		switch (errorCode) {
		case -3:
		case -1:
			podcast.lastBadHtml = html;
			break;
		default:
			break;
		}
	}
}
