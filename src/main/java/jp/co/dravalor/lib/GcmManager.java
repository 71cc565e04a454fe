/*
 * Obtains a GCM registration ID for the device and hands it to Unity's AppManager object through
 * setDeviceToken. Build it with the two-argument constructor, then call initialize. initialize
 * checks Google Play Services and reads a cached ID from SharedPreferences. It then either sends
 * the cached ID at once, or registers in an AsyncTask that stores the new ID together with the app
 * version code before sending it. A cached ID is ignored when its stored version code differs from
 * the installed one, and an unavailable Play Services leads to an error dialog instead.
 */
package jp.co.dravalor.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;

public class GcmManager {
    /**
     * activity is used for the UI thread, dialogs and the preferences file; context holds the
     * application context for the Play Services check, the GCM instance and package info.
     */
    private Activity activity;
    private Context context;

    /**
     * Sender ID passed to gcm.register.
     */
    private String projectId;

    /**
     * Tag used on log messages.
     */
    private static final String TAG = "GcmRegistrationMnager";

    /**
     * Request code handed to getErrorDialog together with the activity.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * Preference key used by both getRegistrationId and storeRegistrationId; the two must use the
     * same key or a stored ID is never found.
     */
    public static final String PROPERTY_REG_ID = "";
    private static final String PROPERTY_APP_VERSION = "0";

    /**
     * Sets no fields, so activity, context and projectId stay null; initialize needs the
     * two-argument constructor.
     */
    public GcmManager() {
        Log.d("Unity", "constract");
    }

    /**
     * act must be non-null, because its application context is read here.
     */
    public GcmManager(Activity act,String ProjectID) {
        activity = act;
        context = act.getApplicationContext();

        projectId = ProjectID;
        int os_version = Build.VERSION.SDK_INT;
        Log.d("Unity", "os_version:"+os_version);
    }

    public void initialize() {
        Log.d("Unity", "GcmManager initialize");

        // Check device for Play Services APK. If check succeeds, proceed with
        // GCM registration.
        if (checkPlayServices()) {
            String regid = getRegistrationId();
            Log.d("Unity", "regid:"+regid);
            Log.d("Unity", "PROPERTY_REG_ID:"+PROPERTY_REG_ID);

            // Empty means no stored ID or a stale one, which triggers registration; otherwise the
            // cached ID goes straight to Unity without contacting GCM.
            if (regid.isEmpty()) {
                registerInBackground();
            } else {
                Log.i(TAG, "No valid Google Play Services APK found.");
                UnityPlayer.UnitySendMessage("AppManager", "setDeviceToken", regid);
            }
        }
    }

