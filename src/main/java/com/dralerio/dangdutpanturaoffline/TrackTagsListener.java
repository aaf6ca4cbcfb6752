/*
 * Handles the tags read for one track by filling the screen's track-info fields and opening the
 * track-info dialog; title and description come from the item, and a null result leaves artist,
 * album and year as empty strings.
 */
package com.dralerio.dangdutpanturaoffline;

final class TrackTagsListener implements TrackInfoListener {
	final Audio587221 activity;
	final AudioItem item;
	
	TrackTagsListener(
		Audio587221 activity,
		AudioItem item
	) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// The progress dialog is removed before the track-info dialog is shown.
		activity.removeDialog(Audio587221.DIALOG_GETTING_RESULT);
		activity.clearTrackInfo();
    	activity.trackInfoTitle = item.title;
		
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		
		// The Shoutcast field is always blank on this path, whether or not tags were read.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.refreshTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.prepareTrackInfoDialog();
		activity.showDialog(Audio587221.DIALOG_TRACK_INFO);
    }
}
