/*
 * Tests how GcmService handles a push broadcast. Each push sends the receive action with the app's
 * package as category under the receiver permission, then idles the looper. A push that passes
 * schedules an RTC_WAKEUP alarm whose intent carries a LocalNoticeService notice, and is forwarded
 * with its extras as a PUSH_NOTICE broadcast; a file named pushNotificationSetting can stop pushes
 * by notification_id.
 */
package jp.co.dravalor.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class GcmServiceTest {

	private Application app;
	private ShadowAlarmManager alarms;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		// The service is created before any push, so it is in place when the broadcasts are
		// delivered.
		Robolectric.buildService(GcmService.class).create();
	}

	private void push(String notificationId) {
		Intent push = new Intent(GcmService.RECEIVER_INTENT_FILTER).addCategory(app.getPackageName())
				.putExtra("notification", "true").putExtra("message", "hello")
				.putExtra("notification_id", notificationId);
		app.sendBroadcast(push, GcmService.RECEIVER_PERMISSION);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Intent forwarded() {
		Intent last = null;
		for (Intent sent : shadowOf(app).getBroadcastIntents()) {
			// Keeps the last PUSH_NOTICE broadcast, so after several pushes the newest forwarded
			// one is checked; null if none was forwarded.
			if (GcmService.PUSH_NOTICE.equals(sent.getAction())) last = sent;
		}
		return last;
	}

	@Test
	public void pushSchedulesANoticeAndForwardsTheExtras() {
		long now = System.currentTimeMillis();
		push("3");
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
		// The alarm lies about two seconds after the push; the window of 1500 to 2500 ms allows
		// for the time spent between now and scheduling.
		assertTrue(alarm.triggerAtTime - now >= 1500 && alarm.triggerAtTime - now < 2500);
		Intent notice = shadowOf(alarm.operation).getSavedIntent();
		assertEquals("UnityPlugin", notice.getCharSequenceExtra(LocalNoticeService.NOTICE_TITLE).toString());
		assertEquals("hello", notice.getCharSequenceExtra(LocalNoticeService.NOTICE_TEXT).toString());
		assertEquals(UnityAndroidActivityClass.class.getName(), notice.getStringExtra(LocalNoticeService.ACTIVITY_NAME));
		assertEquals(app.getResources().getIdentifier("app_icon", "drawable", app.getPackageName()),
				notice.getIntExtra(LocalNoticeService.ICON_ID, 0));
		// Guards against getIdentifier giving 0 on both sides, which would let the equality above
		// pass with no icon.
		assertTrue(notice.getIntExtra(LocalNoticeService.ICON_ID, 0) != 0);
		assertEquals("hello", forwarded().getStringExtra("message"));
		assertTrue(forwarded().hasCategory(app.getPackageName()));
	}

	private void settings(String text) throws Exception {
		try (FileOutputStream out = app.openFileOutput("pushNotificationSetting", Context.MODE_PRIVATE)) {
			out.write(text.getBytes("UTF-8"));
		}
	}

	@Test
	public void settingsFileStopsAnIdSetToZeroPassesOthersAndSkipsEntriesWithNoFlag() throws Exception {
		// With "5:1,3:0" id 3 is set to 0 and stopped (no alarm, nothing forwarded), while 7,
		// which is not listed, passes.
		settings("5:1,3:0");
		push("3");
		assertNull(alarms.getNextScheduledAlarm());
		assertNull(forwarded());

		push("7");
		assertEquals("hello", shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent()
				.getCharSequenceExtra(LocalNoticeService.NOTICE_TEXT).toString());
		assertEquals("7", forwarded().getStringExtra("notification_id"));

		// The entry "9" has no ':' flag and is skipped, so 9 passes; 3:0 still stops 3, so the
		// last forwarded id stays "9".
		settings("9,3:0");
		push("9");
		assertEquals("9", forwarded().getStringExtra("notification_id"));
		push("3");
		assertEquals("9", forwarded().getStringExtra("notification_id"));
	}
}
