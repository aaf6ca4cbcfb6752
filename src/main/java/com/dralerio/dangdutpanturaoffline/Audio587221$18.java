package com.dralerio.dangdutpanturaoffline;

final class Audio587221$18 implements Runnable {
	final Audio587221 audio;
	final AudioItem item;
	
	Audio587221$18(
		Audio587221 audio,
		AudioItem item
	) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.clearTrackInfo();
		// Unlike the track-info listener, this prepares the dialog before the fields are filled.
		// Only the item's title and description are shown.
		audio.prepareTrackInfoDialog();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.refreshTrackInfoViews();
		audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
