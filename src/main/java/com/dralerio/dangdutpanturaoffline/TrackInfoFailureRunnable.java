package com.dralerio.dangdutpanturaoffline;

import android.widget.Toast;

final class TrackInfoFailureRunnable implements Runnable {
	final Audio587221 activity;
	
	TrackInfoFailureRunnable(Audio587221 activity) {
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		// The progress dialog is removed, and the failure shows as a long toast.
		activity.removeDialog(Audio587221.DIALOG_GETTING_RESULT);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
