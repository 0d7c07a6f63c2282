/*
 * Applies the game's configured screen orientation to an activity: a fixed setting is requested
 * once in the constructor, while the sensor setting installs a tilt listener that switches between
 * portrait and landscape. enable and disable act only on that listener, so they do nothing when
 * the orientation is fixed.
 */
package com.yy.gamesdk.logic;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.view.OrientationEventListener;

public class ScreenOrientationController {

	private OrientationEventListener mOrientationListener;
	
	public ScreenOrientationController(final Activity activity) {
		if (GameInfoManager.getInstance().getScreenOrientation() == ActivityInfo.SCREEN_ORIENTATION_SENSOR){
			mOrientationListener = new OrientationEventListener(activity) {            
				@Override
				public void onOrientationChanged( int orientation ) {            
					// Angles within 30 degrees of upright select portrait and 230 to 310 select
					// landscape. For example, 270 gives landscape, while 180, 320 or the unknown
					// value -1 leave the current request unchanged.
					if((orientation >=0 && orientation <=30) || orientation >= 330){        
						//切换竖屏       
						activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);    
					}    
					else if(orientation >=230 && orientation <= 310){    
						//切换横屏
						activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);   
					}
				}                
			};   
			mOrientationListener.enable();
		}else {
			activity.setRequestedOrientation(GameInfoManager.getInstance().getScreenOrientation());
		}
	}
	
	public void enable(){
		if (mOrientationListener != null){
			mOrientationListener.enable();
		}
	}
	
	public void disable(){
		if (mOrientationListener != null){
			mOrientationListener.disable();
		}
	}
}
