package com.dralerio.dangdutpanturaoffline;

final class Audio587221$16 implements Downloader.DownloadListener {
	final Audio587221 audio;
	final AudioItem item;
	
	Audio587221$16(
		Audio587221 audio,
		AudioItem item
	) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onDownloadResult(DownloadResult result) {
		// The download result goes straight to showTrackInfo.
		audio.showTrackInfo(item, result);
	}

	@Override
	public final void onDownloadError(String html, int errorCode) {
		// Only error codes -3 and -1 keep the HTML in lastBadHtml; other errors are ignored here.
		if ((errorCode == -3) ||
			(errorCode == -1)
		) {
			audio.lastBadHtml = html;
		}
	}
}
