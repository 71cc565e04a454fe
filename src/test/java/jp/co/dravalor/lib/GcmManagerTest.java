/*
 * Tests push registration by GcmManager in a Robolectric app. The device's Play services are faked
 * by installing the package com.google.android.gms, and results are read back from log lines under
 * the tag UnitySendMessage and from the activity's shared preferences named
 * UnityAndroidActivityClass. AsyncTask work runs inline and every initialize is followed by an
 * idle of the main looper, so registration has ended before the asserts. The cases are first
 * registration and reuse, an id stored under another version, an empty project id, the dialog
 * shown without Play services, and the error text for each code.
 */
package jp.co.dravalor.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class GcmManagerTest {

	private Activity activity;

	@Before
	public void setUp() {
		// Runs AsyncTask work on the calling thread, so background registration finishes inside
		// initialize instead of on a pool thread the test would have to wait for.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		activity = Robolectric.buildActivity(UnityAndroidActivityClass.class).setup().get();
	}

	private void installPlayServices() {
		PackageInfo gms = new PackageInfo();
		gms.packageName = "com.google.android.gms";
		// Without this package the manager takes the no-Play-services path and shows a dialog, as
		// the fallback test relies on.
		shadowOf(activity.getPackageManager()).installPackage(gms);
	}

	private List<String> tokensSent() {
		List<String> tokens = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnitySendMessage")) {
			if (item.msg.startsWith("AppManager.setDeviceToken(")) {
				// Strips the prefix and the last character, the closing parenthesis:
				// "AppManager.setDeviceToken(1234:x)" gives "1234:x".
				tokens.add(item.msg.substring("AppManager.setDeviceToken(".length(), item.msg.length() - 1));
			}
		}
		return tokens;
	}

	private void initialize(String projectId) {
		new GcmManager(activity, projectId).initialize();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private SharedPreferences prefs() {
		return activity.getSharedPreferences("UnityAndroidActivityClass", Activity.MODE_PRIVATE);
	}

	@Test
	public void registersStoresAndSendsThenReusesTheStoredId() {
		installPlayServices();
		initialize("1234");
		List<String> tokens = tokensSent();
		assertEquals(1, tokens.size());
		assertTrue(tokens.get(0).startsWith("1234:"));
		assertEquals(tokens.get(0), prefs().getString(GcmManager.PROPERTY_REG_ID, null));
		// Key "0" holds the version stored with the id; after registration it is 1.
		assertEquals(1, prefs().getInt("0", -1));

		// The second initialize finds the id stored under the same version and sends it again
		// instead of registering: two messages in all, the second equal to the first.
		initialize("1234");
		assertEquals(2, tokensSent().size());
		assertEquals(tokens.get(0), tokensSent().get(1));
	}

	@Test
	public void idStoredUnderAnotherVersionRegistersAgain() {
		installPlayServices();
		// An id stored with version 99 does not match 1, so "old" is not sent; a fresh
		// registration replaces it and stores version 1.
		prefs().edit().putString(GcmManager.PROPERTY_REG_ID, "old").putInt("0", 99).commit();
		initialize("1234");
		assertEquals(1, tokensSent().size());
		assertNotEquals("old", tokensSent().get(0));
		assertEquals(1, prefs().getInt("0", -1));
	}

	@Test
	public void emptyProjectIdStoresAndSendsNothing() {
		installPlayServices();
		// An empty project id yields no token, so nothing is sent or written.
		initialize("");
		assertTrue(tokensSent().isEmpty());
		assertFalse(prefs().contains(GcmManager.PROPERTY_REG_ID));
	}

	@Test
	public void withoutPlayServicesShowsTheFallbackDialogWhoseEndFinishes() {
		initialize("1234");
		assertTrue(tokensSent().isEmpty());
		// Without Play services the dialog's message is the error text for code 1 followed by a
		// line saying some features will not work if the user goes on.
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		GcmManager manager = new GcmManager(activity, "1234");
		assertEquals(manager.getErrorText(1) + "\n続行した場合、一部機能が使用できません",
				shadowOf(dialog).getMessage().toString());
		assertEquals("終了", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		// Pressing the negative button, labelled 終了, and idling lets its handler run, which
		// finishes the activity.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void errorTextPutsTheCauseFirstReplacesOrDefaults() {
		GcmManager manager = new GcmManager(activity, "1234");
		String base = "Google Play Serviceを開始することができません。";
		// Codes 7 and 1 put a cause before the shared base sentence (1 also adds an install
		// request), codes 2, 13 and 14 each give a text of their own, and 12 puts an
		// unexpected-error cause before the base.
		assertEquals("ネットワークエラーが発生したため、" + base, manager.getErrorText(7));
		assertEquals("Google Play Serviceは存在しないため、" + base + "\nGoogle Play Serviceをインストールしてください。",
				manager.getErrorText(1));
		assertEquals("Google Play Serviceのアップデートを行ってください。", manager.getErrorText(2));
		assertEquals("Google Play Serviceをキャンセルしました。", manager.getErrorText(13));
		assertEquals("接続がタイムアウトしました。", manager.getErrorText(14));
		assertEquals("Google Play Serviceに予期せぬエラーが発生したため、" + base, manager.getErrorText(12));
	}
}
