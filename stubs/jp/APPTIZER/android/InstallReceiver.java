// Stand-in for the APPTIZER SDK's install receiver: logs the referrer it is handed.
package jp.APPTIZER.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class InstallReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("InstallReceiver", "referrer=" + intent.getStringExtra("referrer"));
	}
}
