/*
 * Runnable that opens track-info dialog 2 for an AudioItem using only its title and description.
 * It clears the artist, album, year and shoutcast fields, and otherwise runs the same steps as
 * Podcast26252$16 with null details.
 */
package com.mivorio.dev245803.app671607;

final class Podcast26252$17 implements Runnable {
	final AudioItem val$item;
	final Podcast26252 this$0;

	Podcast26252$17(Podcast26252 this$0, AudioItem val$item) {
		this.this$0 = this$0;
		this.val$item = val$item;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		this.this$0.hideTrackInfo();
		this.this$0.trackInfoTitle = this.val$item.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		this.this$0.prepareTrackInfoDialog();
		this.this$0.showingTrackInfo = true;
		this.this$0.refreshTrackInfoViews();
		this.this$0.showDialog(2);
	}
}
