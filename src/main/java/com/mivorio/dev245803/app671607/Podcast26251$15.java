/*
 * Forwards a remote track lookup's result to podcast.showTrackInfo for this item, and on error
 * code -3 or -1 keeps the received page in lastBadHtml; other codes are ignored.
 */
package com.mivorio.dev245803.app671607;

// Implementation of TrackLoadListener
	final class Podcast26251$15 implements RemoteTrackInfoTask.TrackLoadListener
	{
		final Podcast26251 podcast;
		final AudioItem item;

		Podcast26251$15(final Podcast26251 podcast, final AudioItem item)
		{
			this.podcast = podcast;
			this.item = item;
		}

		@Override
		public final void onTrackResult(ShoutcastInfo info)
		{
			podcast.showTrackInfo(item, info);
		}

		@Override
		public final void onError(String html, int error)
		{
			switch (error)
			{
			case -3:
			case -1:
				// remember the received page
				podcast.lastBadHtml = html;
				break;
			default:
				break;
			}
		}
	}
