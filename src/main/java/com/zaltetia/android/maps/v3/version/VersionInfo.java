package com.zaltetia.android.maps.v3.version;

/**
 *	版本信息
 */
public interface VersionInfo extends Comparable<VersionInfo>{
	/** 获取版本描述
	 * @return 版本描述
	 */
	String[] getDescription();
	
	/** 获取版本号
	 * @return 版本号
	 */
	String getVersion();
	
	/** 错误改正说明
	 * @return 错误改正说明
	 */
	String[] getErrors();
	
	/** 版本类型
	 * @return 版本类型
	 */
	String getType();
}
