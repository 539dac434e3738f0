/*
 * Runnable that replaces dialog 3 with dialog 2 after filling the owning Podcast26244's track-info
 * fields from the item's title and description only, leaving artist, album, year and shoutcast
 * text empty.
 */
package com.mivorio.dev245803.app671607;

final class Podcast26244$17 implements Runnable {
	Podcast26244$17(Podcast26244 peer, AudioItem audioItem) {
		podcast = peer;
		this.audioItem = audioItem;
	}
	
	@Override
	public final void run() {
		podcast.removeDialog(3);
		podcast.getCurrentAudioItemInfo();
		podcast.playerBlankButtonPressed();

		podcast.trackInfoTitle = audioItem.title;
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = audioItem.description;
		podcast.getTrackInfoImage();
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
	}
	
	AudioItem audioItem;
	Podcast26244 podcast;
}
