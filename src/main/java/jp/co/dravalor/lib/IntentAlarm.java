package jp.co.dravalor.lib;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * インテントを使用してアラーム設定を行う。
 * ex)
 *   long after = 1000 * 60 * 5;    //5分後
 *   long repeat = 1000 * 60 * 30;　 //３０分間隔で繰り返し
 *   Intent intent = new Intent(this, this.getClass());
 *   new IntentAlarm().setActivity(getApplicationContext(), intent, System.currentTimeMillis() + after);
 *   new IntentAlarm().setRepeatActivity(getApplicationContext(), intent, System.currentTimeMillis() + after, repeat);
 *   new IntentAlarm().cancelActivity(getApplicationContext(), intent);
 *   new IntentAlarm().setBroadcast(getApplicationContext(), intent, System.currentTimeMillis() + after);
 *   new IntentAlarm().setRepeatBroadcast(getApplicationContext(), intent, System.currentTimeMillis() + after, repeat);
 *   new IntentAlarm().cancelBroadcasr(getApplicationContext(), intent);
 *   
 *
 */
public class IntentAlarm
{
	public IntentAlarm(){
		
	}
	
	/** 設定した時間にActivityを開く。
	 *  明示的Intentを渡す
	 * @param context
	 * @param intent
	 * @param setTime ミリ秒
	 */
	public void setActivity(Context context, Intent intent, long setTime){
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		setAlarm(context, setTime, pendingIntent);
		Log.i("setAlarm", "Set activity at " + setTime + " by "+context.getClass().getSimpleName());
	}
	
	/** 設定した時間にBroadcastReceiverを起動する。
	 *  シグネチャを設定したIntentを渡す。BroadcastReceiverを受け取るクラスも別途作る必要あり。
	 * @param context
	 * @param intent
	 * @param setTime ミリ秒
	 */
	public void setBroadcast(Context context, Intent intent, long setTime){
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
	
		setAlarm(context, setTime, pendingIntent);
		Log.i("setAlarm", "Set broadcast at " + setTime + "msec by "+context.getClass().getSimpleName());
	}
	
	/** 起動時からrepeatにミリ秒で設定した間隔を空けて繰り返しActivityを起動する。
	 *  明示的Intentを渡す
	 * @param context
	 * @param intent
	 * @param firstTime ミリ秒
	 * @param repeatTime
	 */
	public void setRepeatActivity(Context context, Intent intent, long firstTime,
			long repeatTime){
		PendingIntent pendIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

		setRepeatAlarm(context, firstTime, repeatTime, pendIntent);
		Log.i("setRepeatAlarm", "Set activity at " + firstTime + "repeat" + repeatTime +
        		                " by " + context.getClass().getSimpleName());
	}
	
	/** 起動時からrepeatにミリ秒で設定した間隔を空けて繰り返しBroadcastReceiverを起動する。
	 *  シグネチャを設定したIntentを渡す。BroadcastReceiverを受け取るクラスも別途作る必要あり。
	 * @param context
	 * @param intent
	 * @param firstTime ミリ秒
	 * @param repeatTime
	 */
	public void setRepeatBroadcast(Context context, Intent intent, long firstTime,
			long repeatTime){
		PendingIntent pendIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
	
		setRepeatAlarm(context, firstTime, repeatTime, pendIntent);
		Log.i("setRepeatAlarm", "Set broadcast at " + firstTime + "repeat" + repeatTime +
                                " by " + context.getClass().getSimpleName());
	}
	
	/** 登録されたActivityアラームを取り消す。呼び出し側も同じくIntentオブジェクトを用いること。
	 * @param context
	 * @param intent
	 */
	public void cancelActivity(Context context, Intent intent){
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		cancelAlarm(context, pendingIntent);
		Log.i("cancelAlarm", "Cancel activity by "+context.getClass().getSimpleName());
	}
	
	/** 登録されたBroadcastReceiverを取り消す。呼び出し側も同じくIntentオブジェクトを用いること。
	 * @param context
	 * @param intent
	 */
	public void cancelBroadcasr(Context context, Intent intent){
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		cancelAlarm(context, pendingIntent);
		Log.i("cancelAlarm", "Cancel broadcast by "+context.getClass().getSimpleName());
	}
	
	private void setAlarm(Context context, long setTime, PendingIntent pendingIntent){
		// アラームを設定する
		AlarmManager alarmManager = (AlarmManager)context.getSystemService(context.ALARM_SERVICE);
		alarmManager.set(AlarmManager.RTC_WAKEUP, setTime, pendingIntent);	
	}
	
	private void setRepeatAlarm(Context context, long setTime, long repeatTime,
			PendingIntent pendingIntent){
		// アラームを設定する
		AlarmManager alarmManager = (AlarmManager)context.getSystemService(context.ALARM_SERVICE);
		alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, setTime, repeatTime, pendingIntent);
	}
	
	private void cancelAlarm(Context context, PendingIntent pendingIntent){
		// アラームを取り消す
		AlarmManager alarmManager = (AlarmManager)context.getSystemService(context.ALARM_SERVICE);
		alarmManager.cancel(pendingIntent);
	}
	
}
