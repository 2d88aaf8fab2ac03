/*
 * Requests map images from an OGC WMS server as a dynamic layer. The constructor fixes the spatial
 * reference, the pannable extent and the coordinate transform, and initRenderer attaches a
 * DynamicLayerRenderer. fetchImage builds one GetMap URL from the WMSLayerInfo and the requested
 * box and size, downloads the response and returns its raw bytes. The image size is first clamped
 * to the info's maximums, with the box rebuilt around the map's current center. Missing parameters
 * and network errors both yield null rather than an exception.
 */
package com.zaltetia.android.maps.v3.layers.ogc;

import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.LatLong;

import com.zaltetia.android.maps.v3.MapViewHelper;
import com.zaltetia.android.maps.v3.c.SpatialTransform;
import com.zaltetia.android.maps.v3.g.DrawableUtils;
import com.zaltetia.android.maps.v3.geometry.SpatialReference;
import com.zaltetia.android.maps.v3.layers.DynamicLayer;
import com.zaltetia.android.maps.v3.layers.wmts.DynamicLayerRenderer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.Set;

public final class WMSLayer extends DynamicLayer {
	private WMSLayerInfo layerInfo = null;
	
	public WMSLayer(String url, WMSLayerInfo layerInfo) {
		this(url, layerInfo, null);
	}
	public WMSLayer(String url, WMSLayerInfo layerInfo, SpatialReference defSr) {
		super(url);
		
		//缓存图层信息。
		this.layerInfo = layerInfo;
		
		//初始化空间参考系。
		SpatialReference sr = defSr;
		// Without a given reference the layer falls back to WGS84, and the extent and transform
		// below both come from whichever reference was chosen.
		if(sr == null)
			sr = SpatialReference.create(SpatialReference.WKID_WGS84);
		_setDefaultSpatialReference(sr);
		
		//设置可移动范围。
		_setExtent(sr.getPannableExtent());
		
		spatialTransform = new SpatialTransform(sr.getCoordinateSystemType(), sr.getSemiMajorAxis(),
				sr.getPannableExtent());
	}
	
	@Override
	protected void initRenderer() {
    	renderer = new DynamicLayerRenderer(this);
    	super.initRenderer();
	}
	
