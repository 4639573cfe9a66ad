/*
 * Declares the calls the screens make on SipService, and a binder base that SipService implements.
 * asInterface only casts the binder back to this interface, so it works only while client and
 * service share one process.
 */
package com.normetix.api;

import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

/**
 * The calls that the screens make on SipService.
 */
public interface ISipService {

	void sipStart() throws RemoteException;

	void sipStop() throws RemoteException;

	void accountLogin(long accountId, String username, String password, boolean autoLogin,
			boolean savePassword, boolean sipEncrypt) throws RemoteException;

	void accountLogout() throws RemoteException;

	void forceStopService() throws RemoteException;

	void askThreadedRestart() throws RemoteException;

	/**
	 * The binder that SipService gives; its clients run in the same process.
	 */
	public static abstract class Stub extends Binder implements ISipService {

		public static ISipService asInterface(IBinder binder) {
			return (ISipService) binder;
		}
	}
}
