/*
 * Posts a status-bar notification that opens the given activity when tapped and then clears
 * itself. iconId serves as both the small icon and the decoded large icon. Every call uses
 * notification id 0, so a new notice replaces the one already shown.
 */
package jp.co.dravalor.lib;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;

/**
 * ステータスバーに通知を行う。
 * ローカル通知として呼ぶ場合はネットワーク接続関係の設定は不要。
 *
 */
public class Notice
{
	/** ステータスバーに通知を行う。
	 * @param context
	 * @param noticeTitle 通知タイトル
	 * @param noticeText 通知内容
	 * @param iconId 通知アイコンのリソースID
	 * @param activityClass 通知押下後に起動するActivityのクラス
	 */
	public <T> void show(Context context, CharSequence noticeTitle, CharSequence noticeText,
			int iconId, Class<T> activityClass){
		// ステータスバータップ後に起動するインテント
		Intent notiIntent = new Intent(context, activityClass);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses any existing pending intent for the same
		// activity instead of creating another.
		PendingIntent pIntent = PendingIntent.getActivity(context, 0,
                notiIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		// Notificationを作成
		// NotificationCompatにすることで通知バーの表示を制御する
		NotificationCompat.Builder notiBuilder = new NotificationCompat.Builder(context)
					.setContentTitle(noticeTitle)
					.setContentText(noticeText)
					.setTicker(noticeText)
					.setSmallIcon(iconId)
					.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), iconId))
					.setAutoCancel(true)
			    	.setContentIntent(pIntent);
		
		// NotificationManagerを取得
		NotificationManager notiManager = (NotificationManager)
			    context.getSystemService(context.NOTIFICATION_SERVICE);
		
		// Notificationを作成し通知
		notiManager.notify(0, notiBuilder.build());		
	}
}
