/*
 * Replaces dialog 3 with dialog 2 for one AudioItem, using only what the item carries, then
 * refreshes the widget; the steps match Podcast26249$16 when it gets null details.
 */
package com.mivorio.dev245803.app671607;

final class Podcast26249$17 implements Runnable {
	final Podcast26249 podcast;
	final AudioItem item;

	Podcast26249$17(Podcast26249 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void run() {
		// Shows the item's own title and description with the other fields blanked.
		podcast.removeDialog(3);
		podcast.removeTrackInfo();
		podcast.trackTitle = item.title;
		podcast.trackArtist = "";
		podcast.trackAlbum = "";
		podcast.trackYear = "";
		podcast.trackShoutcast = "";
		podcast.trackDescription = item.description;
		podcast.displayTrackInfo();
		podcast.showingTrackInfo = true;
		podcast.updateWidget();
		podcast.showDialog(2);
	}
}
