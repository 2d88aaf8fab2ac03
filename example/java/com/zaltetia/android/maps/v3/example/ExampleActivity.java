/*
 * Builds a map screen inside a MapView and forwards the activity lifecycle to it. mapView.onCreate
 * runs before the map is fetched. The layers are added in this order: a tiled base layer read from
 * the "services" URL and cached under the app's cache directory, a WMTS layer asking for "roads",
 * and a graphics layer holding a red circle marker and a blue two-point line. A click listener
 * keeps the last tapped map point in tapped. In onPause and onDestroy the MapView is told before
 * super runs; in onResume it is told after super.
 */
package com.zaltetia.android.maps.v3.example;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;

import com.zaltetia.android.maps.v3.EzMap;
import com.zaltetia.android.maps.v3.MapView;
import com.zaltetia.android.maps.v3.geometry.Coordinate;
import com.zaltetia.android.maps.v3.geometry.GeoLineString;
import com.zaltetia.android.maps.v3.geometry.GeoPoint;
import com.zaltetia.android.maps.v3.graphics.Graphic;
import com.zaltetia.android.maps.v3.layers.GraphicsLayer;
import com.zaltetia.android.maps.v3.layers.ezmap.EzMapTiledLayerGeog2010;
import com.zaltetia.android.maps.v3.layers.ogc.WMTSLayer;
import com.zaltetia.android.maps.v3.layers.ogc.WMTSLayerInfo;
import com.zaltetia.android.maps.v3.symbol.SimpleLineSymbol;
import com.zaltetia.android.maps.v3.symbol.SimpleMarkerSymbol;

/**
 * An app's map screen: an EzMap base layer, a WMTS overlay and a graphics layer with a marker and a
 * line. The intent extra "services" names the map services' base URL.
 */
public class ExampleActivity extends Activity {
	/**
	 * Package-private so ExampleRun can reach the map through the activity.
	 */
	MapView mapView;
	/**
	 * Null until the first tap; each tap overwrites it, and ExampleRun prints it.
	 */
	GeoPoint tapped;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mapView = new MapView(this);
		setContentView(mapView);
		mapView.onCreate(getApplication(), savedInstanceState);

		String services = getIntent().getStringExtra("services");
		String cacheDir = getCacheDir().getAbsolutePath();
		EzMap map = mapView.getMap();
		map.addLayer(new EzMapTiledLayerGeog2010(services, cacheDir + "/ezmap"));
		// Requests go to services + "/wmts"; the layer info's other values come from its getters'
		// defaults ("WMTS", "1.0.0").
		map.addLayer(new WMTSLayer(services + "/wmts", new WMTSLayerInfo().setLayerName("roads")
				.setStyle("default").setFormat("image/png").setTileMatrixSet("grid"), "wmts.cache", cacheDir));

		// With a null reference the layer builds no converter, so the base layer added above sets
		// the map's spatial reference.
		GraphicsLayer graphics = new GraphicsLayer(null, null);
		// x is longitude and y is latitude, so this point sits at 116.39 east, 39.91 north.
		graphics.addGraphic(new Graphic(new GeoPoint(116.39, 39.91),
				new SimpleMarkerSymbol(Color.RED, 12, SimpleMarkerSymbol.STYLE.CIRCLE)));
		graphics.addGraphic(new Graphic(new GeoLineString(new Coordinate[] { new Coordinate(116.0, 39.5),
				new Coordinate(117.0, 40.2) }), new SimpleLineSymbol(Color.BLUE, 3)));
		map.addLayer(graphics);

		map.setOnMapClickListener(new EzMap.OnMapClickListener() {
			@Override
			public void onMapClick(GeoPoint point) {
				// Runs on every map click, so only the most recent point survives.
				tapped = point;
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		mapView.onResume();
	}

	@Override
	protected void onPause() {
		mapView.onPause();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		mapView.onDestroy();
		super.onDestroy();
	}
}
