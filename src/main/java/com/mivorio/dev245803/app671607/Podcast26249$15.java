/*
 * Forwards remote track info for one AudioItem to Podcast26249 for display. Status reports whose
 * totalTasks is -3 or -1 store the task string in lastBadHtml, and other values are ignored.
 */
package com.mivorio.dev245803.app671607;

final class Podcast26249$15 implements RemoteTrackInfoTask.TrackLoadListener {
	final Podcast26249 podcast;
	final AudioItem item;

	Podcast26249$15(Podcast26249 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(ShoutcastInfo track) {
		podcast.showTrackInfo(item, track);
	}

	@Override
	public final void onStatus(String task,
			int totalTasks) {
		switch (totalTasks) {
		case -3:
		case -1:
			podcast.lastBadHtml = task;
			return;
		}
	}
}
