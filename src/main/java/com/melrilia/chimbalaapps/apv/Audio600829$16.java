package com.melrilia.chimbalaapps.apv;

final class Audio600829$16 implements Fetcher.AudioItemListener
{
    final Audio600830 owner;
	final AudioItem item;
	
	Audio600829$16(Audio600830 owner, AudioItem item)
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
		// Only these two failure codes record the URL; other failures are ignored.
		if (failureCode == -3 || failureCode == -1)
		{
			owner.lastBadHtml = url;
		}
	}
}
