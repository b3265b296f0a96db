/*
 * Started, unbound service owning one LoadManager; each start intent's extras go to it as a
 * Message, and since onStartCommand runs on the main thread, so do sendMessage and any task
 * CallerRunsPolicy runs there.
 */
package com.pelrolix.service;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;

public class LoadService extends Service {
	
	private LoadManager loadManager;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		loadManager = new LoadManager(getApplicationContext());
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent!=null){
			Bundle bundle = intent.getExtras();
			if(bundle!=null){
				Message msg = new Message();
				msg.setData(bundle);
				loadManager.sendMessage(msg);
			}
		}
        // The system will not recreate the service after a kill just to deliver a null intent.
        return Service.START_NOT_STICKY;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
