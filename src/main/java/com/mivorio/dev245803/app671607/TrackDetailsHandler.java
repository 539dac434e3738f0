/*
 * Fills the podcast's track-info fields when track details arrive, then opens dialog 2. Title and
 * description come from the stored item, while artist, album and year come from the details, or
 * become empty strings when details is null. The Shoutcast field is cleared, and dialog 3 and any
 * open track-info dialog are closed first.
 */
package com.mivorio.dev245803.app671607;

final class TrackDetailsHandler implements TrackDetailsListener {

	final Podcast26253 podcast;
	final AudioItem item;

	TrackDetailsHandler(Podcast26253 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onTrackDetailsLoaded(TrackDetails details) {
		podcast.removeDialog(3);

		podcast.closeTrackInfoDialog();

		podcast.trackInfoTitle = item.title;
		if (details != null) {
			podcast.trackInfoArtist = details.artist;
			podcast.trackInfoAlbum = details.album;
			podcast.trackInfoYear = details.year;
		} else {
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
		}
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		podcast.logTrackInfoDialog();

		podcast.showingTrackInfo = true;

		podcast.registerServerAddressReceiver();
		podcast.showDialog(2);
	}
}
