// Stand-in for the Cocos engine's JavaScript bridge, which no registry serves: only the member this app calls.
// The engine would evaluate the script in the game; with no engine here it writes the script to the log.
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxJavascriptJavaBridge {
	public static final String TAG = "Cocos2dxJavascriptJavaBridge";

	public static void evalString(String value) {
		Log.d(TAG, value);
	}
}
