/*
 * Stand-in for the licence library, which cannot be had here: reads a licence from a stream.
 */
package com.zaltetia.srvlic.android;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class LicenseClient {

	/** Reads the whole stream as UTF-8; the caller closes it. */
	public ILicense getLicense(InputStream inputStream) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = inputStream.read(buffer)) > 0;) {
			bytes.write(buffer, 0, n);
		}
		final String content = bytes.toString("UTF-8");
		return new ILicense() {
			@Override
			public String getLicenseRequest() {
				return content;
			}
		};
	}
}
