/*
 * Drives ExampleActivity under Robolectric against a local map service server that serves "roads".
 * The server's base URL is handed over as the "services" extra, and setup() takes the activity
 * through create, start and resume. The test then zooms to level 2, drags and taps, waiting for
 * tile traffic to stop between steps, and prints the map centre, the zoom, the tile counts and the
 * tapped point. The controller tears the activity down inside the try block, so the server closes
 * only after the MapView is destroyed.
 */
package com.zaltetia.android.maps.v3.example;

import android.content.Intent;

import com.zaltetia.android.maps.v3.EzMap;
import com.zaltetia.android.maps.v3.MapTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.MapServiceServer;

/**
 * Runs ExampleActivity under Robolectric against the stand-in map services: lays it out, waits for
 * tiles, pans, taps once and prints what came back.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun extends MapTestBase {

	@Test
	public void run() throws Exception {
		try (MapServiceServer server = new MapServiceServer("roads")) {
			// url("") yields the bare base URL; the activity appends "/wmts" itself for the WMTS
			// layer.
			Intent intent = new Intent().putExtra("services", server.url(""));
			ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class, intent)
					.setup();
			ExampleActivity example = controller.get();
			mapView = example.mapView;
			EzMap map = mapView.getMap();
			map.zoomTo(2, false);
			// Without this wait, the drag could start while the zoom's tiles are still loading.
			waitForTiles(server);

			drag(200, 200, 100, 160);
			waitForTiles(server);
			settle();
			tap(160, 200);
			idle(500);

			System.out.println("centre: " + map.getCenter() + ", zoom: " + map.getZoom());
			System.out.println("tiles served: EzMap " + server.count(MapServiceServer.EZMAP) + ", WMTS "
					+ server.count(MapServiceServer.GET_TILE));
			System.out.println("tapped: " + example.tapped);
			// The activity is paused, stopped and destroyed before the try block closes the
			// server.
			controller.pause().stop().destroy();
		}
	}

	/** Waits until the server has served no new tile for a while. */
	private static void waitForTiles(MapServiceServer server) throws InterruptedException {
		int served = -1;
		// The loop stops once a pass sees the same total as the previous pass, or after 50 passes.
		// For example, served starts at -1; counts of 4, then 9, then 9 again end the loop after
		// two passes. The first check always differs because served starts at -1.
		for (int i = 0; i < 50 && served != server.count(MapServiceServer.EZMAP) + server.count(MapServiceServer.GET_TILE); i++) {
			served = server.count(MapServiceServer.EZMAP) + server.count(MapServiceServer.GET_TILE);
			Thread.sleep(200);
			idle(100);
		}
	}
}
