/*
 * Handles download results for one AudioItem by passing them to the activity's showTrackInfo; on
 * error codes -3 or -1 it keeps the returned HTML in lastBadHtml and ignores any other code.
 */
package com.dralerio.dangdutpanturaoffline;

final class TrackInfoDownloadListener implements Downloader.DownloadListener {
	final Audio587221 activity;
	final AudioItem item;
	
	TrackInfoDownloadListener(
		Audio587221 activity,
		AudioItem item
	) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onDownloadResult(DownloadResult result) {
		activity.showTrackInfo(item, result);
	}

	@Override
	public final void onDownloadError(String html, int errorCode) {
		if ((errorCode == -3) ||
			(errorCode == -1)
		) {
			activity.lastBadHtml = html;
		}
	}
}
