/*
 * Holds the GetMap parameters a WMSLayer reads on each fetch, with chainable setters for the fixed
 * ones and a lazily created map of extra query parameters.
 */
package com.zaltetia.android.maps.v3.layers.ogc;

import java.util.HashMap;
import java.util.Map;

public class WMSLayerInfo {
	//服务类型。
	private String service = null;
	
	//服务版本。
	private String version = null;
	
	//响应图片格式。
	private String format = null;
	
	//空间参考系。
	private String crs = null;
	
	//呈现图层名称。
	private String[] visibleLayers = null;
	
	//呈现风格。
	private String[] styles = null;
	
	//最大图片尺寸。
	private int maxWidth = 0;
	/**
	 * Zero, the default, in either this or maxWidth disables size clamping in WMSLayer.
	 */
	private int maxHeight = 0;
	
	//其它参数。
	private Map<String, String> extras = null;
	
	public String getService() {
		// A null or empty service is replaced by "WMS" and stored, so the default sticks after the
		// first read.
		if(service == null || service.length() <= 0)
			service = "WMS";
		return service;
	}
	
	public WMSLayerInfo setService(String service) {
		this.service = service;
		return this;
	}

	public String getVersion() {
		// Same rule as getService, with "1.3.0" as the default version.
		if(version == null || version.length() <= 0)
			version = "1.3.0";
		return version;
	}
	
	public WMSLayerInfo setVersion(String version) {
		this.version = version;
		return this;
	}
	
	public String getFormat() {
		return format;
	}
	
	public WMSLayerInfo setFormat(String format) {
		this.format = format;
		return this;
	}
	
	public String[] getVisibleLayers() {
		return visibleLayers;
	}
	
	public WMSLayerInfo setVisibleLayers(String[] lyrs) {
		this.visibleLayers = lyrs;
		return this;
	}

	public String getCrs() {
		return crs;
	}

	public WMSLayerInfo setCrs(String crs) {
		this.crs = crs;
		return this;
	}
	
	public String[] getStyles() {
		return styles;
	}
	
	public WMSLayerInfo setStyles(String[] styles) {
		this.styles = styles;
		return this;
	}
	
	public int getMaxWidth() {
		return maxWidth;
	}

	public WMSLayerInfo setMaxWidth(int maxWidth) {
		this.maxWidth = maxWidth;
		return this;
	}

	public int getMaxHeight() {
		return maxHeight;
	}

	public WMSLayerInfo setMaxHeight(int maxHeight) {
		this.maxHeight = maxHeight;
		return this;
	}

	public void addExtra(String key, String val) {
		// Null keys or values are ignored, the map is created on first use, and a repeated key
		// replaces its earlier value.
		if(key != null && val != null) {
			if(extras == null)
				extras = new HashMap<String, String>();
			extras.put(key, val);
		}
	}
	
	public String removeExtra(String key) {
		if(key != null && extras != null)
			return extras.remove(key);
		return null;
	}
	
	/**
	 * Returns the live map, which is null until the first addExtra.
	 */
	public Map<String, String> getExtras() {
		return extras;
	}
}
