/*
 * Fans one broadcast out to three receivers: each intent the system delivers is passed to
 * InstallReceiver, CARReceiver and InstallReferrerReceiver in that order, each given the
 * application context. The three are created once in the constructor and reused for every
 * broadcast this instance handles.
 */
package jp.co.dravalor.lib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tapjoy.InstallReferrerReceiver;

import jp.APPTIZER.android.InstallReceiver;
import jp.co.CAReward_Receiver.CARReceiver;

public class ExternInstallReceiver extends BroadcastReceiver {

	private InstallReceiver  mAPT_InstallReceiver;
	private CARReceiver mCAReward_InstallReceiver;
	private InstallReferrerReceiver mTapjoy_InstallReceiver;

	public ExternInstallReceiver()
	{
		mAPT_InstallReceiver = new InstallReceiver();
		mCAReward_InstallReceiver = new CARReceiver();
		//<<< TapJoy
		mTapjoy_InstallReceiver = new InstallReferrerReceiver();
	}

    @Override
    public void onReceive(Context context, Intent intent) {
      // The calls run in sequence, so an exception from an earlier receiver keeps the later ones
      // from seeing this intent.
      mAPT_InstallReceiver.onReceive(context.getApplicationContext(), intent);
      mCAReward_InstallReceiver.onReceive(context.getApplicationContext(), intent);
      mTapjoy_InstallReceiver.onReceive(context.getApplicationContext(), intent);
    }

}
