/*
 * Sends one install-referrer broadcast to the app's own package and checks that three receivers
 * each log the referrer extra under their own tag.
 */
package jp.co.dravalor.lib;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ExternInstallReceiverTest {

	@Test
	public void installReferrerReachesAllThreeSdkReceivers() {
		Application app = RuntimeEnvironment.getApplication();
		app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
				.setPackage(app.getPackageName()).putExtra("referrer", "utm_source=test"));
		// The broadcast is delivered on the main looper, so until this idle no receiver has run
		// and the logs are empty.
		shadowOf(Looper.getMainLooper()).idle();

		for (String receiver : new String[] {"InstallReceiver", "CARReceiver", "InstallReferrerReceiver"}) {
			// Reads each tag's first entry, so each receiver must log the referrer before anything
			// else.
			assertEquals(receiver, "referrer=utm_source=test", ShadowLog.getLogsForTag(receiver).get(0).msg);
		}
	}
}
