/*
 * A started service that listens for GCM push intents while it is alive and forwards each accepted
 * push. onCreate registers an anonymous receiver for RECEIVE intents whose category is this
 * package, and only senders holding the GCM SEND permission are accepted; onDestroy unregisters
 * it. For each push, the receiver reads the private file pushNotificationSetting, made of
 * comma-separated id:flag entries, and drops the push when the entry matching notification_id has
 * flag "0". Otherwise it may show a local notice through showNotice, and it always re-broadcasts
 * the extras as PUSH_NOTICE.
 */
package jp.co.dravalor.lib;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Set;
import java.util.Vector;

public class GcmService extends Service{

	/** LogCat Tag */
	public static final String TAG = "GCM(プッシュ通知)サービス";
	/** 通知を受信するIntentFilter */
	public static final String RECEIVER_INTENT_FILTER = "com.google.android.c2dm.intent.RECEIVE";
	/** 通知を受信するIntentFilterのパーミッション */
	public static final String RECEIVER_PERMISSION = "com.google.android.c2dm.permission.SEND";
	/** パッケージ名のパラメータ名 */
	public static final String PACKAGE_NAME = "jp.co.dravalor.lib.GcmService.PACKAGE_NAME";
	/** 通知を送信するIntentFilter */
	public static final String PUSH_NOTICE = "jp.co.dravalor.lib.GcmService.PUSH_NOTICE";

	/** プッシュ通知を受信した時に実行される無名クラス */
	public WakefulBroadcastReceiver receiver;

	/**
	 * サービス起動
	 * @param context コンテキスト
	 */
	public static void launchService(Context context){
		// Starting an already running service does not call onCreate again, so repeated calls
		// register only one receiver.
		Log.d(TAG,"launchService");
		Intent intent = new Intent(context, GcmService.class);
		context.startService(intent);
	}

	/**
	 * サービス終了
	 * @param context コンテキスト
	 */
	public static void closeService(Context context){
		// Stopping the service triggers onDestroy, which unregisters the receiver.
		Log.d(TAG,"closeService");
		Intent intent = new Intent(context, GcmService.class);
		context.stopService(intent);
	}

	public GcmService(){
		Log.d(TAG,"constract GcmService");
	}

	@Override
	public void onCreate(){
		Log.d(TAG,"onCreate GcmService");
		super.onCreate();
		//プッシュ通知の受信設定
		IntentFilter iFilter = new IntentFilter(RECEIVER_INTENT_FILTER);
		// The package category restricts delivery to pushes addressed to this app; the null
		// scheduler passed at registration runs onReceive on the main thread.
		iFilter.addCategory(getPackageName());

		receiver = new WakefulBroadcastReceiver(){

			@Override
			public void onReceive(Context context, Intent intent) {

				// Stays true unless a matching entry says "0", so a missing file, a missing id or
				// a read error all let the push through.
				boolean isOK = true; //プッシュで通知来るかどうか

				Log.d(TAG,"プッシュ通知受信しました");
				//プッシュ通知からパラメータ取得
				Bundle extras = intent.getExtras();
				printLog(extras);
				Log.d(TAG, "notification_id:"+extras.getCharSequence("notification_id"));

					String str_id = (String)extras.getCharSequence("notification_id");
					
					// Resolves the same private-file name that openFileInput reads below, so the
					// existence check and the read refer to one file.
					File f = context.getFileStreamPath("pushNotificationSetting");
					boolean chk = f.exists();
					if(chk && str_id!=null){
						try{
							String      readString = "";
							String[] slice = null;

							Vector<String> ids = new Vector<String>();
							Vector<String> flags = new Vector<String>();
							FileInputStream isr = GcmService.this.openFileInput("pushNotificationSetting");
							BufferedReader in;
							in = new BufferedReader(new InputStreamReader(isr,"UTF-8"));

							// Lines are joined without a separator, so an entry may span a line
							// break; for example "12:0,\n34:1" becomes "12:0,34:1".
							while(true){
								String line = in.readLine();
								if (line == null) break;
								readString += line;
							}
							in.close();

							Log.d("Unity", "readString " + readString);
							// For example, "12:0,34:1" gives ids [12, 34] and flags [0, 1]; any
							// text after a second ':' in an entry is ignored.
							String[] readArray = readString.split(",");

							String elem = null;

							for(int k = 0; k < readArray.length; k++){
								Log.d("Unity", "readArray[i] " + readArray[k]);
								// An entry without a ':' and a flag after it (an empty file gives one
								// empty entry) sets nothing and is skipped.
								slice = readArray[k].split(":");
								if (slice.length < 2) continue;
								ids.addElement(slice[0]);
								flags.addElement(slice[1]);
							}

							// -10 marks that no entry matched notification_id.
							int idx = -10;

							// With duplicate ids, the first occurrence decides.
							for(int k = 0; k < ids.size(); k++){

								elem = ids.get(k);

								if(elem != null && elem.equals(str_id)){
									idx = k;


									Log.d("Unity", "idx " + idx);
									break;
								}
							}

							//指定のデータの設定が"0"の場合、通知をしない
							if(idx != -10){
								elem = flags.get(idx);

								// Only an exact "0" suppresses the push; "1", " 0" or any other
								// text keeps it.
								if(elem != null && elem.equals("0"))isOK = false;
							}

							Log.d("Unity", "noticeFlag " + isOK);

						}catch(FileNotFoundException e){
							e.printStackTrace();
						}catch (IOException e) {
							e.printStackTrace();
						}
					}


				//通知フラグがtrueの場合は、デフォルトのパッと横から出てくる通知を表示させる。

				if(isOK == true){

					// parseBoolean is true only for "true", ignoring case, and a missing key gives
					// false; the broadcast below still runs either way.
					if( Boolean.parseBoolean(extras.getString("notification")) ){
						Log.d(TAG,"showNotice");
						try {
							showNotice(extras,context);
						}
						catch (NameNotFoundException e) {
							e.printStackTrace();
						}
					}
					//プッシュ通知データの転送
					Intent pushIntent = new Intent(PUSH_NOTICE);
					// Receivers must filter on this package's category to get the forwarded data.
					pushIntent.addCategory(getPackageName());
					pushIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					pushIntent.putExtras(extras);
					Log.d(TAG,"プッシュ通知ブロードキャスト");
					sendBroadcast(pushIntent);

					Log.d("Unity", "onReceive 終わり");
				}
			}
		};
		//レシーバー登録
		registerReceiver(receiver, iFilter, RECEIVER_PERMISSION, null);
	}

