/*
 * Keeps a static list of release records for the map library, newest first, and formats it as
 * text. The static block builds one VersionRecord per release, fills in its description lines and
 * appends it, so index 0 is the latest release. Every accessor reads that shared list by index.
 * getReleaseInfo joins either the first record or all records into CRLF-separated text.
 */
package com.zaltetia.android.maps.v3.version;

import java.util.ArrayList;

/**
 *	版本类，记录了该地图库的所有版本号、版本类型、版本说明等。
 */
public class Version {
	/**
	 * Filled only by the static block below and never changed afterwards, so insertion order is
	 * the order every index-based getter sees.
	 */
	private static final ArrayList<VersionInfo> versions = new ArrayList<VersionInfo>();
	
	static
	{
		VersionRecord record = null;

		// Records must be added newest first, because getVersion() and the first-only output both
		// read element 0.
		record = new VersionRecord("3.1.0.2","beta");
		record.addDescription("版本说明：");
		record.addDescription("1、优化添加图层和切换图层的运算逻辑，将二者区别对待，防止互相影响造成动态添加图层出现白屏现象");
		record.addDescription("2、增加WMTSLayerEx图层，能够自动获取LayerInfo并加载对应的地图(切片信息需要手动设置)");
		record.addDescription("3、EzMap中增加清空内存缓存的接口：clearMemoryCache");
		record.addDescription("4、EzMapVMLayer中添加刷新本地离线数据接口：refreshLocal");
		versions.add(record);

		record = new VersionRecord("3.1.0.1","beta");
		record.addDescription("版本说明：");
		record.addDescription("1、EzMap新增setMaxTextWidth接口，可设置文本标注最大宽度");
		record.addDescription("2、优化地图切换机制，支持不同坐标系地图无缝切换");
		record.addDescription("3、支持在线纯矢量地图");
		record.addDescription("4、按照栅格边界判断瓦片是否在数据范围内，以此支持多份数据融合(需地图生产工具配合)");
		record.addDescription("5、MapViewDelegate类中增加调试信息开关，此类会被混淆");
		record.addDescription("6、EzMapVMLayer增加了清除缓存接口");
		record.addDescription("7、修正了EzMapVMLayer闪屏bug");
		versions.add(record);

		record = new VersionRecord("3.1.0.0","beta");
		record.addDescription("发布版本：第一个基础版本");
		record.addDescription("功能描述：");
		record.addDescription("1、在线栅格地图加载并显示，提供数据缓存功能");
		record.addDescription("2、离线地图（包括栅格和纯矢量）加载并显示，提供离线地图漫游显示功能");
		record.addDescription("3、多图层叠加显示");
		record.addDescription("4、WMS和WMTS标准图层加载与显示");
		record.addDescription("5、提供内置地图控件，包括放大按钮、缩小按钮、地图比例尺、精准取点器");
		record.addDescription("6、提供多种地图事件监听器，包括地图单击事件、长按事件、地图变化事件、地图覆盖物选取事件");
		record.addDescription("7、提供地图平移、放大、缩小等操作功能，提供手势操作和接口操作两种方式");
		record.addDescription("8、提供地图覆盖物的绘制功能，包括：Marker、文本、折线、折面、圆、矩形等");
		record.addDescription("9、提供地图气泡框显示与控制");
		record.addDescription("10、提供手绘图层，支持点、折线、折面、圆、矩形框的交互绘制和手势绘制");
		record.addDescription("11、提供简易定位图层，方便App直接实现简单的定位绘制功能");
		record.addDescription("12、提供屏幕坐标和地图坐标转换、距离测量、空间关系分析、缓冲区计算、设置地图可见范围等丰富的辅助性功能");
		record.addDescription("13、其他各种地图功能");
		versions.add(record);
	}
	
	/** 获取版本描述 
	 * @param isFircstOnly true,获取最新版本信息,false,获取包括以往版本的所有信息
	 * @return 版本描述文本
	 */
	public static String getReleaseInfo(Boolean isFircstOnly)
	{
		StringBuffer description = new StringBuffer("");
		String line;
		
		// Unboxing the Boolean here means a null argument throws NullPointerException.
		if(isFircstOnly)
		{
			VersionInfo vInfo = versions.get(0);
			
			description.append(vInfo.getVersion() + " " + vInfo.getType());
			description.append("\r\n");
			for(int m=0,n=vInfo.getDescription().length;m<n;m++){
				line = vInfo.getDescription()[m];
				description.append(line);
				description.append("\r\n");
			}
		}
		else
		{
			int size = versions.size();
			VersionInfo vInfo;
						
			for(int i = 0;i<size;i++)
			{
				vInfo = versions.get(i);
				description.append(vInfo.getVersion() + " " + vInfo.getType());
				// Only the newest record gets the current-version marker.
				if(i==0) description.append("(*当前版本*)");
				description.append("\r\n");
				for(int m=0,n=vInfo.getDescription().length;m<n;m++){
					line = vInfo.getDescription()[m];
					// Numbering is 1-based, so a record's first line reads "[1]" followed by its
					// text.
					description.append("[").append(m+1).append("]");
					description.append(line);
					description.append("\r\n");
				}
				// Blank lines separate records but are not added after the last one.
				if(i!=size-1)
					description.append("\r\n\r\n");
			}
		}
		
		return description.toString();
	}
	
	/** 版本号
	 * @return 获取版本号
	 */
	public static String getVersion()
	{
		return versions.get(0).getVersion();
	}
	
	/** 获取版本个数 
	 * @return 获取版本个数
	 */
	public static int getVersionCount()
	{
		return versions.size();
	}
	
	/** 获取版本号 
	 * @param i 第几个版本
	 * @return 获取版本号
	 */
	public static String getVersion(int i)
	{
		// Valid indexes run from 0 (newest) to getVersionCount()-1; any other index throws
		// IndexOutOfBoundsException.
		return versions.get(i).getVersion();
	}
	
	/** 版本描述 
	 * @param i 第几个版本
	 * @return 版本描述
	 */
	public static String[] getVersionDescription(int i)
	{
		return versions.get(i).getDescription();
	}
	
	/** 版本类型 
	 * @param i 第几个版本
	 * @return 版本类型
	 */
	public static String getVersionType(int i)
	{
		return versions.get(i).getType();	
	}
	
	/** 已改正的错误说明 
	 * @param i 第几个版本
	 * @return 已改正的错误说明
	 */
	public static String[] getVersionErrors(int i)
	{
		// The static block adds no errors, so each of the three records returns an empty array
		// here.
		return versions.get(i).getErrors();
	}
}
