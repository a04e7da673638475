/*
 * Runs the plugin once the way Unity would, inside Robolectric, with the same stubs as the tests.
 * Its output goes to standard output, so a run with system properties such as -Dsender or -Dpush
 * shows what each input leads to.
 */
package com.pelravex.unity.android.gcm;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Date;

/**
 * Plays Unity's part: the app starts on a phone with Play services, and the calls that Unity's
 * scripts make follow. Prints what Unity receives, the id that register returns and each
 * notification posted. Inputs are system properties: sender, push, extra, date, text.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {

	@Test
	public void run() {
		// A sender that is not all digits makes registration fail with INVALID_SENDER, and
		// register(false) then prints "not registered".
		String sender = System.getProperty("sender", "123456789");
		// AsyncTasks run on this thread, so each GCM call has finished, and logged what Unity
		// receives, before the next line.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Application app = RuntimeEnvironment.getApplication();
		PackageInfo playServices = new PackageInfo();
		playServices.packageName = "com.google.android.gms";
		playServices.signatures = new Signature[] { new Signature("0123") };
		shadowOf(app.getPackageManager()).installPackage(playServices);
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Robolectric.buildActivity(UnityPlayerActivity.class, launch).setup().windowFocusChanged(true);

		GCM.init("GameObject", sender, true);
		System.out.println("register(false) = " + GCM.register(false));
		// A date that is not in "yyyy-MM-dd HH:mm:ss" form makes scheduling fail, so alarm below
		// is null and the alarm steps are skipped.
		GCM.scheduleNotification(1, System.getProperty("date", "2030-01-31 18:30:00"),
				System.getProperty("text", "Your energy is full"), "", "", "", "");
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		if (alarm != null)
			System.out.println("alarm set for " + new Date(alarm.getTriggerAtMs()));
		// Marks the app as stopped, so the push and the alarm post status-bar notifications
		// instead of messaging Unity.
		GCM.onStop();
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("from", sender)
				.putExtra("text", System.getProperty("push", "A friend sent you a gift"))
				.putExtra("extra", System.getProperty("extra", "{\"gift\":42}"));
		Robolectric.buildService(GCMService.class, push).create().startCommand(0, 1);
		printNotification("push", app);
		if (alarm != null) {
			alarms.fireAlarm(alarm);
			// Idling the main looper delivers the alarm's broadcast, which posts its notification.
			shadowOf(Looper.getMainLooper()).idle();
			printNotification("alarm", app);
		}
		GCM.getNotificationIntent();
		GCM.clearScheduledNotification(1);
		GCM.unregister();
		// Lists every message sent to Unity during the run, in the order they were logged,
		// including those from before the push.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity"))
			System.out.println("Unity received " + item.msg);
	}

	private static void printNotification(String from, Application app) {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = shadowOf(nm).getNotification(GCM.NOTIFICATION_ID);
		System.out.println("notification from the " + from + ": " + n.extras.getString(Notification.EXTRA_TITLE)
				+ " / " + n.extras.getString(Notification.EXTRA_TEXT));
	}
}
