/*
 * Tests the GCM plugin under Robolectric without Unity or Play services, using stub classes in
 * their place. Before each test, setUp resets GCM's static fields, installs a signed Play services
 * package and builds a UnityPlayerActivity. Each test then calls GCM's static methods, or starts
 * GCMService with a push intent. It checks four things: the last message the UnityPlayer stub
 * logged under the tag "Unity", the activity's private preferences, the notification posted under
 * GCM.NOTIFICATION_ID, and the alarms held by the shadow AlarmManager.
 */
package com.pelravex.unity.android.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;

import com.unity3d.player.UnityPlayerActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.text.SimpleDateFormat;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GCMTest {
	/**
	 * Only digits, because the InstanceID stub throws INVALID_SENDER for any sender that does not
	 * match [0-9]+. push() also sends this value as "from".
	 */
	private static final String SENDER = "123456789";
	/**
	 * Built fresh in setUp. prefs() reads this activity's preferences to find the registration id
	 * and app version that GCM stored.
	 */
	private UnityPlayerActivity activity;

	@Before
	public void setUp() {
		// GCM's state is static and outlives a test in Robolectric's class loader.
		GCM.initialized = false;
		GCM.appRunning = false;
		GCM.gameObject = "fakeGO";
		GCM.gcmSenderId = null;
		GCM.gcm = null;
		GCM.am = null;
		GCM.manager = null;
		// Reset to "" so that getNotificationIntent in one test cannot report an extra left over
		// from an earlier push.
		GCM.latestExtras = "";
		// Makes AsyncTasks run on the calling thread, so the Unity message from a registration or
		// unregistration is already logged when the next line asserts on it.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// One signature makes the GoogleApiAvailability stub report SUCCESS, so init gets past its
		// Play services check.
		playServices(new Signature[] { new Signature("0123") });
		// setup() runs onCreate, which in the stub makes this activity
		// UnityPlayer.currentActivity.
		activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().windowFocusChanged(true).get();
	}

	/**
	 * With null or empty signatures the stub answers SERVICE_INVALID, which is not
	 * user-resolvable. Deleting the package gives SERVICE_MISSING, which is resolvable.
	 */
	private static void playServices(Signature[] signatures) {
		PackageInfo info = new PackageInfo();
		info.packageName = "com.google.android.gms";
		info.signatures = signatures;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}

	/**
	 * The stub logs each Unity call as gameObject.method(message), so this returns, for example,
	 * "Go.onRegistrationSuccess(id)". It returns null if nothing was logged since the last
	 * ShadowLog.clear().
	 */
	private static String lastUnity() {
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Unity");
		return logs.isEmpty() ? null : logs.get(logs.size() - 1).msg;
	}

	private SharedPreferences prefs() {
		return activity.getPreferences(Context.MODE_PRIVATE);
	}

	/**
	 * Returns null when nothing is posted under GCM.NOTIFICATION_ID. A second post under that id
	 * replaces the first.
	 */
	private Notification posted() {
		NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(nm).getNotification(GCM.NOTIFICATION_ID);
	}

	private ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
	}

	/**
	 * Takes its arguments as key/value pairs, so push("text", "Hi") sends the extras {from:
	 * SENDER, text: Hi}. The GcmListenerService stub removes "from" before it calls
	 * onMessageReceived.
	 */
	private static void push(String... keysAndValues) {
		Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("from", SENDER);
		for (int i = 0; i < keysAndValues.length; i += 2)
			intent.putExtra(keysAndValues[i], keysAndValues[i + 1]);
		Robolectric.buildService(GCMService.class, intent).create().startCommand(0, 1);
	}

	@Test
	public void initRegistersAndSavesTheIdWithTheAppVersion() {
		GCM.init("Go", SENDER, false);
		String id = prefs().getString(GCM.PROPERTY_REG_ID, "");
		assertFalse(id.isEmpty());
		assertEquals("Go.onRegistrationSuccess(" + id + ")", lastUnity());
		// The app version stored with the id is the test app's version code, which is 1 here.
		assertEquals(1, prefs().getInt(GCM.PROPERTY_APP_VERSION, 0));

		ShadowLog.clear();
		GCM.init("Go", SENDER, false);
		// The stored id matches the app version, so init reports nothing to Unity.
		assertNull("a valid stored id is not registered again", lastUnity());
	}

	@Test
	public void initNeedsASenderIdAndPlayServices() {
		// An empty sender makes init return early: initialized stays false, gameObject keeps the
		// "fakeGO" set in setUp, and nothing is sent to Unity.
		GCM.init("Go", "", false);
		assertFalse(GCM.initialized);
		assertEquals("fakeGO", GCM.gameObject);
		assertNull(lastUnity());

		// SERVICE_INVALID is not resolvable, so init finishes the activity instead of showing a
		// dialog.
		playServices(null);
		GCM.init("Go", SENDER, false);
		assertTrue(activity.isFinishing());

		// SERVICE_MISSING is resolvable, so init shows the stub's error dialog and stays
		// uninitialized.
		shadowOf(activity.getPackageManager()).deletePackage("com.google.android.gms");
		GCM.init("Go", SENDER, false);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(GCM.initialized);
	}

	@Test
	public void registerAnswersBeforeInitWithAStaleIdAndWhenForced() {
		assertEquals("not initialized", GCM.register(false));
		GCM.init("Go", SENDER, false);
		String id = prefs().getString(GCM.PROPERTY_REG_ID, "");
		assertEquals(id, GCM.register(false));

		ShadowLog.clear();
		// The forced registration returns the same id. The InstanceID stub derives the token from
		// the stored instance id and the sender, and neither has changed.
		assertEquals(id, GCM.register(true));
		assertEquals("Go.onRegistrationSuccess(" + id + ")", lastUnity());

		// Setting the stored version to 0 makes the id stale. register(false) then answers "not
		// registered" while it registers again, and the next call returns the id.
		prefs().edit().putInt(GCM.PROPERTY_APP_VERSION, 0).commit();
		ShadowLog.clear();
		assertEquals("not registered", GCM.register(false));
		assertEquals("Go.onRegistrationSuccess(" + id + ")", lastUnity());
		assertEquals(id, GCM.register(false));
	}

	@Test
	public void registrationWithAnInvalidSenderFails() {
		// "not-a-number" fails the stub's digit check. The IOException message INVALID_SENDER goes
		// to Unity, and no id is stored.
		GCM.init("Go", "not-a-number", false);
		assertEquals("Go.onRegistrationFailed(INVALID_SENDER)", lastUnity());
		assertEquals("not registered", GCM.register(false));
	}

	@Test
	public void unregisterDeletesTheInstanceId() {
		GCM.init("Go", SENDER, false);
		String id = GCM.register(false);
		// The stub removes the stored instance id, so the forced registration that follows makes a
		// new random one and therefore a different token.
		GCM.unregister();
		assertEquals("Go.onUnregistrationSuccess()", lastUnity());
		GCM.register(true);
		assertNotEquals(id, prefs().getString(GCM.PROPERTY_REG_ID, ""));
	}

	@Test
	public void pushInFrontGoesToUnityAsJson() throws Exception {
		GCM.init("Go", SENDER, false);
		// Of these keys, only title, text and extra reach the JSON. "other" is dropped.
		push("title", "T", "text", "Hi", "extra", "{\"a\":1}", "other", "x");
		String message = lastUnity();
		assertTrue(message, message.startsWith("Go.onReceiveNotification("));
		// Takes the JSON between the first "(" and the closing ")" of
		// "Go.onReceiveNotification(...)".
		JSONObject json = new JSONObject(message.substring(message.indexOf('(') + 1, message.length() - 1));
		assertEquals("T", json.getString("title"));
		assertEquals("Hi", json.getString("text"));
		assertEquals("{\"a\":1}", json.getString("extra"));
		assertFalse(json.has("other"));
		assertNull(posted());
	}

	@Test
	public void appStateDecidesBetweenUnityAndTheStatusBar() {
		GCM.init("Go", SENDER, false);
		// After onStop, pushes are posted to the status bar. After onResume, they go to Unity
		// again.
		GCM.onStop();
		ShadowLog.clear();
		push("text", "Hi");
		assertNull(lastUnity());
		assertEquals("Hi", posted().extras.getString(Notification.EXTRA_TEXT));

		GCM.onResume();
		push("text", "Again");
		assertTrue(lastUnity().startsWith("Go.onReceiveNotification("));
	}

	@Test
	public void pushInTheBackgroundIsPostedWithDefaults() {
		// Without init, appRunning keeps false from setUp, so the push is posted with a default
		// title, the text as ticker, empty info text, and the app's icon and color.
		push("text", "Hi", "extra", "payload");
		Notification n = posted();
		assertEquals("GCM Plugin", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Hi", n.extras.getString(Notification.EXTRA_TEXT));
		assertEquals("Hi", n.tickerText.toString());
		assertEquals("", n.extras.getString(Notification.EXTRA_INFO_TEXT));
		assertEquals(R.drawable.icon_notification, n.getSmallIcon().getResId());
		assertEquals(activity.getColor(R.color.icon_notification_color), n.color);
		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(UnityPlayerActivity.class.getName(), tap.getComponent().getClassName());
		assertEquals("payload", tap.getStringExtra("extra"));

		push("text", "Again", "extra", "second");
		// The second push replaces the first notification, and its tap intent carries the new
		// extra.
		assertEquals("second", shadowOf(posted().contentIntent).getSavedIntent().getStringExtra("extra"));
	}

	@Test
	public void pushWithoutTextIsDropped() {
		// A push with a title but no text posts nothing.
		push("title", "T");
		assertNull(posted());
	}

	@Test
	public void notificationIntentGivesTheLastExtraOnceThenTheLaunchIntents() {
		GCM.init("Go", SENDER, false);
		GCM.onStop();
		push("text", "Hi", "extra", "payload");
		activity.setIntent(new Intent().putExtra("extra", "launch"));
		// The first call reports the last push's extra. The second falls back to the extra on the
		// activity's intent.
		GCM.getNotificationIntent();
		assertEquals("Go.onNotificationIntent(payload)", lastUnity());
		GCM.getNotificationIntent();
		assertEquals("Go.onNotificationIntent(launch)", lastUnity());

		// sendNotifcation also sets the extra that the next getNotificationIntent reports.
		GCM.sendNotifcation(activity, "Hi", "T", "Hi", "", "helper");
		GCM.getNotificationIntent();
		assertEquals("Go.onNotificationIntent(helper)", lastUnity());
	}

	@Test
	public void clearNotificationsRemovesThePosted() {
		push("text", "Hi");
		GCM.clearNotifications();
		assertNull(posted());
	}

	@Test
	public void scheduledNotificationIsPostedWhenItsAlarmFires() throws Exception {
		GCM.init("Go", SENDER, false);
		GCM.scheduleNotification(7, "2030-01-31 18:30:00", "Wake", "Title", "", "", "{}");
		assertEquals("Go.onNotificationScheduleSuccess()", lastUnity());
		// SimpleDateFormat without a zone uses the default time zone, as the trigger time must.
		long at = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2030-01-31 18:30:00").getTime();
		assertEquals(at, alarms().peekNextScheduledAlarm().getTriggerAtMs());

		GCM.onStop();
		alarms().fireAlarm(alarms().peekNextScheduledAlarm());
		// Idling the main looper delivers the alarm's broadcast, which posts the notification.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Title", posted().extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Wake", posted().extras.getString(Notification.EXTRA_TEXT));
		GCM.getNotificationIntent();
		assertEquals("Go.onNotificationIntent({})", lastUnity());
	}

	@Test
	public void alarmInFrontPostsNothing() {
		GCM.init("Go", SENDER, false);
		// Without onStop the app is in front, so the fired alarm posts nothing.
		GCM.scheduleNotification(7, "2030-01-31 18:30:00", "Wake", "", "", "", "");
		alarms().fireAlarm(alarms().peekNextScheduledAlarm());
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(posted());
	}

	@Test
	public void scheduleWithABadDateFails() {
		GCM.init("Go", SENDER, false);
		// The date is not in "yyyy-MM-dd HH:mm:ss" form, so scheduling fails and sets no alarm.
		GCM.scheduleNotification(7, "31/01/2030", "Wake", "", "", "", "");
		assertTrue(lastUnity().startsWith("Go.onNotificationScheduleFailed("));
		assertNull(alarms().peekNextScheduledAlarm());
	}

	@Test
	public void clearScheduledNotificationCancelsItsAlarm() {
		GCM.scheduleNotification(7, "2030-01-31 18:30:00", "A", "", "", "", "");
		GCM.scheduleNotification(GCM.SCHEDULE_ID, "2030-01-31 18:30:00", "B", "", "", "", "");
		// Cancels only the alarm with id 7. The form without arguments then removes the one under
		// GCM.SCHEDULE_ID.
		GCM.clearScheduledNotification(7);
		assertEquals(1, alarms().getScheduledAlarms().size());
		GCM.clearScheduledNotification();
		assertTrue(alarms().getScheduledAlarms().isEmpty());
	}

	@Test
	public void registrationIntentServiceSavesTheTokenForRegister() {
		GCM.init("Go", SENDER, false);
		// Clears the stored id, so only the service run below can supply what register(false)
		// returns.
		prefs().edit().clear().commit();
		ShadowLog.clear();
		Robolectric.buildIntentService(RegistrationIntentService.class, new Intent()).create().handleIntent();
		String token = GCM.register(false);
		assertEquals("Go.onRegistrationSuccess(" + token + ")", lastUnity());

		// An empty sender fails the stub's digit check, so the service reports INVALID_SENDER.
		GCM.gcmSenderId = "";
		Robolectric.buildIntentService(RegistrationIntentService.class, new Intent()).create().handleIntent();
		assertEquals("Go.onRegistrationFailed(INVALID_SENDER)", lastUnity());
	}
}
