/*
 * Robolectric tests that drive a MapView through the map API and through simulated touches. They
 * then check both the public answers and the mapsforge engine state behind them: layer manager,
 * model, frame buffer and tile cache. Each test starts from a fresh activity built by MapTestBase,
 * usually through createMap. Time moves only by idling the main looper, so delays such as the
 * layer rebuild debounce or the double-tap window are crossed with explicit idle calls.
 * Screen-to-map checks call settle first, because the conversion follows the drawn frame buffer
 * position.
 */
package com.zaltetia.android.maps.v3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zaltetia.android.maps.v3.geometry.Envelope;
import com.zaltetia.android.maps.v3.geometry.GeoPoint;
import com.zaltetia.android.maps.v3.geometry.SpatialReference;
import com.zaltetia.android.maps.v3.layers.GraphicsLayer;
import com.zaltetia.android.maps.v3.layers.Layer;
import com.zaltetia.android.maps.v3.layers.LayerAccess;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.map.layer.debug.TileCoordinatesLayer;
import org.mapsforge.map.layer.debug.TileGridLayer;
import org.robolectric.RobolectricTestRunner;

/**
 * Robolectric supplies the Android framework classes and the main looper that the idle calls
 * advance.
 */
@RunWith(RobolectricTestRunner.class)
public class MapViewTest extends MapTestBase {

	/**
	 * Builds a graphics layer in WGS84 with the given extent, which may be null.
	 */
	private GraphicsLayer wgs84Layer(Envelope extent) {
		return new GraphicsLayer(SpatialReference.create(SpatialReference.WKID_WGS84), extent);
	}

	@Test
	public void onCreateReportsInitializedAndBuildsTheOverlays() {
		final List<EzMap.OnStatusChangeListener.STATUS> statuses = new ArrayList<>();
		newMapView().setOnStatusChangeListener(statuses::add);
		mapView.onCreate(activity.getApplication(), null);

		assertNotNull(mapView.getMap());
		assertEquals(1, statuses.size());
		assertEquals(EzMap.OnStatusChangeListener.STATUS.INITIALIZED, statuses.get(0));
		assertNotNull(mapView.getMap().getInfoWindow());
		assertSame(mapView, mapView.infoWindowView.getParent());
		assertEquals(View.INVISIBLE, mapView.infoWindowView.getVisibility());
	}

	@Test
	public void licenceIsRefusedWithItsReasonShown() throws Exception {
		File licence = File.createTempFile("licence", ".xml");
		Files.write(licence.toPath(), "<license module=\"EzServiceClient4Android\"/>".getBytes("UTF-8"));
		newMapView().initLicenseAsDevelopement(licence.getPath());
		assertFalse(mapView.licenseOk);
		String reason = mapView.licenseError;
		assertNotNull(reason);

		mapView.initLicenseAsDevelopement(new ByteArrayInputStream(new byte[0]));
		assertFalse(mapView.licenseOk);
		assertEquals(reason, mapView.licenseError);

		mapView.initLicenseAsDevelopement(new File(licence.getPath() + ".missing").getPath());
		assertFalse(mapView.licenseOk);

		// With an empty path, onCreate shows the error view, whose text ends with the stored
		// reason.
		mapView.initLicenseAsDevelopement("");
		mapView.onCreate(activity.getApplication(), null);
		TextView error = mapView.errorView;
		assertEquals(View.VISIBLE, error.getVisibility());
		assertTrue(error.getText().toString().endsWith(mapView.licenseError));
	}

