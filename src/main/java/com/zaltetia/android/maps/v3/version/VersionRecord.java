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
		// toArray fills a new array on each call, so callers can change the result without
		// affecting the record.
		String[] array = new String[]{};
		
		return descriptions.toArray(array);
	}

	
	public int compareVersion(VersionInfo o) 
	{
		return o.getVersion().compareToIgnoreCase(this.getVersion());
	}

	public String[] getErrors() {
		return errors.toArray(new String[]{});
	}

	public String getType() {
		return type;
	}

	@Override
	public int compareTo(VersionInfo o) {
		return compareVersion(o);
	}

}