	@Override
	public IBinder onBind(Intent arg0) {
		Log.d(TAG,"onBind");
		// Returning null means the service can only be started, not bound.
		return null;
	}

	@Override
	public void onDestroy(){
		Log.d(TAG,"onDestroy");
		// Undoes the registration made in onCreate, so the receiver does not outlive the service.
		unregisterReceiver(receiver); //レシーバー解除
		super.onDestroy();
	}

	/**
	 * メインActivityクラス名を取得するメソッド
	 * @param context コンテキスト
	 * @return メインActivityクラス名
	 * @throws NameNotFoundException
	 */
	private String getActivityName(Context context) throws NameNotFoundException{
		PackageManager pManager = context.getPackageManager();
		PackageInfo pInfo = pManager.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);

		// Takes the first entry of the package's activity list, so the package must declare at
		// least one activity.
		return pInfo.activities[0].name;
	}

	/**
	 * アプリケーション名を取得するメソッド
	 * @param context コンテキスト
	 * @return アプリケーション名
	 * @throws NameNotFoundException
	 */
	private String getApplicationTitleName(Context context) throws NameNotFoundException{
		PackageManager pManager = context.getPackageManager();
	    ApplicationInfo appInfo = pManager.getApplicationInfo(context.getPackageName(), 0);
	    String name = (String)pManager.getApplicationLabel(appInfo);

	    return name;
	}

	/**
	 * 通知を表示させるメソッド
	 * @param extras プッシュ通知データ
	 * @param context コンテキスト
	 * @throws NameNotFoundException
	 */
	public void showNotice(Bundle extras,Context context) throws NameNotFoundException{

		Log.d(TAG,"show notice");

		String packageName = context.getPackageName();

		Log.d(TAG,"packageName:"+packageName);
		String activityName = getActivityName(context);
		String titleName = getApplicationTitleName(context);
		// getIdentifier returns 0 when no drawable named app_icon exists.
		int iconId = context.getResources().getIdentifier("app_icon", "drawable", packageName);

		Log.d(TAG,"iconId:"+iconId);

		Log.d(TAG, "message:"+extras.getCharSequence("message"));
		Log.d(TAG, "notification_id:"+extras.getCharSequence("notification_id"));

		//通知の表示
		LocalNoticeIntent intent = new LocalNoticeIntent(titleName, extras.getCharSequence("message"), iconId, activityName,packageName);

		Log.d(TAG, "LocalNoticeIntent ok");
		// The notice is scheduled through the service's base context at the time returned by
		// Util.getAfterTime(1500).
		intent.send(getBaseContext(), Util.getAfterTime(1500));
		Log.d(TAG, "intent.send ok");

	}

	/**
	 * プッシュ通知データをログに書き込むメソッド
	 * @param extras プッシュ通知データ
	 */
	public void printLog(Bundle extras){

		Set<String> keySet = extras.keySet();

		for(String key : keySet){
			// getString returns null for values that are not strings, so such keys are logged as
			// null.
			Log.d(TAG,key+" : "+extras.getString(key));
		}
	}

}
