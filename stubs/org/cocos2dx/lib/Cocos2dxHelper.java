// Stand-in for the Cocos engine's Cocos2dxHelper, which no registry serves: only the member this app calls.
// The engine would post the task to its GL thread; with no engine here it runs the task at once.
package org.cocos2dx.lib;

public class Cocos2dxHelper {
	public static void runOnGLThread(Runnable runnable) {
		runnable.run();
	}
}
