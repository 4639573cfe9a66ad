package com.normetix.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.normetix.api.ISipService;

public class SipService extends Service {

	private final ISipService.Stub binder = new ISipService.Stub() {
		public void sipStart() {
		}

		public void sipStop() {
		}

		public void accountLogin(long accountId, String username, String password, boolean autoLogin,
				boolean savePassword, boolean sipEncrypt) {
		}

		public void accountLogout() {
		}

		public void forceStopService() {
		}

		public void askThreadedRestart() {
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
}
