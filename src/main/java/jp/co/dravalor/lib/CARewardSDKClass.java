/*
 * Copies the static configuration fields into CARController's static fields, logs them, then calls
 * CARController.notifyAppLaunch with the current Unity activity's application context and launch
 * intent. measure needs UnityPlayer.currentActivity to be set. The pid it receives replaces m_pid
 * for this call and later ones.
 */
package jp.co.dravalor.lib;

import android.app.Activity;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import jp.co.CAReward_Ack.CARController;

public class CARewardSDKClass {

	/**
	 * These public static defaults are pushed into CARController on every measure call, so
	 * changing them before measure changes what gets sent.
	 */
	public static String m_appkey = "YOUR_APP_KEY";
	public static String m_cid = "YOUR_CID";
	public static String m_pid = "1";
	public static boolean m_mcwait = false;
	public static int m_nor = 1;
	public static String m_cpi = "1";

	public void measure(String pid)
	{
		Activity activity = UnityPlayer.currentActivity;

		//pidの変更
		m_pid = pid;

		//CARewardSDKの情報
		CARController.appkey = m_appkey;
		CARController.cid = m_cid;
		CARController.pid = m_pid;
		CARController.mcwait = m_mcwait;
		CARController.nor = m_nor;
		CARController.cpi = m_cpi;

		// Builds a comma-joined line that ends with a trailing comma, e.g.
		// "YOUR_APP_KEY,YOUR_CID,1,false,1,1," with the defaults and pid "1".
		String info = "";
		info += m_appkey + ",";
		info += m_cid + ",";
		info += m_pid + ",";
		info += m_mcwait + ",";
		info += m_nor + ",";
		info += m_cpi + ",";
		Log.d("Unity", "notifyAppLaunch:" + info);

		//計測開始
		CARController.notifyAppLaunch(activity.getApplicationContext(),activity.getIntent());
	}

	public void Destroy() {
		Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable() {
	        public void run() {
	        }
	    });
	}

}