	@Test
	public void layersAreAddedFoundAndRemoved() {
		createMap();
		GraphicsLayer a = wgs84Layer(new Envelope(0, 0, 10, 10));
		GraphicsLayer b = new GraphicsLayer(null, null);
		GraphicsLayer c = wgs84Layer(new Envelope(-20, -5, 5, 30));
		// addLayer and addLayers return the map's layer count afterwards: 1, then 3 because the
		// null entry is skipped. A null array returns 0.
		assertEquals(1, map.addLayer(a));
		assertEquals(3, map.addLayers(new Layer[] { b, null, c }));
		assertEquals(0, map.addLayers(null));

		assertSame(SpatialReference.class, map.getSpatialReference().getClass());
		// The extent is the union of a (0,0,10,10) and c (-20,-5,5,30), which gives
		// (-20,-5,10,30). Layer b, with no extent, changes nothing.
		Envelope extent = map.getExtent();
		assertEquals(-20, extent.getxMin(), 0);
		assertEquals(-5, extent.getyMin(), 0);
		assertEquals(10, extent.getxMax(), 0);
		assertEquals(30, extent.getyMax(), 0);

		assertSame(b, map.getLayer(1));
		assertNull(map.getLayer(7));
		assertSame(c, map.getLayerById(c.getID()));
		assertEquals(3, map.getLayers().length);
		// Each map layer has one engine layer in the mapsforge layer manager.
		assertEquals(3, mapView.surfaceView.getLayerManager().getLayers().size());

		GraphicsLayer first = wgs84Layer(null);
		// A negative index places the layer first, in both the map list and the engine list.
		map.addLayer(first, -2);
		assertSame(first, map.getLayer(0));
		assertSame(LayerAccess.getLayerHandle(first), mapView.surfaceView.getLayerManager().getLayers().get(0));

		// Index 0 removes first, b is removed by reference, and the out-of-range index 9 removes
		// nothing, leaving a and c.
		map.removeLayer(0);
		map.removeLayer(b);
		map.removeLayer(9);
		assertEquals(2, map.getLayers().length);
		assertNull(map.getLayerById(b.getID()));
		assertEquals(2, mapView.surfaceView.getLayerManager().getLayers().size());

		// removeAll empties the engine list as well.
		map.removeAll();
		assertEquals(0, map.getLayers().length);
		assertEquals(0, mapView.surfaceView.getLayerManager().getLayers().size());
	}

	@Test
	public void hidingAndShowingALayerRebuildsTheEngineListAfterTheDebounce() {
		createMap();
		GraphicsLayer a = wgs84Layer(null), b = wgs84Layer(null), c = wgs84Layer(null);
		map.addLayers(new Layer[] { a, b, c });
		org.mapsforge.map.layer.Layer oldHandle = LayerAccess.getLayerHandle(b);

		// Visibility changes are batched. 100 ms after hiding b and a the engine list still has
		// all three layers, and only after a further 500 ms is it rebuilt with c alone.
		b.setVisible(false);
		a.setVisible(false);
		idle(100);
		assertEquals(3, mapView.surfaceView.getLayerManager().getLayers().size());
		idle(500);
		assertEquals(1, mapView.surfaceView.getLayerManager().getLayers().size());
		assertSame(LayerAccess.getLayerHandle(c), mapView.surfaceView.getLayerManager().getLayers().get(0));

		// Showing b again puts it back ahead of c, under a new engine layer object rather than the
		// old handle.
		b.setVisible(true);
		idle(600);
		assertEquals(2, mapView.surfaceView.getLayerManager().getLayers().size());
		assertSame(LayerAccess.getLayerHandle(b), mapView.surfaceView.getLayerManager().getLayers().get(0));
		assertFalse(oldHandle == LayerAccess.getLayerHandle(b));
	}

