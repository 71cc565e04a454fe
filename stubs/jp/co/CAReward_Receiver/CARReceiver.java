// Stand-in for the CA Reward ad SDK's install receiver: logs the referrer it is handed.
package jp.co.CAReward_Receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class CARReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("CARReceiver", "referrer=" + intent.getStringExtra("referrer"));
	}
}
