/*
 * Swaps the getting-result dialog for the activity's track info dialog and fills it with one audio
 * item's title and description, leaving the artist, album, year and Shoutcast fields blank.
 */
package com.dralerio.dangdutpanturaoffline;

final class ItemInfoRunnable implements Runnable {
	final Audio587221 activity;
	final AudioItem item;
	
	ItemInfoRunnable(
		Audio587221 activity,
		AudioItem item
	) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(Audio587221.DIALOG_GETTING_RESULT);
		activity.clearTrackInfo();
		activity.prepareTrackInfoDialog();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		// Runs after all six fields are assigned, so the views pick up this item's values.
		activity.refreshTrackInfoViews();
		activity.showingTrackInfo = true;
        activity.showDialog(Audio587221.DIALOG_TRACK_INFO);
    }
}
