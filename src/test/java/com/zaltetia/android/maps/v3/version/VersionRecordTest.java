/*
 * Checks that sorting VersionRecord objects puts the newest version first, comparing the dotted
 * parts of each version as numbers.
 */
package com.zaltetia.android.maps.v3.version;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class VersionRecordTest {

	@Test
	public void recordsSortNewestFirstByTheNumbersOfTheirParts() {
		List<VersionRecord> records = Arrays.asList(new VersionRecord("3.1.0.9", "beta"),
				new VersionRecord("3.1.0.10", "beta"), new VersionRecord("3.2", "beta"));
		Collections.sort(records);
		assertEquals("3.2", records.get(0).getVersion());
		assertEquals("3.1.0.10", records.get(1).getVersion());
		assertEquals("3.1.0.9", records.get(2).getVersion());
	}
}
