package com.pelravex.unity.android.gcm;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.gcm.GcmListenerService;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This service manages GCM intents in 2 ways:
 * - While app is running we simply forward push notifications to Unity as json strings.
 * - While app is not running we let main activity to use notifications to wake up the app and handle the payload.
 */
public class GCMService extends GcmListenerService {
	
	/**
	 * Uses the activity while the app is running and the service context otherwise.
	 */
	protected Context getContext() {
		return GCM.isAppRunning() ? GCM.getActivity() : this;
	}
	
    @Override
    public void onMessageReceived(String from, Bundle extras) {
    	if (GCM.gcm == null) {
			GCM.gcm = GoogleCloudMessaging.getInstance(this.getContext());
	    }
    	// In the foreground, Unity receives only title, text, info, ticker and "extra" as a JSON
    	// string, and no status-bar notification is shown. Otherwise a notification is posted, and
    	// it is dropped if "text" is missing.
    	if (GCM.isAppRunning()) {
    		try {
    			JSONObject json = new JSONObject();
    			if (extras.containsKey("title"))
    				json.put("title",extras.getString("title"));
    			if (extras.containsKey("text"))
    				json.put("text",extras.getString("text"));
    			if (extras.containsKey("info"))
    				json.put("info",extras.getString("info"));
    			if (extras.containsKey("ticker"))
    				json.put("ticker",extras.getString("ticker"));
				if (extras.containsKey(GCM.BUNDLE_EXTRAS))
					json.put(GCM.BUNDLE_EXTRAS,extras.getString(GCM.BUNDLE_EXTRAS));
    			GCM.UnitySendMessage("onReceiveNotification",json.toString());
    		} catch (JSONException ex) {
    			if (GCM.DEBUG) ex.printStackTrace();
    			GCM.Log("Can't generate json from push notification! "+ex.getMessage());
    			GCM.UnitySendMessage("onReceiveNotificationFailed",ex.getMessage());
    		}
    	} else {
    		GCM.sendNotification(this.getContext(), extras);
    	}
    }
}
