/*
 * Passes fetch results for one audio item to the activity's showTrackInfo, and for status codes -3
 * or -1 keeps the message in lastBadHtml.
 */
package com.melrilia.chimbalaapps.apv;

final class Audio600830_AudioItemListener implements Fetcher.AudioItemListener
{
	final AudioItem item;
	final Audio600830 audio;
	Audio600830_AudioItemListener(Audio600830 audio, AudioItem item)
	{
	  this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onFetched(FetchResult result)
	{
		this.audio.showTrackInfo(item, result);
	}
	
	@Override
	public final void onStatus(String message, int code)
	{
		if ((code == -3) || (code == -1)) {
			this.audio.lastBadHtml = message;
		}
	}
}
