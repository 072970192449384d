package com.elmefen;

import android.content.Context;

/**
 * Keeps, per SID and banner, when the banner was last served and its frequency-cap duration.
 */
class FrequencyCapHandler {

	static void update(Context context, String sid, String bannerId, int fc_dura) {
		Config.LogDebug("FrequencyCapHandler", "SID " + sid + " banner " + bannerId
				+ " served, fc_dura " + fc_dura);
		context.getSharedPreferences("pixel_frequencyCap_" + sid, Context.MODE_PRIVATE).edit()
				.putLong(bannerId + "_served", System.currentTimeMillis())
				.putInt(bannerId + "_fc_dura", fc_dura).apply();
	}
}
