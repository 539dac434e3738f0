/*
 * Listener for a track lookup on one AudioItem: a resolved ShoutcastInfo is shown through
 * showTrackInfo. For error codes -3 and -1 the returned HTML is kept in lastBadHtml, and other
 * codes are ignored.
 */
package com.mivorio.dev245803.app671607;

final class Podcast26252$15 implements RemoteTrackInfoTask.TrackLoadListener {
	final AudioItem val$item;
	final Podcast26252 this$0;

	Podcast26252$15(Podcast26252 this$0, AudioItem val$item) {
		this.this$0 = this$0;
		this.val$item = val$item;
	}

	@Override
	public final void onTrackResolved(ShoutcastInfo info) {
		this.this$0.showTrackInfo(this.val$item, info);
	}

	@Override
	public final void onResolveError(String html, int error) {
		switch (error) {
			case -3:
			case -1:
				this.this$0.lastBadHtml = html;
				break;
			default:
				break;
		}
	}
}
