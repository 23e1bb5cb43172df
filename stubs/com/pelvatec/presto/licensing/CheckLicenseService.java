package com.pelvatec.presto.licensing;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

/**
 * STAND-IN for the app's licence service. Its licence server can't be had here, so this one
 * refuses every check: each licenseCheck answers dontAllow.
 */
public class CheckLicenseService extends Service {
	@Override
	public IBinder onBind(Intent intent) {
		return new ICheckLicense.Stub() {
			@Override
			public void licenseCheck(ILicenseCallback cb) throws RemoteException {
				cb.dontAllow();
			}
		};
	}
}
