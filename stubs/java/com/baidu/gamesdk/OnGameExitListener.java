/* Stand-in for the platform SDK's exit callback type. */
package com.baidu.gamesdk;

public interface OnGameExitListener {
	void onGameExit();
}
