package com.pelvatec.presto.licensing;

/** The licence check's answer: exactly one of these is called for each check. */
interface ILicenseCallback {
	void allow();
	void dontAllow();
	void applicationError(String applicationError, String applicationErrorMessage);
	void limitUsage();
	void wrongLockedDevice(String imei, String subscriberId);
	void expiredTestVersion();
}
