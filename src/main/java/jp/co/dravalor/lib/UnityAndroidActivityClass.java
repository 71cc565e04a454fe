/*
 * Each time the activity is created, copies measurement settings from static fields of
 * CARewardSDKClass into CARController and reports the app launch together with the launching
 * intent.
 */
package jp.co.dravalor.lib;

import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayerNativeActivity;

import jp.co.CAReward_Ack.CARController;

public class UnityAndroidActivityClass extends UnityPlayerNativeActivity {
	
	 @Override
	 protected void onCreate(Bundle savedInstanceState) {
	     super.onCreate(savedInstanceState);
	     Log.d("Unity", "OverrideActivity UnityAndroidActivityClass onCreate called!");
	     
	     //CAReward 計測処理
	     measure("1");
	 }
	 
	 /**
	  * All CARController fields are set before notifyAppLaunch runs last; pid is the only value
	  * that comes from the caller, and onCreate passes "1".
	  */
	 public void measure(String pid) {
		// 計測パラメータの設定
		CARController.appkey = CARewardSDKClass.m_appkey;
		CARController.cid    = CARewardSDKClass.m_cid;
		CARController.pid    = pid;
		CARController.mcwait = CARewardSDKClass.m_mcwait;
		CARController.nor    = CARewardSDKClass.m_nor;
		CARController.cpi    = CARewardSDKClass.m_cpi;

		// ログ出力
		String info = "";
		info = info + CARewardSDKClass.m_appkey + ",";
		info = info + CARewardSDKClass.m_cid    + ",";
		info = info + pid    + ",";
		info = info + CARewardSDKClass.m_mcwait + ",";
		info = info + CARewardSDKClass.m_nor    + ",";
		info = info + CARewardSDKClass.m_cpi    + ",";
		Log.d("Unity", "UnityAndroidActivityClass measure:" + info);

		// 計測の実行
		CARController.notifyAppLaunch(getApplicationContext(), getIntent());
	}

}
