/*
 * Passes fetch results for one audio item to its owner screen and notes URLs whose fetch failed.
 */
package com.melrilia.chimbalaapps.apv;

final class Audio600829_AudioItemListener implements Fetcher.AudioItemListener
{
    final Audio600830 owner;
	final AudioItem item;
	
	Audio600829_AudioItemListener(Audio600830 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
		
	}
	
	@Override
	public final void onFetched(FetchResult result)
	{
		owner.showTrackInfo(item, result);
	}
	
	@Override
	public final void onStatus(String url, int failureCode)
	{
		// Only codes -3 and -1 store the URL in lastBadHtml; other codes are ignored.
		if (failureCode == -3 || failureCode == -1)
		{
			owner.lastBadHtml = url;
		}
	}
}
