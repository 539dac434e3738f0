/*
 * Removes dialog 3 and opens track-info dialog 2 for the given item, showing only its title and
 * description; artist, album, year and shoutcast are blanked before applyTrackInfo runs.
 */
package com.mivorio.dev245803.app671607;

final class Podcast26247$17 implements Runnable {
	final Podcast26247 outer;
	final AudioItem item;

	Podcast26247$17(Podcast26247 podcast26247, AudioItem item2) {
		outer = podcast26247;
		item = item2;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.clearTrackLoading();
		outer.resetTrackInfoState();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.applyTrackInfo();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
