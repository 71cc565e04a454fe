/*
 * Output goes to the console: each step prints a heading, and log lines are streamed there. The
 * order matters: the player activity is set up first because later steps use it, Play services are
 * installed only after the first registration so the error dialog shows, and the settings file is
 * written before the push it is meant to govern. AsyncTask work runs inline and the main looper is
 * idled after each broadcast or bind, so each step's output appears under its heading.
 */
package jp.co.dravalor.lib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.android.vending.billing.PlayStoreBillingService;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The start: plays Unity's part (the player activity and the C# calls), the device's (Play services,
 * the push server, alarms) and the Play Store's, and runs every job of the plug-in once. Not a test:
 * it prints what comes back. Run with: mvn -q test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

	/**
	 * The application that Robolectric gives every activity and service of the run.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void run() throws Exception {
		// Routes Robolectric's log output to the console, where the plug-in's results appear as
		// log lines.
		ShadowLog.stream = System.out;
		// Runs AsyncTask work on the calling thread, so push registration ends before the next
		// step.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

		System.out.println("== 1. Unity launches its player activity; C# measures with another pid");
		ActivityController<UnityAndroidActivityClass> unity = Robolectric.buildActivity(UnityAndroidActivityClass.class).setup();
		Activity activity = unity.get();
		// Leaves the static pid at "2" for anything run later in the same JVM.
		new CARewardSDKClass().measure("2");

		System.out.println("== 2. The Play Store broadcasts the install referrer");
		app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName())
				.putExtra("referrer", "utm_source=example"));
		idle();

		System.out.println("== 3. Push registration, without Play services and then with them");
		// No Play services yet, so this registration shows the error dialog printed below.
		new GcmManager(activity, "123456789012").initialize();
		idle();
		System.out.println("dialog: " + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		PackageInfo playServices = new PackageInfo();
		playServices.packageName = "com.google.android.gms";
		shadowOf(app.getPackageManager()).installPackage(playServices);
		// Now registration goes through and the token is sent to Unity as a log line.
		new GcmManager(activity, "123456789012").initialize();
		idle();

		System.out.println("== 4. Unity starts both services; Android creates them; a push arrives");
		// These only ask Android to start the services; startedService then creates each from the
		// next started intent, so the two calls below must keep this order.
		GcmService.launchService(activity);
		LocalNoticeService.launchService(activity);
		ServiceController<GcmService> gcm = startedService(GcmService.class);
		ServiceController<LocalNoticeService> local = startedService(LocalNoticeService.class);
		try (FileOutputStream setting = activity.openFileOutput("pushNotificationSetting", Context.MODE_PRIVATE)) {
			// Id 1 is on and id 2 off, so the push with notification_id 1 passes.
			setting.write("1:1,2:0".getBytes("UTF-8"));
		}
		app.sendBroadcast(new Intent(GcmService.RECEIVER_INTENT_FILTER).addCategory(app.getPackageName())
				.putExtra("notification", "true").putExtra("notification_id", "1")
				.putExtra("message", "Your stamina is full"), GcmService.RECEIVER_PERMISSION);
		idle();
		// The push scheduled a notice alarm about two seconds ahead; firing it makes
		// LocalNoticeService post the notice.
		fireAlarmAndPrintNotices();

		System.out.println("== 5. A local notice from Unity, then both services closed");
		int iconId = app.getResources().getIdentifier("app_icon", "drawable", app.getPackageName());
		new LocalNoticeIntent("Event", "The event starts now", iconId, UnityAndroidActivityClass.class.getName(),
				app.getPackageName()).send(activity, Util.getAfterTime(60000));
		fireAlarmAndPrintNotices();
		GcmService.closeService(activity);
		LocalNoticeService.closeService(activity);
		gcm.destroy();
		// closeService only asks Android; destroying the controllers is what ends the services
		// here.
		local.destroy();

		System.out.println("== 6. Billing against the Play Store's stand-in, through InAppBillingPlugin");
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		// Binds the Play Store's billing intent to a service that sells gem and coin.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.android.vending", "InAppBillingService"), new PlayStoreBillingService(app,
						"{\"productId\":\"gem\",\"type\":\"inapp\",\"price\":\"¥120\",\"price_amount_micros\":120000000,"
								+ "\"price_currency_code\":\"JPY\",\"title\":\"Gem\",\"description\":\"A gem\"}",
						"{\"productId\":\"coin\",\"type\":\"inapp\",\"price\":\"¥240\",\"price_amount_micros\":240000000,"
								+ "\"price_currency_code\":\"JPY\",\"title\":\"Coins\",\"description\":\"100 coins\"}"));
		InAppBillingPlugin plugin = new InAppBillingPlugin();
		plugin.Init();
		idle();
		plugin.getPurchaseItems("gem;coin");
		plugin.buy("gem");
		printPurchaseScreen(activity);
		plugin.getBuyList();
		// The service owns nothing, so consuming answers 8.
		plugin.Consumption("purchase-token");
		plugin.Destroy();

		System.out.println("== 7. The same through InAppBillingPluginActivity, reached by getInstance()");
		// Setup sets the instance that getInstance returns.
		ActivityController<InAppBillingPluginActivity> billingActivity = Robolectric.buildActivity(InAppBillingPluginActivity.class).setup();
		InAppBillingPluginActivity instance = InAppBillingPluginActivity.getInstance();
		instance.Init();
		idle();
		instance.getPurchaseItems("gem;coin");
		instance.buy("gem");
		printPurchaseScreen(instance);
		instance.getBuyList();
		instance.Consumption("purchase-token");
		// Destroying the activity unbinds its billing connection.
		billingActivity.destroy();

		System.out.println("== 8. SNS checks");
		SNSLink sns = new SNSLink();
		// Facebook is false here, since its package was never installed.
		System.out.println("facebook: " + sns.isFacebookAvailable_(activity) + ", twitter: " + sns.isTwitterAvailable_());
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Android creates the service that was started, and hands it the start intent. */
	private <T extends android.app.Service> ServiceController<T> startedService(Class<T> type) {
		// startCommand(0, 1) passes no flags and start id 1.
		return Robolectric.buildService(type, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
	}

	private void fireAlarmAndPrintNotices() throws Exception {
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// getNextScheduledAlarm removes the earliest alarm as it returns it, so the next call
		// fires the following one.
		shadowOf(alarms).getNextScheduledAlarm().operation.send();
		idle();
		NotificationManager notices = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification notice : shadowOf(notices).getAllNotifications()) {
			System.out.println("notice: " + notice.extras.getCharSequence(Notification.EXTRA_TITLE)
					+ " / " + notice.extras.getCharSequence(Notification.EXTRA_TEXT));
		}
	}

	private void printPurchaseScreen(Activity from) {
		ShadowActivity.IntentSenderRequest request = shadowOf(from).getLastIntentSenderRequest();
		// Sending the buy intent starts the purchase activity, which is then taken back to print.
		request.send();
		Intent screen = shadowOf(app).getNextStartedActivity();
		System.out.println("started for result " + request.requestCode + ": " + screen
				+ " productId=" + screen.getStringExtra("productId"));
	}
}
