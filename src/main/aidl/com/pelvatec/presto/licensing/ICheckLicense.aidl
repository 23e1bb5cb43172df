package com.pelvatec.presto.licensing;

import com.pelvatec.presto.licensing.ILicenseCallback;

interface ICheckLicense {
	void licenseCheck(ILicenseCallback cb);
}
