/*
 * Tests local notices: LocalNoticeIntent schedules a broadcast alarm, LocalNoticeService posts a
 * notification when it fires, and IntentAlarm sets and cancels alarms for activities and
 * broadcasts. Alarms are taken from Robolectric's alarm shadow and fired by sending their pending
 * intent, then idling the main looper so the broadcast is delivered. notice() builds an equal
 * intent on each call, so a later cancel matches what an earlier call set.
 */
package jp.co.dravalor.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class LocalNoticeTest {

	private Application app;
	private ShadowAlarmManager alarms;
	private ShadowNotificationManager notices;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		notices = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	private LocalNoticeIntent notice() {
		// The app's own drawable named app_icon.
		int iconId = app.getResources().getIdentifier("app_icon", "drawable", app.getPackageName());
		return new LocalNoticeIntent("title", "text", iconId, UnityAndroidActivityClass.class.getName(), app.getPackageName());
	}

	private void fire(ShadowAlarmManager.ScheduledAlarm alarm) throws Exception {
		alarm.operation.send();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void alarmPostsTheNoticeThatOpensTheActivityButAnotherAppCannotAndNoneAfterDestroy() throws Exception {
		ServiceController<LocalNoticeService> service = Robolectric.buildService(LocalNoticeService.class).create();
		long at = System.currentTimeMillis() + 1000;
		notice().send(app, at);
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		// send keeps the trigger time it is given, here now plus 1000 ms.
		assertEquals(at, alarm.triggerAtTime);
		fire(alarm);

		Notification posted = notices.getAllNotifications().get(0);
		assertEquals("title", posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("text", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// Tapping the notice opens the Unity player activity.
		Intent opens = shadowOf(posted.contentIntent).getSavedIntent();
		assertEquals(UnityAndroidActivityClass.class.getName(), opens.getComponent().getClassName());

		((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		PackageInfo other = new PackageInfo();
		other.packageName = "com.example.other";
		shadowOf(app.getPackageManager()).installPackage(other);
		// The same notice sent from another package's context posts nothing.
		app.createPackageContext(other.packageName, 0).sendBroadcast(notice());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, notices.size());

		// Once the service is destroyed, firing the same alarm again posts nothing.
		service.destroy();
		fire(alarm);
		assertEquals(0, notices.size());
	}

	@Test
	public void sendRepeatSetsARepeatingAlarm() {
		long at = System.currentTimeMillis() + 1000;
		// First at the given time, then every 60000 ms, as a broadcast.
		notice().sendRepeat(app, at, 60000);
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		assertEquals(at, alarm.triggerAtTime);
		assertEquals(60000, alarm.interval);
		assertTrue(shadowOf(alarm.operation).isBroadcastIntent());
	}

	@Test
	public void intentAlarmSetsAndCancelsActivityAndBroadcastAlarms() {
		IntentAlarm intentAlarm = new IntentAlarm();
		Intent open = new Intent(app, UnityAndroidActivityClass.class);
		long at = System.currentTimeMillis() + 1000;

		intentAlarm.setActivity(app, open, at);
		assertTrue(shadowOf(alarms.peekNextScheduledAlarm().operation).isActivityIntent());
		// Cancelling with an equal intent removes the alarm, leaving none scheduled.
		intentAlarm.cancelActivity(app, open);
		assertNull(alarms.peekNextScheduledAlarm());

		intentAlarm.setRepeatActivity(app, open, at, 5000);
		assertEquals(5000, alarms.peekNextScheduledAlarm().interval);
		intentAlarm.cancelActivity(app, open);
		assertNull(alarms.peekNextScheduledAlarm());

		// A new notice() is built for the cancel below; it matches the one set here, so the alarm
		// goes.
		intentAlarm.setBroadcast(app, notice(), at);
		assertTrue(shadowOf(alarms.peekNextScheduledAlarm().operation).isBroadcastIntent());
		intentAlarm.cancelBroadcasr(app, notice());
		assertNull(alarms.peekNextScheduledAlarm());
	}
}
