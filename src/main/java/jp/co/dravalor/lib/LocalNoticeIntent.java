/*
 * Builds the broadcast intent that LocalNoticeService turns into a notification, and schedules it
 * with IntentAlarm. The constructor stores the title, text, icon id and activity class name as
 * extras.
 */
package jp.co.dravalor.lib;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * 所定の時間に指定通知を行うためにIntentを設定する。
 * 設定されたIntentをIntentAlarmで発行する。
 * ここで作成されたIntentはLocalNoticeServiceで受け取って処理する。
 * LocalNoticeServiceを起動させておく必要がある。
 *
 */
public class LocalNoticeIntent extends Intent
{
	/**
	 * The action and the package-name category must match the filter in LocalNoticeService.
	 * PendingIntent matching ignores extras, so a second notice from the same package replaces the
	 * first.
	 */
	public LocalNoticeIntent(CharSequence title, CharSequence text, int iconId, String activityName, String packageName){
		super(LocalNoticeService.LOCAL_NOTICE);
		Log.d("LocalNoticeIntent", "LOCAL_NOTICE ok");
		
		// ここにデータを登録する
		this.putExtra(LocalNoticeService.NOTICE_TITLE, title);
		Log.d("LocalNoticeIntent", "NOTICE_TITLE ok");
		this.putExtra(LocalNoticeService.NOTICE_TEXT, text);
		Log.d("LocalNoticeIntent", "NOTICE_TEXT ok");
		this.putExtra(LocalNoticeService.ICON_ID, iconId);
		Log.d("LocalNoticeIntent", "ICON_ID ok");		
		// This must be a fully qualified class name, because the service loads it with
		// Class.forName.
		this.putExtra(LocalNoticeService.ACTIVITY_NAME, activityName);
		Log.d("LocalNoticeIntent", "ACTIVITY_NAME ok");
		
		//カテゴリ名に packageName を指定して、同端末の同アプリのみに絞る
		this.addCategory(packageName);
	}
	
	/** 設定した時間に通知する。
	 * @param context
	 * @param triggerTime ミリ秒
	 */
	public void send(Context context, long triggerTime){
		new IntentAlarm().setBroadcast(context, this, triggerTime);
	}
	
	/** 起動時からrepeatにミリ秒で設定した間隔を空けて繰り返し通知する。
	 * @param context
	 * @param triggerTime 最初の時刻
	 * @param repeatTime ミリ秒
	 */
	public void sendRepeat(Context context, long triggerTime, long repeatTime){
		new IntentAlarm().setRepeatBroadcast(context, this, triggerTime, repeatTime);
	}
	
}
