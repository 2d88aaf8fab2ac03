/*
 * Gives callers outside a Layer a static way to read its renderer, engine and coordinate
 * converter, and to reach its graphic query and tile rendering. attach binds a layer to its map
 * view and engine; the converter is only usable after attach has run, because initConverter is
 * called last.
 */
package com.zaltetia.android.maps.v3.layers;

import com.zaltetia.android.maps.v3.MapView;
import com.zaltetia.android.maps.v3.coordinate.CoordinateConverter;
import com.zaltetia.android.maps.v3.graphics.Graphic;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LayerAccess {
	
	//用于访问对引擎的唯一句柄
	public static org.mapsforge.map.layer.Layer getLayerHandle(Layer layer)
	{
		return layer.renderer;
	}
	
	//用于访问对底层引擎的引用
	public static org.mapsforge.map.android.view.MapView getLayerEngine(Layer layer)
	{
		return layer.engine;
	}
	
	public static void attach(Layer layer, MapView mapView, org.mapsforge.map.android.view.MapView engine)
	{
		layer.mapView = mapView;
		// The engine must be stored before initConverter, since a subclass may build its
		// projection from it (UIGraphicsLayer creates its MapViewProjection from engine).
		layer.engine = engine;
		//通知图层初始化坐标转换器
		layer.initConverter();
	}

	public static CoordinateConverter getCoordinateConverter(Layer layer) {
		return layer.spatialTransform;
	}
	
	public static List<Graphic> queryGraphics(GraphicsLayer graphicsLayer, 
		double minX, double minY, double maxX, double maxY, double distance) {
		// A null layer yields a new empty list instead of an exception, so callers can iterate the
		// result without a null check.
		if (graphicsLayer == null) {
			return new CopyOnWriteArrayList<Graphic>();
		}
		else {
			return graphicsLayer.queryGraphics(minX, minY, maxX, maxY, distance);
		}
	}

	public static byte[] renderTile(DynamicLayer dynamicLayer, 
			int width, int height, double minx, double miny, double maxx, double maxy) {
		return dynamicLayer.renderTile(width, height, minx, miny, maxx, maxy);
	}

	public static void setVisibilityListener(Layer layer, Layer.OnLayerVisibilityChangeListener listener) {
		// A null layer is ignored and no listener is registered.
		if (null != layer)
			layer.setOnVisibilityChangeListener(listener);
	}
	
}
