/*
 * Turns mapsforge tiles into WMTS GetTile key-value request URLs. Service, version, layer, style,
 * format and matrix set come from a WMTSLayerInfo, while column, row and matrix come from the tile
 * itself. Zoom limits and transparency are fixed at construction and only reported back through
 * the TileSource methods.
 */
package com.zaltetia.android.maps.v3.layers.ogc;

import org.mapsforge.core.model.Tile;
import org.mapsforge.map.layer.download.tilesource.TileSource;

import java.net.MalformedURLException;
import java.net.URL;

public class WMTSTileUrlBuilder implements TileSource {
	/**
	 * Reported to the downloader as the limit of concurrent requests for this source.
	 */
	static final int PARALLEL_REQUESTS_LIMIT = 8;
	
	//协议地址。
	protected String baseUrl = null;
	
	//最小层级。
	protected byte minLevel = 0;
	
	//最大层级。
	protected byte maxLevel = 30;
	
	//启用透明。
	protected boolean transparent = false;
	
	//数据源信息。
	protected WMTSLayerInfo layerInfo = null;
	
    /**
     * 构造切片URL 构造器。
     * @param baseUrl：表示切片起始请求地址。
     * @param minLevel：表示切片服务中最小已切层级。
     * @param maxLevel：表示切片服务中最大已切层级。
     * @param transparent：是否启用图片透明。
     */
	public WMTSTileUrlBuilder(String baseUrl, byte minLevel, byte maxLevel, boolean transparent, WMTSLayerInfo layerInfo) {
		this.baseUrl = baseUrl;
		this.minLevel = minLevel;
		this.maxLevel = maxLevel;
		this.transparent = transparent;
		this.layerInfo = layerInfo;
	}
	
	@Override
	public long getDefaultTimeToLive() {
		// Long.MAX_VALUE means downloaded tiles are never treated as expired by age.
		return Long.MAX_VALUE;
	}
	
	@Override
    public int getParallelRequestsLimit() {
		return PARALLEL_REQUESTS_LIMIT;
    }
	
	@Override
	public URL getTileUrl(Tile tile) throws MalformedURLException {
		StringBuilder sb = new StringBuilder();
		
		//服务端地址。
		sb.append(baseUrl);
		// A '?' is appended when the address has no query, a '&' when its query does not end
		// with one.
		if(!baseUrl.endsWith("?") && !baseUrl.endsWith("&"))
			sb.append(baseUrl.contains("?") ? "&" : "?");
		
		//标准服务。
		sb.append("service=");
		sb.append(layerInfo.getService());
		
		//切片请求。
		sb.append("&request=GetTile");
		
		//服务版本。
		sb.append("&version=");
		sb.append(layerInfo.getVersion());
		
		//图层名称。
		sb.append("&layer=");
		sb.append(layerInfo.getLayerName());
		
		//加载样式。
		sb.append("&style=");
		sb.append(layerInfo.getStyle());
		
		//图片格式。
		sb.append("&format=");
		sb.append(layerInfo.getFormat());
		
		//切片集名称。
		sb.append("&TileMatrixSet=");
		sb.append(layerInfo.getTileMatrixSet());
		
		//列序号。
		sb.append("&TileCol=");
		// Tile x maps to TileCol, y to TileRow and the zoom level to TileMatrix, so tile (5, 3) at
		// zoom 4 ends with "&TileCol=5&TileRow=3&TileMatrix=4"; the matrix identifier is sent as
		// the bare level number.
		sb.append(tile.tileX);
		
		//行序号。
		sb.append("&TileRow=");
		sb.append(tile.tileY);
		
		//切片层级。
		sb.append("&TileMatrix=");
        sb.append(tile.zoomLevel);
        URL url = new URL(sb.toString());
        return url;
	}
	
    @Override
    public byte getZoomLevelMax() {
        return maxLevel;
    }

    @Override
    public byte getZoomLevelMin() {
        return minLevel;
    }
    
    @Override
    public boolean hasAlpha() {
        return transparent;
    }
}
