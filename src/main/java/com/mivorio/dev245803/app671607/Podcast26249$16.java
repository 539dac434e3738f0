/*
 * Once track details arrive for an AudioItem, replaces dialog 3 with dialog 2, filled with the
 * item's title and description plus artist, album and year from the details, then refreshes the
 * widget.
 */
package com.mivorio.dev245803.app671607;

final class Podcast26249$16 implements TrackDetailsListener {
	final Podcast26249 podcast;
	final AudioItem item;

	Podcast26249$16(Podcast26249 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onTrackDetails(TrackDetails trackDetails) {
		podcast.removeDialog(3);
		podcast.removeTrackInfo();
		podcast.trackTitle = item.title;
		// Null details blank the artist, album and year rather than leaving values from an earlier
		// track.
		if (trackDetails != null) {
			podcast.trackArtist = trackDetails.artist;
			podcast.trackAlbum = trackDetails.album;
			podcast.trackYear = trackDetails.year;
		} else {
			podcast.trackArtist = "";
			podcast.trackAlbum = "";
			podcast.trackYear = "";
		}
		podcast.trackShoutcast = "";
		podcast.trackDescription = item.description;
		podcast.displayTrackInfo();
		podcast.showingTrackInfo = true;
		podcast.updateWidget();
		podcast.showDialog(2);
	}
}
