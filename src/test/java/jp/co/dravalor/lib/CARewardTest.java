/*
 * Checks, under Robolectric, the launch measurement the Unity player activity makes: each test
 * builds the activity, then compares the newest message logged under the CARController tag with
 * the expected notifyAppLaunch line. The second test changes the pid through measure and sets the
 * shared static back to "1" when it ends.
 */
package jp.co.dravalor.lib;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import jp.co.CAReward_Ack.CARController;

@RunWith(RobolectricTestRunner.class)
public class CARewardTest {

	private static String lastLaunch() {
		java.util.List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("CARController");
		// Takes the newest entry, so a measure call after setup is what gets compared; with no
		// entry under the tag, get(-1) throws.
		return logs.get(logs.size() - 1).msg;
	}

	@Test
	public void launchingTheActivityMeasuresWithPidOne() {
		Robolectric.buildActivity(UnityAndroidActivityClass.class).setup();
		assertEquals("notifyAppLaunch appkey=YOUR_APP_KEY cid=YOUR_CID pid=1 mcwait=false nor=1 cpi=1", lastLaunch());
	}

	@Test
	public void measureSetsThePidAndKeepsIt() {
		Robolectric.buildActivity(UnityAndroidActivityClass.class).setup();
		try {
			new CARewardSDKClass().measure("7");
			assertEquals("7", CARController.pid);
			assertEquals("7", CARewardSDKClass.m_pid);
			assertEquals("notifyAppLaunch appkey=YOUR_APP_KEY cid=YOUR_CID pid=7 mcwait=false nor=1 cpi=1", lastLaunch());
		} finally {
			// m_pid is static, so without this reset the "7" would carry into later tests in the
			// same JVM.
			CARewardSDKClass.m_pid = "1";
		}
	}
}
