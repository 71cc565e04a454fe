// Stand-in for the CA Reward ad SDK's controller: holds the settings and logs each launch measurement.
package jp.co.CAReward_Ack;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class CARController {
	public static String appkey;
	public static String cid;
	public static String pid;
	public static String cpi;
	public static boolean mcwait;
	public static int nor;

	public static void notifyAppLaunch(Context context, Intent intent) {
		Log.d("CARController", "notifyAppLaunch appkey=" + appkey + " cid=" + cid + " pid=" + pid
				+ " mcwait=" + mcwait + " nor=" + nor + " cpi=" + cpi);
	}
}
