/*
 * Stand-in for the licence library, which cannot be had here: a licence as LicenseClient read it.
 */
package com.zaltetia.srvlic.android;

public interface ILicense {
	/** The licence content that a validator checks. */
	String getLicenseRequest();
}
