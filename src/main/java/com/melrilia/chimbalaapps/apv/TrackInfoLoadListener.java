/*
 * Passes fetched results to Audio600830.showTrackInfo with the item this listener was built for.
 */
package com.melrilia.chimbalaapps.apv;

final class TrackInfoLoadListener implements Fetcher.AudioItemListener {
			
	final Audio600830 audio;
	final AudioItem item;
			
	TrackInfoLoadListener(Audio600830 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
			
	@Override
	public final void onFetched(FetchResult fetchResult) {
		audio.showTrackInfo(item, fetchResult);		
	}
			
	@Override
	public final void onStatus(String message, int errCode) {
				
		// Codes -3 and -1 both keep the message in lastBadHtml; other codes are ignored.
		if (errCode == -3)
		{
			audio.lastBadHtml = message;
		}
		else if (errCode == -1)
		{
			audio.lastBadHtml = message;
		}
	
	}
}
