// Stand-in for Play services' availability check: it reads whether the device has the Play
// services app (package com.google.android.gms) installed, and signed.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class GoogleApiAvailability {
	private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

	public static GoogleApiAvailability getInstance() {
		return INSTANCE;
	}

	public int isGooglePlayServicesAvailable(Context context) {
		try {
			PackageInfo info = context.getPackageManager()
					.getPackageInfo("com.google.android.gms", PackageManager.GET_SIGNATURES);
			boolean signed = info.signatures != null && info.signatures.length > 0;
			return signed ? ConnectionResult.SUCCESS : ConnectionResult.SERVICE_INVALID;
		} catch (PackageManager.NameNotFoundException e) {
			return ConnectionResult.SERVICE_MISSING;
		}
	}

	public boolean isUserResolvableError(int errorCode) {
		return errorCode == ConnectionResult.SERVICE_MISSING;
	}

	/**
	 * requestCode is ignored in this stub. Play services' own dialog uses it as the request code
	 * of the activity it starts to resolve the error.
	 */
	public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
		return new AlertDialog.Builder(activity)
				.setMessage("This app needs Google Play services (error " + errorCode + ").")
				.create();
	}
}
