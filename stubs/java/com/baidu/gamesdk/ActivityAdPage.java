/* Stand-in for the platform SDK's ad page: it says when it shows; the player's close reaches the listener. */
package com.baidu.gamesdk;

import android.app.Activity;

public class ActivityAdPage {
	public interface Listener {
		void onClose();
	}

	public final Listener listener;

	public ActivityAdPage(Activity activity, Listener listener) {
		this.listener = listener;
	}

	public void onResume() {
		BDGameSDK.say("ad page shown");
	}

	public void onStop() {
	}
}
