/*
 * Initialises the game SDK once per process, before any activity is created.
 */
package com.prirotor.shenmo;

import android.app.Application;

import com.baidu.gamesdk.BDGameSDK;

public class GameApplication extends Application{

	@Override
	public void onCreate()
	{
		super.onCreate();

		// 初始化SDK
		BDGameSDK.initApplication(GameApplication.this);
			
	}
}
