package com.pelravex.unity.android.gcm;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMLocalReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// While the app is running, the scheduled alarm is ignored here and nothing is sent to
		// Unity.
		if (!GCM.isAppRunning()) { // if app is not running we receive scheduled push notifications in the receiver,
								// otherwise the GCMService does trap the notifications and let the unity part to cope with them.
			GCM.sendNotification(context, intent.getExtras());
			setResultCode(Activity.RESULT_OK);
		}
	}

}
