package com.mivorio.dev245803.app671607;

/**
 * Shows the track info dialog using only the audio item's own title and description.
 */

final class Podcast26248$17 implements Runnable {
		
	// Enclosing Podcast26248 instance.
	final Podcast26248 podcast;

	final AudioItem audioItem;
	
	Podcast26248$17(Podcast26248 podcast, AudioItem audioItem) {
		this.podcast= podcast;
		this.audioItem = audioItem;
	}

	/**
	 * Fills the same fields as the details listener but blanks all except title and description.
	 * Here applyChildTheme runs before the fields are set.
	 */
	@Override
	public final void run() {
		podcast.removeDialog(3);
		podcast.prepareTrackInfo();
		podcast.applyChildTheme();
		podcast.trackInfoTitle = audioItem.title;
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = audioItem.description;
		podcast.setTrackInfo();
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
	}
}
