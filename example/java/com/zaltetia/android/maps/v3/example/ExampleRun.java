package com.zaltetia.android.maps.v3.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.zaltetia.android.maps.v3.EzMap;
import com.zaltetia.android.maps.v3.MapViewHelper;

import java.time.Duration;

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
public class ExampleRun {

	@Test
	public void run() throws Exception {
		try (MapServiceServer server = new MapServiceServer("roads")) {
			Intent intent = new Intent().putExtra("services", server.url(""));
			ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class, intent)
					.setup();
			ExampleActivity activity = controller.get();
			EzMap map = activity.mapView.getMap();
			View surface = MapViewHelper.getSurfaceView(activity.mapView);
			map.zoomTo(2, false);
			waitForTiles(server);

			touch(surface, MotionEvent.ACTION_DOWN, 200, 200, 0);
			touch(surface, MotionEvent.ACTION_MOVE, 150, 180, 50);
			touch(surface, MotionEvent.ACTION_MOVE, 100, 160, 100);
			// held still before it is lifted, so the pan ends without a fling
			touch(surface, MotionEvent.ACTION_MOVE, 100, 160, 300);
			touch(surface, MotionEvent.ACTION_MOVE, 100, 160, 350);
			touch(surface, MotionEvent.ACTION_UP, 100, 160, 400);
			idle(500);
			waitForTiles(server);

			touch(surface, MotionEvent.ACTION_DOWN, 160, 200, 0);
			touch(surface, MotionEvent.ACTION_UP, 160, 200, 40);
			idle(500);

			System.out.println("centre: " + map.getCenter() + ", zoom: " + map.getZoom());
			System.out.println("tiles served: EzMap " + server.count(MapServiceServer.EZMAP) + ", WMTS "
					+ server.count(MapServiceServer.GET_TILE));
			System.out.println("tapped: " + activity.tapped);
			controller.pause().stop().destroy();
		}
	}

	private static void waitForTiles(MapServiceServer server) throws InterruptedException {
		int served = -1;
		for (int i = 0; i < 50 && served != server.count(MapServiceServer.EZMAP) + server.count(MapServiceServer.GET_TILE); i++) {
			served = server.count(MapServiceServer.EZMAP) + server.count(MapServiceServer.GET_TILE);
			Thread.sleep(200);
			idle(100);
		}
	}

	private static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private static long downTime;

	private static void touch(View view, int action, float x, float y, long after) {
		long now = SystemClock.uptimeMillis();
		if (action == MotionEvent.ACTION_DOWN) {
			downTime = now;
		}
		idle(Math.max(0, downTime + after - now));
		MotionEvent event = MotionEvent.obtain(downTime, downTime + after, action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}
}
