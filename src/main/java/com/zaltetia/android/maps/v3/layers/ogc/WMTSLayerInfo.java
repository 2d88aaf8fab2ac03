package com.zaltetia.android.maps.v3.layers.ogc;

/**
 * Describes one WMTS layer for GetTile requests. Setters return this so they can be chained.
 */
public class WMTSLayerInfo {
	//服务类型。
	private String service = null;
	
	//服务版本。
	private String version = null;
	
	//图层名称。
	private String layerName = null;
	
	//样式。
	private String style = null;
	
	//图片格式。
	private String format = null;
	
	//切片矩阵集。
	private String tileMatrixSet = null;
	
	/**
	 * A null or empty service becomes "WMTS" and is stored.
	 */
	public String getService() {
		if(service == null || service.length() <= 0)
			service = "WMTS";
		return service;
	}
	
	public WMTSLayerInfo setService(String service) {
		this.service = service;
		return this;
	}

	/**
	 * A null or empty version becomes "1.0.0" and is stored.
	 */
	public String getVersion() {
		if(version == null || version.length() <= 0)
			version = "1.0.0";
		return version;
	}
	
	public WMTSLayerInfo setVersion(String version) {
		this.version = version;
		return this;
	}

	public String getLayerName() {
		return layerName;
	}

	public WMTSLayerInfo setLayerName(String layerName) {
		this.layerName = layerName;
		return this;
	}

	public String getStyle() {
		return style;
	}

	public WMTSLayerInfo setStyle(String style) {
		this.style = style;
		return this;
	}

	public String getFormat() {
		return format;
	}

	public WMTSLayerInfo setFormat(String format) {
		this.format = format;
		return this;
	}

	public String getTileMatrixSet() {
		return tileMatrixSet;
	}

	public WMTSLayerInfo setTileMatrixSet(String tileMatrixSet) {
		this.tileMatrixSet = tileMatrixSet;
		return this;
	}
}
