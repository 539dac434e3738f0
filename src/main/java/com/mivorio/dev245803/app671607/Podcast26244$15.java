/*
 * Listener for a remote track-info lookup on one audio item: a result goes with the item to the
 * owning Podcast26244's showTrackInfo, and status code -3 or -1 stores the error message in
 * lastErrorHtml.
 */
package com.mivorio.dev245803.app671607;

final class Podcast26244$15 implements RemoteTrackInfoTask.TrackLoadListener {
	Podcast26244$15(Podcast26244 peer, AudioItem audioItem) {
		podcast = peer;
		this.audioItem = audioItem;
	}
	
	@Override
	public final void onTrackInfoLoaded(ShoutcastInfo iceInfo) {
		podcast.showTrackInfo(audioItem, iceInfo);
	}

	@Override
	public final void onTrackInfoError(String errorMessage, int statusCode) {
		switch (statusCode) {
			case -3:
			case -1:
				// something went wrong getting the info from the server
				podcast.lastErrorHtml = errorMessage;
				break;
			// Other codes are ignored.
			default:
				break;
		}
	}
	
	AudioItem audioItem;
	Podcast26244 podcast;

}
