package com.dralerio.dangdutpanturaoffline;

final class Audio587221$17 implements TrackInfoListener {
	final Audio587221 audio;
	final AudioItem item;
	
	Audio587221$17(
		Audio587221 audio,
		AudioItem item
	) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown.
		audio.removeDialog(3);
		audio.clearTrackInfo();
    	audio.trackInfoTitle = item.title;
		
		// With null track info, artist, album and year are blank, while title and description
		// still come from the item.
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.refreshTrackInfoViews();
		audio.showingTrackInfo = true;
		// This runs after the fields are set.
		audio.prepareTrackInfoDialog();
		audio.showDialog(2);
    }
}
