/*
 * Stand-in for the game engine's bridge to the game's scripts: each call into the scripts is logged
 * and kept in calls, where a run can read it.
 */
package org.cocos2dx.lib;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Cocos2dxHelper {
	public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

	public static void nativePlatformInvokeScript(int function, String arg1, String arg2) {
		String call = function + "|" + arg1 + "|" + arg2;
		System.out.println("[scripts] " + call);
		calls.add(call);
	}
}