	@Test
	public void navigationMovesAndZoomsWithinTheLimits() {
		createMap();
		map.addLayer(wgs84Layer(null));
		map.centerAt(new GeoPoint(116.4, 39.9), false);
		assertEquals(116.4, map.getCenter().getX(), 1e-9);
		assertEquals(39.9, map.getCenter().getY(), 1e-9);

		// Zoom limits are truncated to whole levels, and the minimum cannot go below 0: -1 gives
		// 0, 12.9 gives 12, and later 3.7 gives 3.
		map.setMinZoomLevel(-1);
		map.setMaxZoomLevel(12.9f);
		assertEquals(0, map.getMinZoomLevel(), 0);
		assertEquals(12, map.getMaxZoomLevel(), 0);
		map.setMinZoomLevel(3.7f);
		// zoomTo clamps into the limits and drops the fraction: 20.4 gives 12, 1 gives 3, and 7.6
		// gives 7.
		map.zoomTo(20.4f, false);
		assertEquals(12, map.getZoom(), 0);
		map.zoomTo(1, false);
		assertEquals(3, map.getZoom(), 0);
		map.zoomTo(7.6f, false);
		assertEquals(7, map.getZoom(), 0);

		// zoomIn and zoomOut animate, so a second of idling lets each one-level step finish.
		map.zoomIn();
		idle(1000);
		assertEquals(8, map.getZoom(), 0);
		map.zoomOut();
		idle(1000);
		assertEquals(7, map.getZoom(), 0);

		Envelope visible = map.getEnvelopeOfVisibleMap();
		assertTrue(visible.getxMin() < 116.4 && 116.4 < visible.getxMax());
		assertTrue(visible.getyMin() < 39.9 && 39.9 < visible.getyMax());

		// The test expects a one-degree box to fit at zoom 8 on this screen, centred on its middle
		// (116.5, 39.5). A null extent then leaves the centre where it was.
		map.setExtent(new Envelope(116, 39, 117, 40));
		idle(1000);
		assertEquals(8, map.getZoom(), 0);
		assertEquals(116.5, map.getCenter().getX(), 1e-9);
		assertEquals(39.5, map.getCenter().getY(), 1e-9);
		map.setExtent(null);
		map.refreshMap();
		assertEquals(116.5, map.getCenter().getX(), 1e-9);
	}

	@Test
	public void measuresFollowTheLayersProjection() {
		createMap();
		map.addLayer(wgs84Layer(null));
		map.zoomTo(2, false);
		// Equatorial circumference in metres for the WGS84 radius. At zoom 2, four 256 px tiles
		// span it in 1024 px, so the resolution is equator / 1024 metres per pixel.
		double equator = 2 * Math.PI * 6378137;

		assertEquals(equator / 1024, map.getResolution(), 1e-6);
		// Scale converts that resolution at 96 pixels per inch and 0.0254 m per inch.
		assertEquals(map.getResolution() * 96 / 0.0254, map.getScale(), 1e-6);
		map.setMaxZoomLevel(10);
		map.setMinZoomLevel(1);
		// The finest resolution follows the maximum zoom 10 (256 << 10 = 262144 px around the
		// equator). The coarsest follows the minimum zoom 1 (512 px).
		assertEquals(equator / (256 << 10), map.getMinResolution(), 1e-6);
		assertEquals(equator / 512, map.getMaxResolution(), 1e-6);
		map.centerAt(new GeoPoint(0, 60), false);
		// At latitude 60, both the ground resolution and the length of a degree shrink by cos 60 =
		// 0.5, so both expected values are divided by 2.
		assertEquals(equator / 1024 / 2, map.getResolution(), 1e-6);
		assertEquals(equator / 180 / 2, map.degreesToMeters(1), 1e-6);
		// metersToDegrees is expected to take 12.9 m as 12 and divide by the equatorial metres per
		// degree, with no latitude factor.
		assertEquals(12 * 360 / equator, map.metersToDegrees(12.9), 1e-15);

		assertEquals(mapView.getWidth(), map.getScreenWidth());
		assertEquals(mapView.getHeight(), map.getScreenHeight());
		assertTrue(map.getScreenWidth() > 0);
	}

