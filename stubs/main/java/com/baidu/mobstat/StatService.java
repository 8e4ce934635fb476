package com.baidu.mobstat;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Baidu statistics SDK's StatService (the SDK jar is served by no registry):
 * each event is written to android.util.Log; the statistics service is not rebuilt.
 */
public class StatService {

	public static final String LOG_TAG = "StatService";

	public static void onEvent(Context context, String eventId, String label) {
		onEvent(context, eventId, label, 1);
	}

	public static void onEvent(Context context, String eventId, String label, int acc) {
		Log.i(LOG_TAG, "onEvent " + eventId + " " + label + " " + acc);
	}

}
