package com.melrilia.chimbalaapps.apv;

final class Audio600829$16 implements Fetcher.AudioItemListener
{
    final Audio600829 owner;
	final AudioItem item;
	
	Audio600829$16(Audio600829 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
		
	}
	
	@Override
	public final void onLoaded(FetchResult result)
	{
		owner.showTrackInfo(item, result);
	}
	
	@Override
	public final void onLoadFailed(String url, int failureCode)
	{
		// Only these two failure codes record the URL; other failures are ignored.
		if (failureCode == -3 || failureCode == -1)
		{
			owner.lastBadHtml = url;
		}
	}
}
