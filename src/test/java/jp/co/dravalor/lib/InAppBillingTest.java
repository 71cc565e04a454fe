/*
 * Tests both billing front ends, InAppBillingPlugin and InAppBillingPluginActivity, against
 * billing services bound through Robolectric. playStoreServes makes bindService of the Play
 * Store's billing intent reach a given binder, and results are read from log lines:
 * UnitySendMessage for callbacks to Unity, the Unity tag for other output. On both front ends,
 * listing gives one callback, buy asks for the purchase screen with request code 1001, consuming
 * an unowned item logs response 8, and closing unbinds the one connection. checkRules drives every
 * error callback through TestBilling.
 */
package jp.co.dravalor.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.PlayStoreBillingService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class InAppBillingTest {

	private static final String GEM = "{\"productId\":\"gem\",\"type\":\"inapp\",\"price\":\"¥120\",\"price_amount_micros\":120000000,"
			+ "\"price_currency_code\":\"JPY\",\"title\":\"Gem\",\"description\":\"A gem\"}";
	private static final String COIN = "{\"productId\":\"coin\",\"type\":\"inapp\",\"price\":\"¥240\",\"price_amount_micros\":240000000,"
			+ "\"price_currency_code\":\"JPY\",\"title\":\"Coin\",\"description\":\"A coin\"}";
	/**
	 * The expected listing: for each product, in the order requested, id, title, description,
	 * price and price_amount_micros, all joined by ';'.
	 */
	private static final String BOTH = "gem;Gem;A gem;¥120;120000000;coin;Coin;A coin;¥240;240000000";

	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
	}

	/** Plays Android's part: bindService of the Play Store's billing intent reaches this service. */
	private void playStoreServes(IBinder service) {
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		// bindService reaches the service only for this exact intent, so this must be set before
		// Init binds.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.android.vending", "InAppBillingService"), service);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String lastUnityMessage() {
		List<ShadowLog.LogItem> sent = ShadowLog.getLogsForTag("UnitySendMessage");
		return sent.get(sent.size() - 1).msg;
	}

	private static boolean logged(String message) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
			if (item.msg.equals(message)) return true;
		}
		return false;
	}

	private void assertPurchaseScreenFor(Activity activity, String productId) {
		ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
		assertEquals(1001, request.requestCode);
		// Sending the buy intent starts the purchase activity, whose intent carries the productId
		// the billing service put in.
		request.send();
		assertEquals(productId, shadowOf(app).getNextStartedActivity().getStringExtra("productId"));
	}

	@Test
	public void pluginListsBuysConsumesAndUnbinds() throws Exception {
		playStoreServes(new PlayStoreBillingService(app, GEM, COIN));
		Activity unity = Robolectric.buildActivity(UnityAndroidActivityClass.class).setup().get();
		InAppBillingPlugin plugin = new InAppBillingPlugin();
		plugin.Init();
		// Idling delivers the service connection, so the calls after it find a bound service.
		idle();

		plugin.getPurchaseItems("gem;coin");
		assertEquals("_InAppPurchase._onBILLING_RESPONSE_RESULT_OK(" + BOTH + ")", lastUnityMessage());
		plugin.buy("gem");
		assertPurchaseScreenFor(unity, "gem");
		plugin.Consumption("token");
		// The bound service answers consumePurchase with 8, and the plugin logs that code.
		assertTrue(logged("response:8"));
		plugin.Destroy();
		// One unbound connection: Destroy released the binding that Init made.
		assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
	}

	@Test
	public void activityIsTheInstanceAndListsBuysAndUnbinds() throws Exception {
		playStoreServes(new PlayStoreBillingService(app, GEM, COIN));
		ActivityController<InAppBillingPluginActivity> controller =
				Robolectric.buildActivity(InAppBillingPluginActivity.class).setup();
		// getInstance returns the very activity Robolectric created, so setup must have set it.
		InAppBillingPluginActivity activity = InAppBillingPluginActivity.getInstance();
		assertSame(controller.get(), activity);
		activity.Init();
		idle();

		activity.getPurchaseItems("gem;coin");
		assertEquals("_InAppPurchase._onBILLING_RESPONSE_RESULT_OK(" + BOTH + ")", lastUnityMessage());
		activity.buy("gem");
		assertPurchaseScreenFor(activity, "gem");
		// Destroying the activity unbinds with no explicit call.
		controller.destroy();
		assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
	}

	@Test
	public void pluginRulesAndErrorPaths() {
		Robolectric.buildActivity(UnityAndroidActivityClass.class).setup();
		InAppBillingPlugin plugin = new InAppBillingPlugin();
		checkRules(plugin::Init, plugin::getPurchaseItems, plugin::getBuyList);
	}

	@Test
	public void activityRulesAndErrorPaths() {
		InAppBillingPluginActivity activity = Robolectric.buildActivity(InAppBillingPluginActivity.class).setup().get();
		checkRules(activity::Init, activity::getPurchaseItems, activity::getBuyList);
	}

	private void checkRules(Runnable init, Consumer<String> getPurchaseItems, Runnable getBuyList) {
		// Before any service is bound, listing reports a JSON exception with -1.
		getPurchaseItems.accept("gem");
		assertEquals("_InAppPurchase._onBILLING_RESPONSE_JSON_EXCEPTION(-1)", lastUnityMessage());

		TestBilling billing = new TestBilling();
		playStoreServes(billing);
		init.run();
		idle();
		// Callback suffix by response code: index i is what code i must give, so 2 gives ELSE and
		// 3 BILLING_UNAVAILABLE; index 0 is unused, as code 0 is OK.
		String[] callbacks = {"", "USER_CANCELED", "ELSE", "BILLING_UNAVAILABLE", "ITEM_UNAVAILABLE",
				"DEVELOPER_ERROR", "ERROR", "ITEM_ALREADY_OWNED", "ITEM_NOT_OWNED"};
		for (int code = 1; code < callbacks.length; code++) {
			billing.response = code;
			getPurchaseItems.accept("gem");
			assertEquals("_InAppPurchase._onBILLING_RESPONSE_RESULT_" + callbacks[code] + "(" + code + ")", lastUnityMessage());
		}

		billing.response = 0;
		// With code 0, a details entry that is not JSON makes listing report a JSON exception with
		// -1.
		billing.details.add("not json");
		getPurchaseItems.accept("gem");
		assertEquals("_InAppPurchase._onBILLING_RESPONSE_JSON_EXCEPTION(-1)", lastUnityMessage());

		// A RemoteException from the service gives the REMOTE_EXCEPTION callback with -1.
		billing.fail = true;
		getPurchaseItems.accept("gem");
		assertEquals("_InAppPurchase._onBILLING_RESPONSE_REMOTE_EXCEPTION(-1)", lastUnityMessage());

		// getBuyList logs each owned sku and its signature from getPurchases, here "gem".
		getBuyList.run();
		assertTrue(logged("sku:gem"));
		assertTrue(logged("signature:signature-of-gem"));
	}

	/** A billing service of the tests alone: any response code, a failing connection, and a user who has paid for "gem". */
	private static class TestBilling extends IInAppBillingService.Stub {
		/**
		 * Response code put in every getSkuDetails answer; the loop sets it from 1 to 8.
		 */
		int response;
		/**
		 * When true, getSkuDetails throws as a lost connection would.
		 */
		boolean fail;
		final ArrayList<String> details = new ArrayList<String>();

		@Override
		public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus) throws RemoteException {
			if (fail) throw new RemoteException("connection lost");
			Bundle result = new Bundle();
			result.putInt("RESPONSE_CODE", response);
			result.putStringArrayList("DETAILS_LIST", details);
			return result;
		}

		@Override
		public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
			Bundle result = new Bundle();
			result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>(Arrays.asList("gem")));
			result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(Arrays.asList("{\"productId\":\"gem\"}")));
			result.putStringArrayList("INAPP_DATA_SIGNATURE", new ArrayList<String>(Arrays.asList("signature-of-gem")));
			return result;
		}

		@Override
		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
			return null;
		}

		@Override
		public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
			return 0;
		}
	}
}
