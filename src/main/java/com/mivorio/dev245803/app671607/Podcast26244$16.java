/*
 * Callback for a track-details lookup on one audio item. It removes dialog 3, fills the owning
 * Podcast26244's track-info fields from the item and the returned details, marks track info as
 * showing and then opens dialog 2.
 */
package com.mivorio.dev245803.app671607;

final class Podcast26244$16 implements TrackDetailsListener {
	Podcast26244$16(Podcast26244 peer, AudioItem audioItem) {
		podcast = peer;
		this.audioItem = audioItem;
	}
	
	@Override
	public final void onTrackDetailsLoaded(TrackDetails trackInfo) {
		podcast.removeDialog(3);
		podcast.getCurrentAudioItemInfo();

		podcast.trackInfoTitle = audioItem.title;

		// Null details leave artist, album and year as empty strings rather than null.
		if (trackInfo != null) {
			podcast.trackInfoArtist = trackInfo.artist;
			podcast.trackInfoAlbum = trackInfo.album;
			podcast.trackInfoYear = trackInfo.year;
		} else {
			// fill in blanks
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
		}

		// no shoutcast info
		podcast.trackInfoShoutcast = "";

		podcast.trackInfoDescription = audioItem.description;

		podcast.getTrackInfoImage();

		podcast.showingTrackInfo = true;

		podcast.playerBlankButtonPressed();

		podcast.showDialog(2);
	}

	AudioItem audioItem;
	Podcast26244 podcast;
}
