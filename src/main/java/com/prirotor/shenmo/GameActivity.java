/*
 * Hosts the Cocos2d-x game screen. Before the base class starts, it loads the native game library,
 * preferring an updated copy under the app's data directory; it then finishes the launcher
 * activity and sets up the ad page, floating window and analytics. Each resume first checks the
 * static SDK-initialised and logged-in flags and finishes the activity if either is false;
 * otherwise it starts the log service and resumes the SDK and analytics. Pause and destroy stop
 * the log service again.
 */
package com.prirotor.shenmo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.Toast;

import com.baidu.gamesdk.ActivityAdPage;
import com.baidu.gamesdk.ActivityAnalytics;
import com.baidu.gamesdk.BDGameSDK;
import com.prirotor.shenmo.log.LogService;
import com.prirotor.shenmo.platform.OthersLogin;
import com.prirotor.shenmo.update.MemoryStatusUtil;
import com.prirotor.shenmo.util.LogUtil;

import java.io.File;

import org.cocos2dx.lib.Cocos2dxActivity;

public class GameActivity extends Cocos2dxActivity
{
	public static Activity context = null;
	//正常退出标志
	public static boolean normal_exit = false;
	public static boolean isStopAndKill = true;

	
	private ActivityAnalytics mActivityAnalytics;
	private ActivityAdPage mActivityAdPage;
	private AlertDialog sdkDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		LogUtil.LogDebug("GameActivity onCreate");
		//置LOGSERVICE创建结束标志
    	LogService.create_flag = false;
    	// Called ahead of super.onCreate, so the native library is loaded before any setup in the
    	// base class runs.
    	loadCLib();
		super.onCreate(savedInstanceState);
		
		// A static reference, so later calls and startLogService use whichever GameActivity was
		// created last; onDestroy clears it.
		context = this;
		//finish MAIN
		if(MainActivity.context != null)
			 MainActivity.context.finish();
		//显示广告view
		mActivityAdPage = new ActivityAdPage(this, new ActivityAdPage.Listener(){
			@Override
			public void onClose() {
				Toast.makeText(getApplicationContext(), "继续游戏", Toast.LENGTH_LONG).show();
			}
		});
		
		//启动浮窗
		OthersLogin.showFloatView(GameActivity.this);
		
		//百度统计日志初始化
		mActivityAnalytics = new ActivityAnalytics(this);
	}
	
	/**
	 * Called on every successful onResume, so the log service runs only while the game is in the
	 * foreground. The intent is built from the static context rather than this.
	 */
	public void startLogService() 
	{
		LogUtil.LogDebug("startLogService ");
		LogService.create_flag = false;
        Intent i = new Intent(); 
        i.setClass(context, LogService.class);
        //启动服务
        startService(i);
	}

	/**
	 * Called from both onPause and onDestroy. A second stop on a service that is not running is a
	 * no-op.
	 */
	public void stopLogService() 
	{
		LogUtil.LogDebug("stopLogService ");
        Intent i = new Intent(); 
        i.setClass(context, LogService.class);
        stopService(i);
	}
	 
	//先从手机上加载游戏更新的库，如果没有找到则加载当前使用的库
	private void loadCLib()
	{
		LogUtil.LogDebug("loadCLib");

		// The updated library is looked up at dataDir/mylibs/libhellocpp.so. If it is missing,
		// System.loadLibrary("hellocpp") loads the libhellocpp.so bundled with the app.
		String libspath = getApplicationInfo().dataDir + "/mylibs/";
		String clientLibPath=libspath+"/libhellocpp.so"; 
		LogUtil.LogDebug("libspath = "+libspath);
		File file=new File(clientLibPath);  
		if(file.exists()){
			System.load(clientLibPath); 
		 }
		else
		{
			System.loadLibrary("hellocpp");
		}
		LogUtil.LogDebug("loadCLib ok");
	}
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	//调节系统音量，主声音
    	AudioManager mAudioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);  
        int currentVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);  
        // Moves the music stream one step per key press and shows the system's volume UI.
        switch(keyCode){  
          case KeyEvent.KEYCODE_VOLUME_UP:  
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume + 1, AudioManager.FLAG_SHOW_UI);  
            break;  
          case KeyEvent.KEYCODE_VOLUME_DOWN:  
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume - 1, AudioManager.FLAG_SHOW_UI);  
            break;  
        }  
        // Every key is reported as handled and none reach super.onKeyDown, including Back.
        return true;  
    }  
	
	@Override 
	protected void onDestroy()
	{
		LogUtil.LogDebug("GameActivity onDestroy");
		//置LOGSERVICE销毁结束标记
    	LogService.destroy_flag = false;
		//关闭服务
		stopLogService();
		super.onDestroy();
		// The reference is cleared only if it still points to this instance, so a newer
		// GameActivity created before this one is destroyed keeps its reference.
		if (context == this) {
			context = null;
		}
	}
	
	@Override
	public void	onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// Landscape is requested again after every configuration change.
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		
		LogUtil.LogDebug("GameActivity onConfigurationChanged");
	}
	
    @Override
    protected void onResume() 
    {
    	super.onResume();
		
		MemoryStatusUtil.checkSDcard(GameActivity.this);
    	
		//如果SDK未初始化完成则退出游戏
		if(OthersLogin.INIT_FLAG == false)
		{
			LogUtil.LogDebug("GameActivity maybe be kill by system ,OthersLogin.INIT_FLAG is false");
			Toast.makeText(this, "重新初始化失败，请重新进入", Toast.LENGTH_LONG).show();
			GameActivity.this.finish();
			return ;
		}
		//如果没有登录信息则退出游戏，需要重新进入
		if(OthersLogin.isLogined == false)
		{
			LogUtil.LogDebug("GameActivity maybe be kill by system ,OthersLogin.isLogined is false");
			Toast.makeText(this, "登录信息丢失，请重新进入", Toast.LENGTH_LONG).show();
			GameActivity.this.finish();
			return ;
		}
		//显示广告
		mActivityAdPage.onResume();
		//开启LOG服务
		startLogService();

		//通知SDK恢复
		BDGameSDK.onResume(this);			
		//日志统计信息
		mActivityAnalytics.onResume();  

    }
    
    @Override
	protected void onPause()
	{
		// Mirrors onResume: destroy_flag is reset before the log service is stopped, then the SDK
		// and analytics are paused.
		super.onPause();
		//置LOGSERVICE销毁结束的标记
		LogService.destroy_flag = false;
		//停止LOG服务
		stopLogService();
		//通知SDK暂停
		BDGameSDK.onPause(this);
		//日志统计信息
		mActivityAnalytics.onPause();  
	}
	
    @Override
    protected void onStop() {
    	super.onStop();
    	// The ad page receives only onResume and onStop from this activity.
    	mActivityAdPage.onStop();
    }


	
	
}
