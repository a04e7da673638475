// Stand-in for Unity's engine: the project's code runs without Unity, and what Unity would
// receive is logged under the tag "Unity" so that it can be read.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
	public static Activity currentActivity;

	public static void UnitySendMessage(String gameObject, String method, String message) {
		Log.i("Unity", gameObject + "." + method + "(" + message + ")");
	}
}
