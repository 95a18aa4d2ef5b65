/*
 * Fetch callback bound to one AudioItem: a successful fetch passes the item and result to the
 * activity's showTrackInfo, and status reports only record their message.
 */
package com.melrilia.chimbalaapps.apv;

final class Audioplayer_1610732176_f6144ef979_AudioItemListener implements Fetcher.AudioItemListener {

    final Audio600830 activity;	
	private final AudioItem item;

	Audioplayer_1610732176_f6144ef979_AudioItemListener(Audio600830 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onFetched(FetchResult fetchresult) {
		activity.showTrackInfo(item, fetchresult);
	}

	@Override
	public final void onStatus(String errorMsg, int errorCode) {
		// Only codes -3 and -1 store errorMsg in lastBadHtml; any other code is ignored.
		if(errorCode == -3 || errorCode == -1)
		{
			activity.lastBadHtml = errorMsg;
		}
	}

}