	@Test
	public void screenAndMapPointsRoundTrip() throws Exception {
		createMap();
		map.centerAt(new GeoPoint(10, 20), false);
		map.zoomTo(6, false);
		// settle waits until the frame buffer shows this position, which toScreenPoint and
		// toMapPoint follow.
		settle();
		PointF centre = map.toScreenPoint(new GeoPoint(10, 20));
		assertEquals(map.getScreenWidth() / 2f, centre.x, 0.5);
		assertEquals(map.getScreenHeight() / 2f, centre.y, 0.5);

		// At zoom 6 one pixel spans 360 / 16384 ≈ 0.022 degrees of longitude, so rounding to whole
		// pixels keeps the round trip within 0.02. A point east and north of the centre lands to
		// its right and higher, since screen y grows downward.
		PointF p = map.toScreenPoint(new GeoPoint(11, 21));
		GeoPoint back = map.toMapPoint(new Point(Math.round(p.x), Math.round(p.y)));
		assertEquals(11, back.getX(), 0.02);
		assertEquals(21, back.getY(), 0.02);
		assertTrue(p.x > centre.x && p.y < centre.y);
	}

	@Test
	public void screenShotHasTheFrameBuffersSize() {
		createMap();
		final Bitmap[] shot = new Bitmap[1];
		// shot is read right after the call, so the test expects the callback to run before
		// getMapScreenShot returns, with a bitmap the size of the frame buffer.
		map.getMapScreenShot(bitmap -> shot[0] = bitmap);
		org.mapsforge.core.model.Dimension size = mapView.surfaceView.getFrameBuffer().getDimension();
		assertEquals(size.width, shot[0].getWidth());
		assertEquals(size.height, shot[0].getHeight());
	}

	@Test
	public void controlsAndDisplaySettingsReachTheEngine() {
		// Set before onCreate, the grid option puts a tile-coordinates layer and then a tile-grid
		// layer at the front of the engine list.
		newMapView().setGridLayerVisible(true);
		mapView.onCreate(activity.getApplication(), null);
		map = mapView.getMap();
		org.mapsforge.map.layer.Layers engineLayers = mapView.surfaceView.getLayerManager().getLayers();
		assertTrue(engineLayers.get(0) instanceof TileCoordinatesLayer);
		assertTrue(engineLayers.get(1) instanceof TileGridLayer);

		map.setScaleViewVisible(false);
		assertFalse(mapView.surfaceView.getMapScaleBar().isVisible());
		map.setZoomControlsVisible(false);
		// Hidden zoom controls are INVISIBLE, not GONE.
		assertEquals(View.INVISIBLE, mapView.surfaceView.getMapZoomControls().getVisibility());
		map.setFpsCounterVisible(true);
		assertTrue(mapView.surfaceView.getFpsCounter().isVisible());

		map.setScaleFactor(2.0);
		assertEquals(2.0, map.getScaleFactor(), 0);
		map.setMaxTextWidth(300);
		assertEquals(300, mapView.surfaceView.getModel().displayModel.getMaxTextWidth());
		// A negative text width is ignored, and 300 stays.
		map.setMaxTextWidth(-1);
		assertEquals(300, mapView.surfaceView.getModel().displayModel.getMaxTextWidth());

		// A tile job with a bitmap is put straight into the tile cache, so clearMemoryCache has an
		// entry to drop.
		org.mapsforge.map.layer.queue.Job job = new org.mapsforge.map.layer.queue.Job(
				new org.mapsforge.core.model.Tile(0, 0, (byte) 0, 256), false);
		mapView.tileProvider.put(job,
				org.mapsforge.map.android.graphics.AndroidGraphicFactory.INSTANCE.createTileBitmap(256, false));
		assertTrue(mapView.tileProvider.containsKey(job));
		map.clearMemoryCache();
		assertFalse(mapView.tileProvider.containsKey(job));
	}

	@Test
	public void panningAndPinchingObeyTheGestureSwitches() {
		createMap();
		map.zoomTo(4, false);
		map.setPannableByGesture(false);
		// The map starts at (0, 0), and with panning off the drag leaves it there. The drag rests
		// before lifting, so no fling adds motion.
		drag(200, 200, 100, 150);
		assertEquals(0, map.getCenter().getX(), 1e-9);

		map.setPannableByGesture(true);
		// Dragging the content left and up moves the centre east and south, so x grows and y falls
		// below 0.
		drag(200, 200, 100, 150);
		assertTrue(map.getCenter().getX() > 0);
		assertTrue(map.getCenter().getY() < 0);

		map.setScalableByGesture(false);
		// The detector exists only to be passed to onScale. With scaling off, the listener refuses
		// the step and the zoom stays 4.
		android.view.ScaleGestureDetector detector = new android.view.ScaleGestureDetector(activity,
				mapView.gestureListener);
		assertFalse(mapView.gestureListener.onScale(detector));
		assertEquals(4, map.getZoom(), 0);
	}

