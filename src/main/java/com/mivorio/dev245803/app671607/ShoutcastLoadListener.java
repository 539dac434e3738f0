/*
 * Passes the result of a remote track-info request to Podcast26253: loaded info is shown for the
 * item given at construction, while an error only stores the response text for two codes and is
 * otherwise dropped.
 */
package com.mivorio.dev245803.app671607;

final class ShoutcastLoadListener implements RemoteTrackInfoTask.TrackLoadListener {

	final Podcast26253 podcast;
	final AudioItem item;

	ShoutcastLoadListener(Podcast26253 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(ShoutcastInfo info) {
		podcast.showTrackInfo(item, info);
	}

	@Override
	public final void onTrackInfoError(String html, int error) {
		// Keep the response text for these error codes only
		switch (error) {
		case -3:
		case -1:
			podcast.lastInfoHtml = html;
			break;
		}
	}
}
