/* Stand-in for the game engine's activity: a plain Activity (the engine's GL view is not rebuilt). */
package org.cocos2dx.lib;

import android.app.Activity;

public class Cocos2dxActivity extends Activity {
}
