/*
 * Bridges a Unity game to Google Cloud Messaging and to local alarms, using static state and
 * static methods that Unity calls. init checks Play Services and records the target game object
 * and sender id. It then starts token registration unless preferences already hold an id for the
 * current app version, and results reach Unity by method name through UnitySendMessage.
 * sendNotification builds the status-bar notification and keeps its extra payload in latestExtras,
 * so getNotificationIntent can later hand that payload to Unity. Most methods go through
 * UnityPlayer.currentActivity, so they need it set, and init must run before register.
 */
package com.pelravex.unity.android.gcm;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class GCM {
	// Class vars
	protected static Activity mActivity;

	// GCM variables
	protected static final String TAG = "IPAndroidGM";
	
	protected static GoogleCloudMessaging gcm;
	/**
	 * Set only by a successful init; while false, register returns "not initialized".
	 */
	protected static boolean initialized = false;
	/**
	 * Unity object that receives callbacks; it keeps this placeholder until init replaces it.
	 */
	protected static String gameObject = "fakeGO";
	public static String gcmSenderId;
	/**
	 * Cached on first use by the scheduling and clearing methods.
	 */
	protected static AlarmManager am;
	/**
	 * Cached on first use by sendNotification.
	 */
	protected static PackageManager manager;
	/**
	 * Extra payload of the last notification built by sendNotification; getLatestExtras reads it
	 * once and then clears it.
	 */
	protected static String latestExtras = "";
	/**
	 * Gates Log output and stack traces; init sets it.
	 */
	protected static boolean DEBUG = false;
	/**
	 * Set by init and by onResume (only after the Play Services check passes), cleared by onStop;
	 * it is one of the three conditions in isAppRunning.
	 */
	protected static boolean appRunning = false;
	
	/**
	 * True only when a current activity exists, the lifecycle flag is set and that activity has
	 * window focus; the push service and alarm receiver use this to choose between forwarding to
	 * Unity and posting a notification.
	 */
	protected static boolean isAppRunning() {
		return getActivity() != null && appRunning && getActivity().hasWindowFocus();
	}
	
	protected static void setLatestExtras(String extras) {
		GCM.latestExtras = extras;
	}
	
	/**
	 * Read-and-clear: a second call with no new notification in between returns the empty string,
	 * so each payload is delivered once.
	 */
	protected static String getLatestExtras() {
		String out = GCM.latestExtras;
		GCM.latestExtras = "";
		return out;
	}
	
	public static void Log(String message) {
		if (DEBUG)
			Log.d(TAG,message);
	}
	
	/**
	 * Calls UnityPlayer.UnitySendMessage on gameObject only when mActivity is null; otherwise the
	 * call is only written to the log.
	 */
	public static void UnitySendMessage(String m, String p) {
		if (mActivity != null){
			Log.d(TAG, "UnitySendMessage on method " + m + " with value " + p);
		} else{
			UnityPlayer.UnitySendMessage(gameObject, m, p);
		}
	}
	
	/**
	 * Runs on the UI thread and reports one payload through onNotificationIntent: the stored
	 * latestExtras first, or, if that is empty, the extra on the activity's launch intent, or an
	 * empty string when neither has one.
	 */
	public static void getNotificationIntent() {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable(){ 
            @Override 
            public void run(){
            	String extra = GCM.getLatestExtras();
            	if (extra.isEmpty()) {
            		Intent i = GCM.getActivity().getIntent();
            		if (i != null && i.hasExtra(BUNDLE_EXTRAS))
            			extra = i.getExtras().getString(BUNDLE_EXTRAS);
            	}
        		GCM.UnitySendMessage("onNotificationIntent",extra);
            }
        });
		
	}
	
	protected static Activity getActivity() {
		return UnityPlayer.currentActivity;
	}
	
	/**
	 * If Play Services are unavailable or senderId is empty, it only logs and leaves initialized
	 * false; otherwise it stores the settings and requests a token only when no valid stored id
	 * exists.
	 */
	public static void init(String go, String senderId, boolean debug) {
		if ( checkPlayServices() && !senderId.isEmpty() ) {
			GCM.gameObject = go;
			GCM.gcmSenderId = senderId;
			GCM.initialized = true;
			GCM.appRunning = true;
			GCM.DEBUG = debug;
			GCM.Log("GCM initialized");
			GCM.gcm = GoogleCloudMessaging.getInstance(GCM.getActivity());
			if ( GCM.registrationId().isEmpty() ) {
				GCM.registerInBackground();
            }
		} else {
			GCM.Log("Can't initialize GCM! Sender Id: "+senderId);
		}
	}
	
	/**
	 * Sets appRunning again only after the Play Services check passes, and that check may show the
	 * resolution dialog again.
	 */
	public static void onResume() {
		if ( checkPlayServices() ) {
			appRunning = true;
		}
	}
	
	public static void onStop() {
		appRunning = false;
	}
	
	/**
	 * Returns the stored id at once; a forced or needed registration finishes later and delivers
	 * the new token through onRegistrationSuccess. Example: after init with empty preferences,
	 * register(false) starts registration and returns "not registered".
	 */
	public static String register(boolean force) {
		String id = "not initialized";
		if (GCM.initialized) {
			id = GCM.registrationId();
			if ( force || id.isEmpty() ) {
				GCM.registerInBackground();
			}
		}
		if (id.isEmpty())
			id = "not registered";
		return id;
	}
	
	/**
	 * Check the device to make sure it has the Google Play Services APK. If
	 * it doesn't, display a dialog that allows users to download the APK from
	 * the Google Play Store or enable it in the device's system settings.
	 */
	protected  static boolean checkPlayServices() {
	    // On failure, a user-resolvable error shows the Play Services dialog with
	    // PLAY_SERVICES_RESOLUTION_REQUEST; any other error is logged and the current activity is
	    // finished. Both failure paths return false.
	    int resultCode = GoogleApiAvailability.getInstance()
                .isGooglePlayServicesAvailable(GCM.getActivity());
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GoogleApiAvailability.getInstance()
                    .isUserResolvableError(resultCode)) {
            	GoogleApiAvailability.getInstance().getErrorDialog(GCM.getActivity(), resultCode,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
            	GCM.Log("This device is not supported.");
            	GCM.getActivity().finish();
            }
            return false;
        }
        return true;
	}
	
	public static final String PROPERTY_REG_ID = "gcmRegistrationId";
	public static final String PROPERTY_APP_VERSION = "gcmAppVersion";
	protected static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	/**
	 * Every notification from sendNotification uses this id, so a new one replaces the one already
	 * shown.
	 */
	protected static final int NOTIFICATION_ID = 200;
	/**
	 * Alarm request code that the no-argument clearScheduledNotification cancels.
	 */
	protected static final int SCHEDULE_ID = 100;
	/**
	 * Key of the payload carried through push data, alarm intents and the launch intent.
	 */
	protected static final String BUNDLE_EXTRAS = "extra";
	
	/**
	 * Get the stored GCM registration ID, or an empty string if the app version has changed
	 * since last registration.
	 * returns String registration id or empty if the app version has changed since.
	 */
	protected static String registrationId() {
		String registrationId = getGCMPreferences().getString(PROPERTY_REG_ID, "");
        if (!registrationId.isEmpty()) {
        	// A missing version reads as Integer.MIN_VALUE. Example: with stored version 3 and
        	// current versionCode 4, the method returns an empty string, which makes callers
        	// register again.
        	int registeredVersion = getGCMPreferences().getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
	        int currentVersion = getAppVersion();
        	if (registeredVersion != currentVersion) {
        		registrationId = "";
        	}
        }
        return registrationId;
	}
	
	protected static SharedPreferences getGCMPreferences() {
		// Activity.getPreferences is scoped to the current activity's class, so the stored id is
		// found only through that same activity.
		return GCM.getActivity().getPreferences(Context.MODE_PRIVATE);
	}
	
	/**
	 * Reads this package's versionCode, which registrationId compares against the stored version;
	 * a lookup failure becomes an unchecked exception.
	 */
	public static int getAppVersion() {
		try {
			PackageInfo packageInfo = GCM.getActivity().getPackageManager()
					.getPackageInfo(GCM.getActivity().getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// should never happen
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	/**
	 * Registers the application with GCM servers asynchronously.
	 * <p>
	 * Stores the registration ID and app versionCode in the application's shared
     * preferences.
	 */
	protected static void registerInBackground() {
		// getToken blocks on network I/O, so it runs on the AsyncTask worker thread. Unity
		// receives the token before it is saved together with the current versionCode; on
		// IOException nothing is stored and msg stays empty.
		new AsyncTask<Void,Void,String>() {
			@Override
			protected String doInBackground(Void... params) {
				String msg = "";
				try {
					if (GCM.gcm == null) {
						GCM.gcm = GoogleCloudMessaging.getInstance(GCM.getActivity());
			        }
					InstanceID instanceID = InstanceID.getInstance(GCM.getActivity());
					String regId = instanceID.getToken(GCM.gcmSenderId,
		                    GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
					msg = "Device registered, registration ID=" + regId;
					GCM.UnitySendMessage("onRegistrationSuccess", regId);
		            
		            GCM.getGCMPreferences().edit().putString(PROPERTY_REG_ID, regId).putInt(PROPERTY_APP_VERSION, GCM.getAppVersion()).apply();

		        } catch (IOException ex) {
		        	if (DEBUG) ex.printStackTrace();
		            GCM.Log("Registration Error: " + ex.getMessage());
		            GCM.UnitySendMessage("onRegistrationFailed", ex.getMessage());
		        }  
				return msg;
			}
			
			// Runs on the UI thread after doInBackground and logs the success message, or an empty
			// line after a failure.
			@Override
	        protected void onPostExecute(String msg) {
				GCM.Log(msg);
			}
		}.execute();
	}
	
	public static void clearNotifications() {
		NotificationManager nm = (NotificationManager) GCM.getActivity().getSystemService(
				Context.NOTIFICATION_SERVICE);               
		// Removes every notification this app has posted, including the one from sendNotification.
		nm.cancelAll();
	}
	
	public static void unregister () {
		// deleteInstanceID does network I/O, so it runs off the UI thread; Unity learns the
		// outcome only through the two unregistration callbacks.
		new AsyncTask<Void,Void,Void>() {
			@Override
            protected Void doInBackground(Void... params) {
                try { 
                	if (GCM.gcm == null) {
   						GCM.gcm = GoogleCloudMessaging.getInstance(GCM.getActivity());
   			        }
                	InstanceID instanceID = InstanceID.getInstance(GCM.getActivity());
                    instanceID.deleteInstanceID();
                	GCM.UnitySendMessage("onUnregistrationSuccess","");
                	
                } catch (IOException ex) {
                	if (DEBUG) ex.printStackTrace();
                	GCM.Log("UnRegistration Error: " + ex.getMessage());
		            GCM.UnitySendMessage("onUnregistrationFailed", ex.getMessage());
		        }
                return null;
            }
		}.execute();
	}
	
	/**
	 * Dispatches the notification to the status bar, with sound, vibration and lights.
	 */
	protected static void sendNotifcation(Context context, String text, String title, String ticker, String info, String extra) {
		// Packs the fields under the same keys a push message uses, so local calls get
		// sendNotification's defaults.
		Bundle bundle = new Bundle();
		bundle.putString("text", text);
		bundle.putString("title", title);
		bundle.putString("ticker", ticker);
		bundle.putString("info", info);
		bundle.putString(BUNDLE_EXTRAS, extra);
        sendNotification(context, bundle);
	}
	
	protected static void sendNotification(Context context, Bundle extras) {
		if (manager == null)
			manager = context.getPackageManager();

		// A bundle without text is logged and dropped. Otherwise a missing title becomes the app
		// label, ticker becomes the text and info becomes empty, written into the given bundle;
		// e.g. text "Hi" alone shows the app name as title and "Hi" as ticker.
		if (!extras.containsKey("text")) {
			GCM.Log("The push notification doesn't contain \"text\" field! " + extras.toString());
		} else {
			if (!extras.containsKey("title")) {
				extras.putString("title", context.getApplicationInfo().loadLabel(manager).toString());
			}
			if (!extras.containsKey("ticker")) {
				extras.putString("ticker", extras.getString("text"));
			}
			if (!extras.containsKey("info")) {
				extras.putString("info", "");
			}
	        // Relaunches the app's own launcher activity; with SINGLE_TOP an existing top instance
	        // gets the intent. The PendingIntent below reuses request code NOTIFICATION_ID with
	        // FLAG_UPDATE_CURRENT, so its extras become those of the latest notification.
	        Intent intent = manager.getLaunchIntentForPackage(context.getPackageName())
	        				.setAction(Intent.ACTION_MAIN)
	        				.addCategory(Intent.CATEGORY_LAUNCHER)
	        				.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT)
	        				.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
	        // The stored copy is what getNotificationIntent returns first when Unity asks for the
	        // payload.
	        if (extras.containsKey(BUNDLE_EXTRAS)) {
	        	intent.putExtra(BUNDLE_EXTRAS, extras.getString(BUNDLE_EXTRAS));
	        	GCM.setLatestExtras(extras.getString(BUNDLE_EXTRAS));
	        }
	        // set intent so it does not start a new activity
	        PendingIntent pendingIntent =
	                PendingIntent.getActivity(context, NOTIFICATION_ID, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
	        // Looks up the app_icon drawable by name; getIdentifier returns 0 when no such
	        // resource exists.
	        int icon_id_res = context.getResources().getIdentifier("app_icon", "drawable", context.getPackageName());
	        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
	        builder.setPriority(Notification.PRIORITY_HIGH);
	        // From Android M on, the small icon and accent color come from this library's own
	        // resources; earlier versions reuse app_icon.
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
	        	builder.setSmallIcon(R.drawable.icon_notification)
				.setColor(context.getResources().getColor(R.color.icon_notification_color, null));
	        } else {
	        	builder.setSmallIcon(icon_id_res);
	        }
	        builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), icon_id_res));
	        // autoCancel defaults to true when the bundle lacks it, so the notification is removed
	        // when tapped.
	        builder.setContentTitle(extras.getString("title"))
	        .setContentText(extras.getString("text"))
	        .setTicker(extras.getString("ticker"))
	        .setContentInfo(extras.getString("info"))
	        .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
	        .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
	        .setAutoCancel(extras.getBoolean("autoCancel", true))
	        .setWhen(System.currentTimeMillis())
	        .setContentIntent(pendingIntent);

	        NotificationManager mNotificationManager = (NotificationManager) context
	                .getSystemService(Context.NOTIFICATION_SERVICE);
	        mNotificationManager.notify(NOTIFICATION_ID, builder.build());
		}
	}
	
	/**
	 * Parses date with the device locale as local time, then sets an RTC_WAKEUP alarm that
	 * broadcasts to GCMLocalReceiver. Empty strings are left out of the intent so
	 * sendNotification's defaults apply; an empty text makes that notification get dropped.
	 */
	public static void scheduleNotification(int id, String date, String text, String title, String ticker, String info, String json) {
		if (am == null)
			am = (AlarmManager)GCM.getActivity().getSystemService(Context.ALARM_SERVICE);
		try {
			String format = "yyyy-MM-dd HH:mm:ss";
			SimpleDateFormat sdf = new SimpleDateFormat(format, GCM.getActivity().getResources().getConfiguration().locale);
			// A string not matching the pattern throws here; the broad catch turns it into
			// onNotificationScheduleFailed, and no alarm is set.
			Date d = sdf.parse(date);
			Log("DATA NOTIFICA: "+date+" -> "+d);
			Calendar c = Calendar.getInstance();
			c.setTime(d);
			
			// set up intent and pendingIntent
			Intent intent = new Intent(GCM.getActivity(), GCMLocalReceiver.class);
			if (!text.isEmpty())
				intent.putExtra("text",text);
			if (!title.isEmpty())
				intent.putExtra("title",title);
			if (!ticker.isEmpty())
				intent.putExtra("ticker",ticker);
			if (!info.isEmpty())
				intent.putExtra("info",info);
			if (!json.isEmpty())
				intent.putExtra(BUNDLE_EXTRAS,json);

			// id is the request code; FLAG_CANCEL_CURRENT discards an earlier pending intent with
			// the same id so the new extras are used, and set replaces that id's alarm.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(GCM.getActivity(), id, intent,
			     PendingIntent.FLAG_CANCEL_CURRENT);
			
			am.set(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), pendingIntent);
			GCM.UnitySendMessage("onNotificationScheduleSuccess","");
		} catch (Exception ex) {
			if (DEBUG) ex.printStackTrace();
			GCM.Log("Invalid date: "+ex.getMessage());
			GCM.UnitySendMessage("onNotificationScheduleFailed",ex.getMessage());
		}
	}
	
	public static void clearScheduledNotification() {
		if (am == null)
			am = (AlarmManager)GCM.getActivity().getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(GCM.getActivity(), GCMLocalReceiver.class);
		// Matches only alarms scheduled with id SCHEDULE_ID; extras don't count when intents are
		// matched, so an intent without extras is enough to cancel.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(GCM.getActivity(), SCHEDULE_ID, intent,  PendingIntent.FLAG_UPDATE_CURRENT);
		am.cancel(pendingIntent);
	}

	public static void clearScheduledNotification(int id) {
		if (am == null)
			am = (AlarmManager)GCM.getActivity().getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(GCM.getActivity(), GCMLocalReceiver.class);
		// Cancels only the alarm scheduled with this id; alarms with other ids remain.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(GCM.getActivity(), id, intent,  PendingIntent.FLAG_UPDATE_CURRENT);
		am.cancel(pendingIntent);
	}

}
