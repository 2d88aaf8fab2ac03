/*
 * Stand-in for the licence library's validator, which asks a licence server that cannot be had
 * here: it refuses every licence, with the reason.
 */
package com.zaltetia.srvlic.android.licensevalidate;

import android.content.Context;

import com.zaltetia.srvlic.android.licensevalidate.name.IModuleNameComparer;

public class DefaultLicenseValidator {

	public DefaultLicenseValidator(Context context) {
	}

	public void setNameComparer(IModuleNameComparer nameComparer) {
	}

	/** Always throws: no licence server can confirm the licence. */
	public void validate(String licenseRequest) throws Exception {
		throw new Exception("许可服务器不可用，无法验证许可");
	}
}
