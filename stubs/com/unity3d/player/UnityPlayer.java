// Stand-in for the Unity engine's player: holds the current activity and logs what Unity would receive.
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class UnityPlayer {
	public static Activity currentActivity;

	public UnityPlayer(Context context) {
	}

	public static void UnitySendMessage(String gameObject, String method, String message) {
		Log.d("UnitySendMessage", gameObject + "." + method + "(" + message + ")");
	}
}
