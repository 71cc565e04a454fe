/*
 * Keeps a receiver registered for scheduled notice broadcasts and shows each one as a status-bar
 * notification. launchService and closeService start and stop the service. onCreate registers the
 * receiver and onDestroy removes it, so a broadcast that arrives while the service is stopped
 * shows nothing. Each broadcast's extras supply the title, text, icon id and the activity to open.
 */
package jp.co.dravalor.lib;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

/**
 * ローカル通知を受け取るためにサービスとして常駐する。
 * BroadcastReceiverを登録してIntentを受け取り、ローカル通知を行う。
 * アプリ起動時や破棄の際に所定のメソッドを呼んで常駐/停止を行う。
 *
 */
public class LocalNoticeService extends Service
{
	public static final String TAG = "ローカル通知サービス";
	
	public static final String LOCAL_NOTICE = "jp.co.dravalor.lib.LocalNoticeService.LOCAL_NOTICE";
	public static final String NOTICE_TITLE = "jp.co.dravalor.lib.LocalNoticeService.NOTICE_TITLE";
	public static final String NOTICE_TEXT = "jp.co.dravalor.lib.LocalNoticeService.NOTICE_TEXT";
	public static final String ICON_ID = "jp.co.dravalor.lib.LocalNoticeService.ICON_ID";
	public static final String PACKAGE_NAME = "jp.co.dravalor.lib.LocalNoticeService.PACKAGE_NAME";
	public static final String ACTIVITY_NAME = "jp.co.dravalor.lib.LocalNoticeService.ACTIVITY_NAME";
	
	private BroadcastReceiver receiver;
	
	// サービスの開始（アプリ起動時に呼び出す）
	 public static void launchService(Context context){ 
		 Log.d(TAG, "launchService");
		 Intent intent = new Intent(context, LocalNoticeService.class);
		 context.startService(intent);
	 } 

	 // サービスの終了（アプリ破棄時に呼び出す）
	 public static void closeService(Context context){ 
		 Log.d(TAG, "closeService");
		 Intent intent = new Intent(context, LocalNoticeService.class);
		 context.stopService(intent); 
	 }
	 
	 @Override 
	 public void onCreate(){ 
	    Log.d(TAG, "onCreate LocalNoticeService");
	    super.onCreate();
	    
	    // BroadcastReceiverを作成
	    IntentFilter iFilter = new IntentFilter(LOCAL_NOTICE);
	    // Only intents that carry this app's package name as a category match, which is the
	    // category LocalNoticeIntent adds.
	    iFilter.addCategory(getPackageName());
	    
	    Log.d(TAG, getPackageName());

	    receiver = new BroadcastReceiver(){
			@Override
			public void onReceive(Context context, Intent intent) {
				
				Log.d(TAG, "ローカル通知受信しました");
				
				Bundle extras = intent.getExtras();
				// An unknown ACTIVITY_NAME class is logged and shows no notification.
				try {
					
					//noticeTitle, noticeText, iconId, activityName
					new Notice().show(context,
									  extras.getCharSequence(NOTICE_TITLE),
					                  extras.getCharSequence(NOTICE_TEXT), 
					                  extras.getInt(ICON_ID), 
					                  Class.forName(extras.getString(ACTIVITY_NAME)));
					
					Log.d(TAG, "成功?");
				} catch (ClassNotFoundException e) {
					Log.d(TAG, "ClassNotFoundException");
					e.printStackTrace();
				}
			}
	    };
	    
	    // BroadcastReceiverを登録
	    // 署名パーミッションを持つアプリ（同じ署名）からのみ受け取る
	    registerReceiver(receiver, iFilter, getPackageName() + ".permission.LOCAL_NOTICE", null);	    
	 } 

	 @Override 
	 public IBinder onBind(Intent intent){ 
	    // The service is started rather than bound, so it offers no binder.
	    return null; 
	 } 
	 
	 @Override 
	 public void onDestroy(){ 
	    Log.d(TAG, "onDestroy");
	    // BroadcastReceiverを破棄
	    unregisterReceiver(receiver);
	    
	    super.onDestroy(); 
	 } 
}
