/*
 * Reacts to boot and package add, replace or change broadcasts by making sure NotificationService
 * is running. Any other action is ignored. It scans the running services for the service's class
 * name, and starts it with the NOTI action only when it is not found.
 */
package org.cocos2dx.lua;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class MyBroadcastReceiver extends BroadcastReceiver {
	 
	@Override
	public void onReceive(Context context, Intent intent) {

		Log.i("wc", "..onReceive..0914");
		
		//只处理以下action.
		String[] action={"android.intent.action.BOOT_COMPLETED","android.intent.action.PACKAGE_REPLACED","android.intent.action.PACKAGE_ADDED","android.intent.action.PACKAGE_CHANGED"};
		boolean is_filtered = false;
		
		for (int i = 0; i < action.length; i++) {
			// The loop has no break, but a single match is enough to set the flag. Duplicate
			// matches change nothing.
			if(intent.getAction().equals(action[i])){
				is_filtered = true;
			}
		}
		
		
		if(is_filtered){
			//检查服务是否正在运行。
			boolean isServiceRunning = false;  
			ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);  
			// Each start of NotificationService restarts its polling thread, so the service is
			// started only when it is not already listed as running.
			for (RunningServiceInfo service :  
				manager.getRunningServices(Integer.MAX_VALUE)) {  
			// Matching is by fully qualified class name, so renaming or moving NotificationService
			// needs this string changed too.
			if("org.cocos2dx.lua.NotificationService".equals(service.service.getClassName())) {   
					isServiceRunning = true;  
					Log.i("wc", "http   runing...");
					
					}  
			}  
			
			 if (!isServiceRunning) { 
				 Intent i1 = new Intent(context,NotificationService.class);  
				 i1.setAction(NotificationService.NOTI);  
				 i1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
				 context.startService(i1);
				 Log.i("wc", "not isServiceRunning");
				 
           
            }
			 else{
				 Log.i("wc", "isServiceRunning");
			 } 
		}
		
		
	}
 
}