	@Test
	public void gesturesReachTheMapListeners() throws Exception {
		createMap();
		map.zoomTo(3, false);
		settle();
		final List<GeoPoint> clicks = new ArrayList<>(), longs = new ArrayList<>(), doubles = new ArrayList<>();
		final List<float[]> changes = new ArrayList<>();
		map.setOnMapClickListener(clicks::add);
		map.setOnMapLongClickListener(longs::add);
		map.setOnMapDoubleClickListener(doubles::add);
		map.setOnMapChangeListener((center, rotate, tilt, zoom) -> changes
				.add(new float[] { (float) center.getX(), rotate, tilt, zoom }));

		// The expected point is read after settle and before any touch, from the same pixel the
		// taps use.
		GeoPoint expected = map.toMapPoint(new Point(100, 120));
		tap(100, 120);
		// After the idle, the lone tap is reported as one click at the map point under that pixel.
		idle(400);
		assertEquals(1, clicks.size());
		assertEquals(expected.getX(), clicks.get(0).getX(), 1e-9);
		assertEquals(expected.getY(), clicks.get(0).getY(), 1e-9);

		// Holding the finger down 800 ms before lifting is a long press, reported at the same
		// point.
		touch(mapView.surfaceView, MotionEvent.ACTION_DOWN, 100, 120, 0);
		touch(mapView.surfaceView, MotionEvent.ACTION_UP, 100, 120, 800);
		assertEquals(1, longs.size());
		assertEquals(expected.getX(), longs.get(0).getX(), 1e-9);

		// Two taps 100 ms apart give one double click and no new single click. The long press
		// added none either, so clicks stays at 1.
		tap(100, 120);
		idle(100);
		tap(100, 120);
		idle(400);
		assertEquals(1, doubles.size());
		assertEquals(expected.getY(), doubles.get(0).getY(), 1e-9);
		assertEquals(1, clicks.size());

		// The change listener receives centre, rotation, tilt and zoom. The last call after the
		// move and zoom carries x 30, no rotation or tilt, and zoom 5. The centre is compared
		// within 1e-4 because it passes through a float here.
		changes.clear();
		map.centerAt(new GeoPoint(30, 10), false);
		map.zoomTo(5, false);
		idle(100);
		float[] last = changes.get(changes.size() - 1);
		assertEquals(30, last[0], 1e-4);
		assertEquals(0, last[1], 0);
		assertEquals(0, last[2], 0);
		assertEquals(5, last[3], 0);
	}