	@Override
	protected byte[] fetchImage(int width, int height, double minx, double miny, double maxx, double maxy) {
		//参数校验。
		String baseUrl = getUrl();
		// Returns null without any request when there is no address, no layer info or no visible
		// layer, since a GetMap needs at least one layer name.
		if(baseUrl == null || baseUrl.length() <= 0)
			return null;
		if(layerInfo == null)
			return null;
		String[] lyrs = layerInfo.getVisibleLayers();
		if(lyrs == null || lyrs.length <= 0)
			return null;
		
		//最大图片尺寸校正。
		int iwidth = width;
		int iheight = height;
		int maxWidth = layerInfo.getMaxWidth();
		int maxHeight = layerInfo.getMaxHeight();
		// Clamping applies only when both maximums are positive, so a zero on either side, the
		// WMSLayerInfo default, turns it off.
		if(maxWidth > 0 && maxHeight > 0) {
			if(width > maxWidth || height > maxHeight) {
				iwidth = width;
				if(iwidth > maxWidth)
					iwidth = maxWidth;
				iheight = height;
				if(iheight > maxHeight)
					iheight = maxHeight;
				
				//重新计算请求的边框。
				LatLong center = this.engine.getModel().mapViewPosition.getCenter();
				// The original pixel scale is kept and only the image shrinks: a box 10.24 wide
				// asked at 1024 pixels gives 0.01 per pixel, and that scale goes with the clamped
				// 512-pixel width and the map center into the new box.
				double degreesPerPixel = (maxx - minx) / width;
				BoundingBox requestEnvelope = DrawableUtils.getBoundingBox(center.longitude,
						center.latitude, degreesPerPixel, iwidth, iheight);
				if(requestEnvelope == null)
					return null;
				minx = requestEnvelope.minLongitude;
				miny = requestEnvelope.minLatitude;
				maxx = requestEnvelope.maxLongitude;
				maxy = requestEnvelope.maxLatitude;
			}
		}

		//构造URL地址。
		// A '?' is appended when the address has no query, a '&' when its query does not end
		// with one.
		boolean endsWithQM = baseUrl.endsWith("?") || baseUrl.endsWith("&");
		StringBuilder sb = new StringBuilder();
		sb.append(baseUrl);
		if(!endsWithQM)
			sb.append(baseUrl.contains("?") ? "&" : "?");
		
		sb.append("service=");
		sb.append(layerInfo.getService());
		
		sb.append("&version=");
		sb.append(layerInfo.getVersion());
		
		sb.append("&request=GetMap");
		
        sb.append("&layers=");
        // Names are joined by commas in array order, e.g. {"a","b"} gives layers=a,b.
        for(int ii = 0; ii < lyrs.length; ii++) {
        	String name = lyrs[ii];
        	if(ii > 0)
        		sb.append(",");
        	sb.append(name);
        }
		
        if(layerInfo.getCrs() != null) {
			sb.append("&CRS=");
			sb.append(layerInfo.getCrs());
        }
        
		sb.append("&bbox=");
        sb.append(minx);
        sb.append(",");
        sb.append(miny);
        sb.append(",");
        sb.append(maxx);
        sb.append(",");
        sb.append(maxy);
		
		sb.append("&width=");
        sb.append(iwidth);
        
        sb.append("&height=");
        sb.append(iheight);
        
        sb.append("&format=");
        sb.append(layerInfo.getFormat());
        
        String[] styles = layerInfo.getStyles();
        // Styles are sent only when there is exactly one per layer; otherwise the parameter is
        // left out entirely.
        if(styles != null && styles.length == lyrs.length) {
        	sb.append("&styles=");
        	for(int ii = 0; ii < styles.length; ii++) {
        		String style = styles[ii];
        		if(ii > 0)
        			sb.append(",");
        		sb.append(style);
        	}
        }
        
        // Extra pairs are appended verbatim after the standard parameters, in the map's iteration
        // order.
        Map<String, String> extras = layerInfo.getExtras();
        if(extras != null) {
	        int extraSize = extras.size();
	        if(extraSize > 0) {
	        	Set<String> keys = extras.keySet();
	        	for(String key : keys) {
	        		sb.append("&");
	        		sb.append(key);
	        		sb.append("=");
	        		sb.append(extras.get(key));
	        	}
	        }
        }
		
        //发送请求。
        HttpURLConnection urlConn = null;
        try {
        	URL url = new URL(sb.toString());
	        urlConn = (HttpURLConnection)url.openConnection();
	        urlConn.setDoInput(true);
	        // A 30-second connect and 60-second read timeout bound each request, and the finally
	        // block disconnects on every path.
	        urlConn.setConnectTimeout(30000);
	        urlConn.setReadTimeout(60000);
	        urlConn.setRequestMethod("GET");
	        
	        //等待请求结果。
	        InputStream ins = urlConn.getInputStream();
			byte[] buffer = new byte[2048];
			int bytesRead = 0;
	    	ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	
			//将响应流转为字节并返回。
			while (!Thread.interrupted()) {
				// Reading stops when read reports no more bytes; an interrupt of the calling
				// thread ends the loop with null, and Thread.interrupted also clears that flag.
				bytesRead = ins.read(buffer);
				if (bytesRead <= 0) {
					//IO 结束并返回。
					ins.close();
					byte[] bitmapData = bytes.toByteArray();
			        bytes.close();
			        return bitmapData;
				}
				bytes.write(buffer, 0, bytesRead);
			}
			return null;
        } catch (Exception e) {
            // Any exception, including the IOException getInputStream raises for an HTTP error
            // status, becomes a null result.
            if(MapViewHelper.debug)
            	e.printStackTrace();
            return null;
        } finally {
        	if(urlConn != null)
        		urlConn.disconnect();
        }
	}
	
	@Override
	public void onDestroy() {
		
	}
}
