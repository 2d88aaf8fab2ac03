/*
 * Static bridge that exposes package-private MapView state, its tile cache, surface view and
 * license flag, to code outside the package, and holds the debug flag that decides whether
 * swallowed exceptions print stack traces.
 */
package com.zaltetia.android.maps.v3;

import org.mapsforge.map.layer.cache.InMemoryTileCache;

/**
 * 地图显示视图辅助类
 *
 */
public class MapViewHelper {
	// --------------------------------------------------
	// 变量（调试模式）
	/** 调试模式. */
	public static boolean debug = true;

	// --------------------------------------------------
	// 方法（getTileProvider，getSurfaceView，setLicenseOk）
	public static InMemoryTileCache getTileProvider(MapView v) {
		return v.tileProvider;
	}

	public static org.mapsforge.map.android.view.MapView getSurfaceView(MapView v) {
		return v.surfaceView;
	}

	public static void setLicenseOk(MapView v) {
		// Only changes the error label if called before MapView.onCreate, which reads the flag
		// once.
		v.licenseOk = true;
	}
}
