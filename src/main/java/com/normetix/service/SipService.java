package com.normetix.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class SipService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