	@Test
	public void pointPickerShowsAtItsPositionAndReportsClicks() throws Exception {
		createMap();
		map.centerAt(new GeoPoint(5, 6), false);
		// With no point given, the picker takes the map centre and shows the info window view.
		map.setPointPickerVisible(true);
		assertEquals(View.VISIBLE, mapView.infoWindowView.getVisibility());
		assertEquals(5, map.getPositionOfPointPicker().getX(), 1e-9);

		TextView info = new TextView(activity);
		info.setText("here");
		// The custom view sits LEFT of the icon, so the icon is the second child of the info
		// window view.
		map.setPointPickerView(info, EzMap.PointPickerViewPosition.LEFT);
		map.setPointPickerDrawable(new android.graphics.drawable.ColorDrawable(0xff0000ff), 0.5f, 1f);
		GeoPoint at = new GeoPoint(7, 8);
		map.setPointPickerVisible(true, at);
		assertSame(mapView.infoWindowView, info.getParent());
		assertSame(at, map.getPositionOfPointPicker());

		PointF screen = map.toScreenPoint(at);
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mapView.infoWindowView.getLayoutParams();
		View icon = mapView.infoWindowView.getChildAt(1);
		// The margins put the icon's anchor (0.5, 1) on the point. Left is x minus the label width
		// and half the icon width. Top is y minus the icon's centring offset in the row and its
		// full height, so the icon's bottom touches the point.
		assertEquals((int) (screen.x - info.getMeasuredWidth() - 0.5f * icon.getMeasuredWidth()), lp.leftMargin);
		assertEquals((int) (screen.y - (mapView.infoWindowView.getMeasuredHeight() - icon.getMeasuredHeight()) / 2
				- icon.getMeasuredHeight()), lp.topMargin);

		final List<GeoPoint> clicked = new ArrayList<>();
		map.setOnPointPickerClickListener(clicked::add);
		// A click reports the picker's point, the very object that was given.
		mapView.infoWindowView.performClick();
		assertEquals(1, clicked.size());
		assertSame(at, clicked.get(0));

		// the pin stays put while the map moves beneath it, and gives the point now under its anchor
		int left = lp.leftMargin;
		// After the 100 px drag, the point under the fixed anchor is expected to lie over a degree
		// east of the old one. Both the picker position and the next click report it.
		drag(200, 200, 100, 150);
		settle();
		assertEquals(left, lp.leftMargin);
		GeoPoint under = map.toMapPoint(new Point((int) screen.x, (int) screen.y));
		assertTrue(under.getX() > at.getX() + 1);
		assertEquals(under.getX(), map.getPositionOfPointPicker().getX(), 1e-9);
		assertEquals(under.getY(), map.getPositionOfPointPicker().getY(), 1e-9);
		mapView.infoWindowView.performClick();
		assertEquals(under.getX(), clicked.get(1).getX(), 1e-9);
		assertEquals(under.getY(), clicked.get(1).getY(), 1e-9);

		// Hiding keeps the last position.
		map.setPointPickerVisible(false);
		assertEquals(View.INVISIBLE, mapView.infoWindowView.getVisibility());
		assertEquals(under.getY(), map.getPositionOfPointPicker().getY(), 1e-9);

		// A null point clears the position, and a click then reports null.
		map.setPointPickerVisible(true, null);
		assertNull(map.getPositionOfPointPicker());
		mapView.infoWindowView.performClick();
		assertNull(clicked.get(2));
	}

	@Test
	public void infoWindowSitsOverItsPoint() {
		createMap();
		InfoWindow window = map.getInfoWindow();
		TextView content = new TextView(activity);
		content.setText("popup");
		GeoPoint point = new GeoPoint(3, 4);
		// With offset (0, 10) the content is centred horizontally on the point, with its bottom 10
		// px above it. The content becomes a direct child of the MapView.
		window.setOffset(0, 10);
		window.show(point, content);
		assertTrue(window.isShowing());
		assertSame(mapView, content.getParent());

		PointF screen = map.toScreenPoint(point);
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) content.getLayoutParams();
		assertEquals((int) (screen.x - content.getMeasuredWidth() / 2), lp.leftMargin);
		assertEquals((int) (screen.y - content.getMeasuredHeight() - 10), lp.topMargin);

		GeoPoint next = new GeoPoint(-3, -4);
		// move changes the point, and refresh repositions the content over it.
		window.move(next);
		window.refresh();
		PointF nextScreen = map.toScreenPoint(next);
		assertEquals((int) (nextScreen.x - content.getMeasuredWidth() / 2), lp.leftMargin);

		final int[] clicks = new int[1];
		window.setOnInfoWindowClickListner(() -> clicks[0]++);
		content.performClick();
		assertEquals(1, clicks[0]);

		window.hide();
		assertFalse(window.isShowing());
		// After hide, a show with a NaN point is refused: the window stays hidden and keeps the
		// previous point.
		window.show(new GeoPoint(Double.NaN, 0));
		assertFalse(window.isShowing());
		assertSame(next, window.getPoint());
	}
}
