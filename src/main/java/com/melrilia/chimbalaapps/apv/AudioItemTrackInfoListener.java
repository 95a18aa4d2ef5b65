/*
 * Fetcher listener bound to one AudioItem: a finished fetch goes with that item to
 * Audio600827.showTrackInfo, and onStatus stores the HTML for two error codes, leaving lastBadHtml
 * unchanged for the rest.
 */
package com.melrilia.chimbalaapps.apv;

final class AudioItemTrackInfoListener implements Fetcher.AudioItemListener
{
	final AudioItem item;

	final Audio600827 audio;

	AudioItemTrackInfoListener(Audio600827 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onFetched(FetchResult fetchResult)
	{
		audio.showTrackInfo(item, fetchResult);
	}

	@Override
	public final void onStatus(String html, int errorID)
	{
		// Only these error codes keep the returned HTML.
		if (errorID == -3 ||
			errorID == -1)
			audio.lastBadHtml = html;
	}
}