    /**
     * Check the device to make sure it has the Google Play Services APK. If
     * it doesn't, display a dialog that allows users to download the APK from
     * the Google Play Store or enable it in the device's system settings.
     */
    public boolean checkPlayServices() {
        final int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        Log.d("Unity", "resultCode:"+resultCode);
        Log.d("Unity", "ConnectionResult.SUCCESS:"+ConnectionResult.SUCCESS);
        // Any result other than SUCCESS returns false, so initialize skips registration; a dialog
        // is only queued on the UI thread, so this returns before it appears.
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                Log.d("Unity", "GooglePlayServicesUtil");
                Log.d("Unity", "isUserRecoverableError");
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        Dialog dDialog = null;
                        try{
                            // getErrorDialog can throw NotFoundException or return null; both
                            // cases fall back to the custom dialog built by setDialog.
                            dDialog = GooglePlayServicesUtil.getErrorDialog(resultCode,
                                    activity, PLAY_SERVICES_RESOLUTION_REQUEST);
                        }catch(Resources.NotFoundException e){
                            Log.d("Unity", "getErrorDialog error");
                        }
                        if(dDialog!=null){
                            dDialog.show();
                        }else{
                            setDialog(resultCode,-1);
                        }
                    }
                });
                Log.d("Unity", "getErrorDialog");
            } else {
                Log.i(TAG, "This device is not supported.");
            }
            return false;
        }
        return true;
    }
    /**
     * Must run on the UI thread because it builds and shows a dialog tied to activity;
     * checkPlayServices calls it from a runnable posted there. The positive button only dismisses,
     * the negative one finishes the activity, and because the dialog is cancelable, back also just
     * dismisses it.
     */
    public void setDialog(int resultCode,int os_code){
        String str = "";
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
        alertDialogBuilder.setTitle("GooglePlayServiceエラー");

        //ダイアログのメッセージ部分のテキストをセット
        str = getErrorText(resultCode);
        str += "\n"+"続行した場合、一部機能が使用できません";
        alertDialogBuilder.setMessage(str);

        //ダイアログのPositiveButtonをセット
        alertDialogBuilder.setPositiveButton("続行", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        //ダイアログのNegativeButtonをセット
        alertDialogBuilder.setNegativeButton("終了", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                activity.finish();
            }
        });

        //ダイアログのCancell出来るかどうかのフラグをセット
        alertDialogBuilder.setCancelable(true);

        //ダイアログオブジェクトを生成
        AlertDialog alertDialog = alertDialogBuilder.create();

        //ダイアログオブジェクトを表示
        alertDialog.show();
    }
    /**
     * Starts from a base "cannot start Google Play Service" sentence. Most cases prefix a cause
     * and some add an instruction line, while codes 2, 13 and 14 replace the sentence entirely.
     * For example, SERVICE_DISABLED yields the cause, then the base sentence, then a newline
     * asking to change the settings; a code not listed, such as 12, reaches default.
     */
    public String getErrorText(int rescode) {
        String gpsToolName = "Google Play Service";
        String errorText = gpsToolName+"を開始することができません。";
        switch (rescode) {
        case /* 1 */ ConnectionResult.SERVICE_MISSING:
            errorText = gpsToolName+"は存在しないため、" + errorText;
            errorText += "\n" + gpsToolName + "をインストールしてください。";
            break;
        case /* 2 */ ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
            errorText = gpsToolName+"のアップデートを行ってください。";
            break;
        case /* 3*/ ConnectionResult.SERVICE_DISABLED:
            errorText = gpsToolName+"が無効になっているため、" + errorText;
            errorText += "\n" + gpsToolName + "の設定を変更してください。";
            break;
        case /* 4*/ ConnectionResult.SIGN_IN_REQUIRED:
            errorText = "署名エラーが発生したため、" + errorText;
            errorText += "\n" + gpsToolName + "の設定を変更してください。";
            break;
        case /* 5*/ ConnectionResult.INVALID_ACCOUNT:
            errorText = "使用しているアカウントは無効なため、" + errorText;
            errorText += "\n設定を変更してください。";
            break;
        case /* 6 */ ConnectionResult.RESOLUTION_REQUIRED:
            errorText = "接続が完了しなかったため、" + errorText;
            break;
        case /* 7 */ ConnectionResult.NETWORK_ERROR:
            errorText = "ネットワークエラーが発生したため、" + errorText;
            break;
        case /* 8 */ ConnectionResult.INTERNAL_ERROR:
            errorText = "内部エラーが発生したため、" + errorText;
            break;
        case /* 9 */ ConnectionResult.SERVICE_INVALID:
            errorText = "インストールされている"+gpsToolName+"が無効なため、" + errorText;
            errorText += "\n" + gpsToolName + "をインストールしてください。";
            break;
        case /* 10 */ ConnectionResult.DEVELOPER_ERROR:
            errorText = "アプリケーションが間違って設定されているため、" + errorText;
            break;
        case /* 11 */ ConnectionResult.LICENSE_CHECK_FAILED:
            errorText = "ライセンスでエラーが発生したため、" + errorText;
            break;
        case /* 13 */ ConnectionResult.CANCELED:
            errorText = gpsToolName+"をキャンセルしました。";
            break;
        case /* 14 */ ConnectionResult.TIMEOUT:
            errorText = "接続がタイムアウトしました。";
            break;
        case /* 15 */ ConnectionResult.INTERRUPTED:
            errorText = "接続中に割り込みが発生したため、" + errorText;
            break;
        case /* 16 */ ConnectionResult.API_UNAVAILABLE:
            errorText = "このAPIでは"+gpsToolName+"を利用することはできないため、" + errorText;
            break;
        default:
            errorText = gpsToolName+"に予期せぬエラーが発生したため、" + errorText;
            break;
        }
        return errorText;
    }

    /**
     * Gets the current registration ID for application on GCM service, if there is one.
     * <p>
     * If result is empty, the app needs to register.
     *
     * @return registration ID, or empty string if there is no existing
     *         registration ID.
     */
    public String getRegistrationId() {
        final SharedPreferences prefs = getGCMPreferences();

        // A missing key returns the empty default, which callers treat as "not registered".
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        Log.d("Unity", "registrationId:"+registrationId);

        if (registrationId.isEmpty()) {
            Log.i(TAG, "Registration not found.");
            return "";
        }
        // Check if app was updated; if so, it must clear the registration ID
        // since the existing regID is not guaranteed to work with the new
        // app version.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion();
        if (registeredVersion != currentVersion) {
            Log.i(TAG, "App version changed.");
            return "";
        }
        return registrationId;
    }

    /**
     * Registers the application with GCM servers asynchronously.
     * <p>
     * Stores the registration ID and the app versionCode in the application's
     * shared preferences.
     */

    public void registerInBackground() {
        // Obtained on the calling thread with the application context; the blocking register call
        // happens later inside doInBackground.
        final GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
        Log.d("Unity", "registerInBackground");
        // doInBackground runs off the UI thread because gcm.register does network I/O;
        // onPostExecute only logs the resulting message.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String msg = "";
                try {
                    // On IOException nothing is stored or sent to Unity and there is no retry
                    // here; the next initialize finds no ID and registers again.
                    String regid = gcm.register(projectId);
                    msg = "Device registered, registration ID=" + regid;

                    sendRegistrationIdToBackend();

                    // Save the regid - no need to register again.
                    storeRegistrationId(regid);

                    // AppManager に regid を渡す
                    Log.d("Unity", "regid:"+regid);
                    // Sent only after the ID has been stored, so the next launch can take the
                    // cached path.
                    UnityPlayer.UnitySendMessage("AppManager", "setDeviceToken", regid);
                } catch (IOException ex) {
                    msg = "Error :" + ex.getMessage();
                }
                return msg;
            }

            @Override
            protected void onPostExecute(String msg) {
                Log.i(TAG, msg);
            }

        }.execute(null, null, null);
    }

    /**
     * @return Application's {@code SharedPreferences}.
     */
    private SharedPreferences getGCMPreferences() {
        // The file name is the activity's simple class name, so only an activity of the same class
        // reads back the stored ID.
        return activity.getSharedPreferences(activity.getClass().getSimpleName(),
                Context.MODE_PRIVATE);
    }

    /**
     * @return Application's version code from the {@code PackageManager}.
     */
    private int getAppVersion() {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            // Compared with the stored version in getRegistrationId to detect an app update.
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // The lookup is for this app's own package, so NameNotFoundException is not expected;
            // if it occurs it escapes as an unchecked exception.
            throw new RuntimeException("Could not get package name: " + e);
        }
    }
    /**
     * Does nothing; the registration ID is not sent anywhere.
     */
    private void sendRegistrationIdToBackend() {
    }

    /**
     * Stores the registration ID and the app versionCode in the application's
     * {@code SharedPreferences}.
     *
     * @param regId registration ID
     */
    private void storeRegistrationId(String regId) {
        // Runs on the AsyncTask's background thread.
        final SharedPreferences prefs = getGCMPreferences();
        int appVersion = getAppVersion();
        Log.i(TAG, "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        // The ID and version code are written in one edit, so they are saved as a pair.
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        // commit writes synchronously, which is acceptable here because this runs off the UI
        // thread.
        editor.commit();
    }

}
