/*
 * Removes dialog 3 and shows dialog 2 for one audio item, using only its title and description.
 */
package com.mivorio.dev245803.app671607;

final class Podcast26246$17 implements Runnable {
	Podcast26246$17(Podcast26246 podcast26246, AudioItem audioItem) {
		outer = podcast26246;
		this.audioItem = audioItem;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Podcast26246.access$4500(outer);
		Podcast26246.access$4700(outer);
		outer.trackInfoTitle = audioItem.title;
		// Artist, album, year and shoutcast are reset to empty strings so that values from a
		// previously shown track do not remain.
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = audioItem.description;
		Podcast26246.access$4300(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}

	final Podcast26246 outer;
	final AudioItem audioItem;
}
