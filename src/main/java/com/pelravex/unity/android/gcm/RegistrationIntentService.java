/*
 * Fetches a GCM token on an IntentService worker thread and, like GCM.registerInBackground,
 * reports it to Unity and saves it with the current versionCode in GCM's preferences.
 */
package com.pelravex.unity.android.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

public class RegistrationIntentService extends IntentService {

    private static final String TAG = "RegIntentService";
    private static final String[] TOPICS = {"global"};

    public RegistrationIntentService() {
        // The name is passed to IntentService, which uses it for its worker thread.
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any exception, not only I/O errors, is caught and reported as onRegistrationFailed, and
        // in that case nothing is stored.
        try {
            InstanceID instanceID = InstanceID.getInstance(this);
            String token = instanceID.getToken(GCM.gcmSenderId,
                    GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);

            // Log without exposing the token
            Log.i(TAG, "GCM Registration Token received");
			GCM.UnitySendMessage("onRegistrationSuccess", token);
            
            GCM.getGCMPreferences().edit().putString(GCM.PROPERTY_REG_ID, token).putInt(GCM.PROPERTY_APP_VERSION, GCM.getAppVersion()).apply();
        } catch (Exception ex) {
        	if (GCM.DEBUG) ex.printStackTrace();
            Log.i(TAG, "Registration Error: " + ex.getMessage());
			GCM.UnitySendMessage("onRegistrationFailed",ex.getMessage());
        }
    }

}
