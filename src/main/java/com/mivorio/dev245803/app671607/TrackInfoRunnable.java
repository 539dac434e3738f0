/*
 * Runnable that opens dialog 2 with only the item's title and description, blanking artist, album,
 * year and Shoutcast; unlike TrackDetailsHandler it registers the server-address receiver before
 * filling the fields.
 */
package com.mivorio.dev245803.app671607;

final class TrackInfoRunnable implements Runnable {

	final Podcast26253 podcast;
	final AudioItem item;

	TrackInfoRunnable(Podcast26253 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void run() {
		podcast.removeDialog(3);

		podcast.closeTrackInfoDialog();
		podcast.registerServerAddressReceiver();

		podcast.trackInfoTitle = item.title;
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		podcast.logTrackInfoDialog();

		podcast.showingTrackInfo = true;

		podcast.showDialog(2);
	}
}
