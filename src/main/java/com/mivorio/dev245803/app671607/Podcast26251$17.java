/*
 * Fallback that shows the item's title and description with every detail field blank, using the
 * same dismiss, prepare, refresh and showDialog(2) order as Podcast26251$16.
 */
package com.mivorio.dev245803.app671607;

final class Podcast26251$17 implements Runnable
{
	final Podcast26251 podcast;
	final AudioItem item;

	Podcast26251$17(final Podcast26251 podcast, final AudioItem item)
	{
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void run()
	{
		podcast.removeDialog(3);
		podcast.dismissTrackInfoProgress();
		// Show the track info without details
		podcast.trackInfoTitle = item.title;
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		podcast.prepareTrackInfoView();
		podcast.showingTrackInfo = true;
		podcast.refreshTrackInfoView();
		podcast.showDialog(2);
	}
}
