/*
 * Callback run when the track details arrive: it closes dialog 3, fills the enclosing activity's
 * track info fields from the audio item and the details, and then shows dialog 2.
 */
package com.mivorio.dev245803.app671607;

/**
 * Define methods to be run when track details have been loaded.
 */
final class Podcast26248$16 implements TrackDetailsListener {

	// Enclosing Podcast26248 instance.
	final Podcast26248 podcast;

	final AudioItem audioItem;
	
	Podcast26248$16(Podcast26248 podcast, AudioItem audioItem) {
		this.podcast = podcast;
		this.audioItem = audioItem;
	}
	
	@Override
	public final void onTrackDetailsLoaded(TrackDetails details) {
		podcast.removeDialog(3);
		podcast.prepareTrackInfo();
		podcast.trackInfoTitle = audioItem.title;
		// If details is null, artist, album and year become empty strings, while title and
		// description still come from the audio item.
		if (details != null) {
			podcast.trackInfoArtist = details.artist;
			podcast.trackInfoAlbum = details.album;
			podcast.trackInfoYear = details.year;
		}			
		else {
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";			
		}
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = audioItem.description;
		podcast.setTrackInfo();
		podcast.showingTrackInfo = true;
		podcast.applyChildTheme();
		podcast.showDialog(2);
	}		
}
