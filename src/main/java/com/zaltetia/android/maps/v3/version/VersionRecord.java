/*
 * Holds one release's version number, type, note lines and error lines, and orders records newest
 * first by their numeric version parts. Notes and errors are appended through addDescription and
 * addError and are returned as new arrays.
 */
package com.zaltetia.android.maps.v3.version;

import java.util.ArrayList;

/**
 *	版本信息实现类，用于记录该版本的说明、类型和版本号。按照从新到旧的方式排序该类。
 */
class VersionRecord implements VersionInfo {
	final String version;
	final String type;
	final ArrayList<String> descriptions = new ArrayList<String>();
	final ArrayList<String> errors = new ArrayList<String>();
	
	VersionRecord(final String version,final String versionType)
	{
		this.version = version;
		type = versionType;
	}
	
	public boolean addDescription(String description)
	{
		return descriptions.add(description);
	}
	
	public boolean addError(String error)
	{
		return errors.add(error);
	}

	public String getVersion() 
	{
		return version;
	}

	public String[] getDescription() 
	{
		// The empty array only supplies the element type; toArray returns a new array sized to the
		// list, so changing the returned array does not change the stored list.
		String[] array = new String[]{};
		
		return descriptions.toArray(array);
	}

	
	public int compareVersion(VersionInfo o) 
	{
		// Newest first, comparing the dot-separated parts as numbers, so 3.1.0.10 comes before
		// 3.1.0.9; a missing part counts as 0.
		String[] mine = this.getVersion().split("\\."), theirs = o.getVersion().split("\\.");
		for (int i = 0; i < Math.max(mine.length, theirs.length); i++) {
			int a = i < mine.length ? Integer.parseInt(mine[i]) : 0;
			int b = i < theirs.length ? Integer.parseInt(theirs[i]) : 0;
			if (a != b)
				return Integer.compare(b, a);
		}
		return 0;
	}

	public String[] getErrors() {
		return errors.toArray(new String[]{});
	}

	public String getType() {
		return type;
	}

	@Override
	public int compareTo(VersionInfo o) {
		// Natural ordering uses compareVersion, so sorting a list of records puts the newest
		// version first.
		return compareVersion(o);
	}

}
