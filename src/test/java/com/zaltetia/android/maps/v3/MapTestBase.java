package com.zaltetia.android.maps.v3;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

import stubs.MapServiceServer;

/**
 * A MapView in an Activity, as an app joins it, with helpers to run the UI loop and touch the map.
 */
public abstract class MapTestBase {
	protected Activity activity;
	protected MapView mapView;
	protected EzMap map;

	/** Builds the activity and the MapView; onCreate is the caller's, so settings can go first. */
	protected MapView newMapView() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		mapView = new MapView(activity);
		activity.setContentView(mapView);
		return mapView;
	}

	protected EzMap createMap() {
		newMapView().onCreate(activity.getApplication(), null);
		map = mapView.getMap();
		idle(100);
		return map;
	}

	protected static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Runs the UI loop until condition holds, for at most ten seconds. */
	protected void waitUntil(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			idle(20);
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(100);
		}
		fail("condition not reached");
	}

	/** Waits until the engine has drawn the current map position, which screen-to-map needs. */
	protected void settle() throws InterruptedException {
		final org.mapsforge.map.model.Model model = mapView.surfaceView.getModel();
		waitUntil(() -> model.mapViewPosition.getMapPosition().equals(model.frameBufferModel.getMapPosition()));
	}

	/**
	 * Writes a tile database file as the layers read it: meta_info with the given extent, and one
	 * 256 px tile at (col, row) of zoom in table map_zoom.
	 */
	protected static File createStoreFile(File dir, String name, double xmin, double ymin, double xmax, double ymax,
			int zoom, int col, int row) throws IOException {
		File file = new File(dir, name);
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
		db.execSQL("create table meta_info(name text, displayName text, minLevel integer, maxLevel integer,"
				+ " xmin double, ymin double, xmax double, ymax double, time text, version text, srid integer)");
		db.execSQL("insert into meta_info values(?, ?, 0, 20, ?, ?, ?, ?, '2026', '1', 4326)",
				new Object[] { name, name, xmin, ymin, xmax, ymax });
		db.execSQL("create table map_" + zoom + "(col long, row long, data blob, primary key(col, row))");
		db.execSQL("insert into map_" + zoom + " values(?, ?, ?)",
				new Object[] { col, row, MapServiceServer.png(256, 256, java.awt.Color.GREEN) });
		db.close();
		return file;
	}

	private long downTime;

	/** Sends one touch event, after millis since the last DOWN. */
	protected void touch(View view, int action, float x, float y, long millis) {
		long now = SystemClock.uptimeMillis();
		if (action == MotionEvent.ACTION_DOWN) {
			downTime = now;
		}
		idle(Math.max(0, downTime + millis - now));
		MotionEvent event = MotionEvent.obtain(downTime, downTime + millis, action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	protected void tap(float x, float y) {
		touch(mapView.surfaceView, MotionEvent.ACTION_DOWN, x, y, 0);
		touch(mapView.surfaceView, MotionEvent.ACTION_UP, x, y, 40);
	}

	/** Drags the map without a fling: the finger rests before it is lifted. */
	protected void drag(float fromX, float fromY, float toX, float toY) {
		touch(mapView.surfaceView, MotionEvent.ACTION_DOWN, fromX, fromY, 0);
		touch(mapView.surfaceView, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, (fromY + toY) / 2, 50);
		touch(mapView.surfaceView, MotionEvent.ACTION_MOVE, toX, toY, 100);
		touch(mapView.surfaceView, MotionEvent.ACTION_MOVE, toX, toY, 300);
		touch(mapView.surfaceView, MotionEvent.ACTION_MOVE, toX, toY, 350);
		touch(mapView.surfaceView, MotionEvent.ACTION_UP, toX, toY, 400);
		idle(400);
	}
}
