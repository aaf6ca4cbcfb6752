package com.dralerio.dangdutpanturaoffline;

import android.widget.Toast;

final class Audio587221$19 implements Runnable {
	final Audio587221 audio;
	
	Audio587221$19(Audio587221 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void run() {
		// Dialog 3 is removed, and the failure shows as a long toast.
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
