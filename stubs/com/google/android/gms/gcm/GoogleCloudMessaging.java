// Stand-in for Play services' cloud-messaging client: the members that this project calls.
package com.google.android.gms.gcm;

import android.content.Context;

public class GoogleCloudMessaging {
	public static final String INSTANCE_ID_SCOPE = "GCM";
	private static final GoogleCloudMessaging INSTANCE = new GoogleCloudMessaging();

	public static GoogleCloudMessaging getInstance(Context context) {
		return INSTANCE;
	}
}
