/*
 * Robolectric tests that put overlay layers on the map that createMap builds, then check what the
 * layers request, draw and report. The WMS test reads back the GetMap queries recorded by a local
 * MapServiceServer and compares them with the layer info and the visible envelope. The graphics
 * test adds one graphic per symbol kind and queries them by box. It then draws them once on an
 * off-screen canvas while the engine's drawing is paused, and taps the point. The two
 * UIGraphicsLayer tests feed taps or touch strokes into a drawing mode and read the WKT strings
 * and radii that its paint-finished listener collects, in finish order.
 */
package com.zaltetia.android.maps.v3.layers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;

import com.zaltetia.android.maps.v3.EzMap;
import com.zaltetia.android.maps.v3.MapTestBase;
import com.zaltetia.android.maps.v3.MapViewHelper;
import com.zaltetia.android.maps.v3.geometry.Coordinate;
import com.zaltetia.android.maps.v3.geometry.Envelope;
import com.zaltetia.android.maps.v3.geometry.GeoCircle;
import com.zaltetia.android.maps.v3.geometry.GeoLineString;
import com.zaltetia.android.maps.v3.geometry.GeoLinearRing;
import com.zaltetia.android.maps.v3.geometry.GeoPoint;
import com.zaltetia.android.maps.v3.geometry.GeoPolygon;
import com.zaltetia.android.maps.v3.geometry.Geometry;
import com.zaltetia.android.maps.v3.geometry.GeometryCollection;
import com.zaltetia.android.maps.v3.geometry.SpatialReference;
import com.zaltetia.android.maps.v3.graphics.BitmapDescriptor;
import com.zaltetia.android.maps.v3.graphics.Circle;
import com.zaltetia.android.maps.v3.graphics.Graphic;
import com.zaltetia.android.maps.v3.layers.ogc.WMSLayer;
import com.zaltetia.android.maps.v3.layers.ogc.WMSLayerInfo;
import com.zaltetia.android.maps.v3.symbol.PictureMarkerSymbol;
import com.zaltetia.android.maps.v3.symbol.SimpleFillSymbol;
import com.zaltetia.android.maps.v3.symbol.SimpleLineSymbol;
import com.zaltetia.android.maps.v3.symbol.SimpleMarkerSymbol;
import com.zaltetia.android.maps.v3.symbol.TextSymbol;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.robolectric.RobolectricTestRunner;

import stubs.MapServiceServer;

@RunWith(RobolectricTestRunner.class)
public class OverlayLayersTest extends MapTestBase {
	/**
	 * Spatial reference passed to every layer built here, so layer coordinates are plain longitude
	 * and latitude.
	 */
	private static final SpatialReference WGS84 = SpatialReference.create(SpatialReference.WKID_WGS84);

	/**
	 * Returns the first recorded GetMap query whose layers parameter equals the given comma-joined
	 * list, or null while none has arrived. For example, "roads,rivers" matches the request of the
	 * layer whose info lists roads then rivers.
	 */
	private Map<String, String> getMap(MapServiceServer server, String layers) {
		for (Map<String, String> q : server.requests(MapServiceServer.GET_MAP)) {
			if (layers.equals(q.get("layers"))) {
				return q;
			}
		}
		return null;
	}

	@Test
	public void wmsLayerRequestsTheViewAsInfoSays() throws Exception {
		// try-with-resources closes the server even when an assertion fails.
		try (MapServiceServer server = new MapServiceServer()) {
			createMap();
			// The view is centred and zoomed before any layer is added, so the bbox the layers
			// request describes this view.
			map.centerAt(new GeoPoint(10, 20), false);
			map.zoomTo(4, false);
			final List<EzMap.OnStatusChangeListener.STATUS> statuses = new ArrayList<>();
			WMSLayerInfo info = new WMSLayerInfo().setVisibleLayers(new String[] { "roads", "rivers" })
					.setStyles(new String[] { "s1", "s2" }).setFormat("image/png").setCrs("EPSG:4326");
			// The token extra is expected back as its own query parameter, checked below.
			info.addExtra("token", "t1");
			info.addExtra("delay", "1000");
			// The URL already carries map=world in its query, and the assertion on "map" checks
			// that it survives next to the layer's own parameters.
			WMSLayer layer = new WMSLayer(server.url("/wms?map=world"), info);
			layer.setOnStatusChangeListener(statuses::add);
			// This info caps the image at 100 by 50 and sets neither format nor crs. The
			// assertions below expect no styles or crs key in its request.
			WMSLayerInfo clamped = new WMSLayerInfo().setVisibleLayers(new String[] { "towns" })
					.setStyles(new String[] { "a", "b" }).setMaxWidth(100).setMaxHeight(50);
			org.mapsforge.map.android.view.MapView engine = MapViewHelper.getSurfaceView(mapView);
			AtomicInteger frames = new AtomicInteger();
			// Counts every notification of the frame buffer model, so a new frame can be detected
			// after the requests.
			engine.getModel().frameBufferModel.addObserver(frames::incrementAndGet);
			map.addLayer(layer);
			// Built with a URL ending in "?" and an explicit WGS84 reference instead of a crs in
			// the info.
			map.addLayer(new WMSLayer(server.url("/wms?"), clamped, WGS84));
			// Both layers must have sent their GetMap before the frame count is read below.
			waitUntil(() -> getMap(server, "roads,rivers") != null && getMap(server, "towns") != null);
			// the delayed image arrives after the frames that the layers' adding drew, and is drawn
			int drawn = frames.get();
			// drawn is read only after both requests exist, so only a later frame ends the wait.
			waitUntil(() -> frames.get() > drawn);

			assertEquals(EzMap.OnStatusChangeListener.STATUS.LAYER_LOADED, statuses.get(0));
			Map<String, String> q = getMap(server, "roads,rivers");
			assertEquals("WMS", q.get("service"));
			assertEquals("1.3.0", q.get("version"));
			assertEquals("EPSG:4326", q.get("crs"));
			assertEquals("s1,s2", q.get("styles"));
			assertEquals("t1", q.get("token"));
			assertEquals("world", q.get("map"));
			// Without a cap the requested size equals the frame buffer's pixel size.
			assertEquals(String.valueOf(engine.getFrameBuffer().getDimension().width), q.get("width"));
			assertEquals(String.valueOf(engine.getFrameBuffer().getDimension().height), q.get("height"));
			// Indexes 0 and 2 are compared with x and 1 and 3 with y. The requested box must
			// contain the visible envelope, not equal it.
			String[] bbox = q.get("bbox").split(",");
			Envelope visible = map.getEnvelopeOfVisibleMap();
			assertTrue(Double.parseDouble(bbox[0]) <= visible.getxMin() && Double.parseDouble(bbox[2]) >= visible.getxMax());
			assertTrue(Double.parseDouble(bbox[1]) <= visible.getyMin() && Double.parseDouble(bbox[3]) >= visible.getyMax());

			Map<String, String> c = getMap(server, "towns");
			// The caps of 100 and 50 replace the frame buffer size.
			assertEquals("100", c.get("width"));
			assertEquals("50", c.get("height"));
			assertFalse(c.containsKey("styles"));
			assertFalse(c.containsKey("crs"));
		}
	}

	/**
	 * Shortens building a Graphic from a geometry and a symbol.
	 */
	private static Graphic graphic(Geometry geometry, com.zaltetia.android.maps.v3.symbol.Symbol symbol) {
		return new Graphic(geometry, symbol);
	}

	@Test
	public void graphicsLayerDrawsEveryKindAndTakesTaps() throws Exception {
		createMap();
		map.zoomTo(3, false);
		final List<GeoPoint> taps = new ArrayList<>();
		// The override records the map point of each tap and returns true, so the tap test below
		// only has to count entries.
		GraphicsLayer layer = new GraphicsLayer(WGS84, null) {
			@Override
			public boolean onSingleTap(GeoPoint point, PointF screenPoint) {
				taps.add(point);
				return true;
			}
		};
		GeoPoint p = new GeoPoint(10, 10);
		// One marker per style, all at p, each 10 plus the style's ordinal pixels, so each style
		// is drawn at a different size.
		for (SimpleMarkerSymbol.STYLE style : SimpleMarkerSymbol.STYLE.values()) {
			layer.addGraphic(graphic(p, new SimpleMarkerSymbol(Color.RED, 10 + style.ordinal(), style)
					.setOutline(new SimpleLineSymbol(Color.BLACK, 1))));
		}
		Bitmap picture = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
		layer.addGraphic(graphic(p, new PictureMarkerSymbol(new BitmapDescriptor(picture)).setAnchor(0.5f, 1f)));
		layer.addGraphic(graphic(p, new TextSymbol("label", Color.BLACK, 12, Color.WHITE)));
		// Three corners of a square, used open as a line and passed to GeoLinearRing for the
		// polygons.
		Coordinate[] square = { new Coordinate(0, 0), new Coordinate(20, 0), new Coordinate(20, 20) };
		layer.addGraphic(graphic(new GeoLineString(square), new SimpleLineSymbol(Color.BLUE, 2)));
		// The NULL line and fill styles are drawn too, so invisible symbols also pass through draw
		// without printing errors.
		layer.addGraphic(graphic(new GeoLineString(square), new SimpleLineSymbol(Color.BLUE, 2)
				.setStyle(SimpleLineSymbol.STYLE.NULL)));
		layer.addGraphic(graphic(new GeoPolygon(new GeoLinearRing(square)),
				new SimpleFillSymbol(Color.GREEN, new SimpleLineSymbol(Color.BLACK, 1))));
		layer.addGraphic(graphic(new GeoPolygon(new GeoLinearRing(square)),
				new SimpleFillSymbol(Color.GREEN).setStyle(SimpleFillSymbol.STYLE.NULL)));
		layer.addGraphic(new Circle(p, 2, Color.YELLOW, Color.BLACK, 1));
		layer.addGraphic(graphic(new GeometryCollection(new Geometry[] { p, new GeoCircle(p.getCoordinate(), 1) }),
				new SimpleFillSymbol(Color.GRAY)));
		// far lies well outside the first query box, so it tests both exclusion and the tolerance
		// argument.
		Graphic far = graphic(new GeoPoint(100, -60), new SimpleMarkerSymbol(Color.RED, 10, SimpleMarkerSymbol.STYLE.X));
		layer.addGraphic(far);
		map.addLayer(layer);

		// 13 counts every graphic added before far: one per marker style plus the eight others.
		List<Graphic> near = LayerAccess.queryGraphics(layer, 5, 5, 30, 30, 0);
		assertEquals(13, near.size());
		assertFalse(near.contains(far));
		// far is at (100, -60) and this box ends at x 99.5 and y -59.5, 0.5 away on each axis. A
		// tolerance of 0.5 reaches it, while 0.4 below does not.
		assertTrue(LayerAccess.queryGraphics(layer, 99, -59.5, 99.5, -59, 0.5).contains(far));
		assertTrue(LayerAccess.queryGraphics(layer, 99, -59.5, 99.5, -59, 0.4).isEmpty());

		// Off-screen 512 by 512 canvas, so the layer can be drawn directly without the view.
		org.mapsforge.core.graphics.Canvas canvas = AndroidGraphicFactory.INSTANCE.createCanvas();
		canvas.setBitmap(AndroidGraphicFactory.INSTANCE.createBitmap(512, 512));
		// The real stderr is kept so it can be restored, and errors captures anything the draw
		// prints.
		PrintStream err = System.err;
		ByteArrayOutputStream errors = new ByteArrayOutputStream();
		// the engine's drawing thread is paused: only one thread draws a layer, as in the engine
		org.mapsforge.map.layer.LayerManager drawing = LayerAccess.getLayerEngine(layer).getLayerManager();
		// awaitPausing blocks until the engine's thread has stopped, and proceed in finally
		// resumes it even if draw throws.
		drawing.pause();
		drawing.awaitPausing();
		System.setErr(new PrintStream(errors));
		try {
			// Whole-world box at zoom 1, drawn from the canvas origin.
			LayerAccess.getLayerHandle(layer).draw(new BoundingBox(-85, -180, 85, 180), (byte) 1, canvas,
					new org.mapsforge.core.model.Point(0, 0));
		} finally {
			System.setErr(err);
			drawing.proceed();
		}
		// Any exception printed to stderr by a symbol during drawing fails the test here.
		assertEquals("", errors.toString());

		// The view must settle before toScreenPoint gives the position where the tap will land.
		settle();
		PointF at = map.toScreenPoint(p);
		tap(at.x, at.y);
		idle(400);
		assertEquals(1, taps.size());
		// The tap maps back to within 0.5 of p's x of 10.
		assertEquals(10, taps.get(0).getX(), 0.5);
	}

	/**
	 * Calls createMap, adds a UIGraphicsLayer and appends each finished shape's WKT and radius to
	 * the caller's lists, so list index i is the i-th shape finished.
	 */
	private UIGraphicsLayer drawingLayer(List<String> wkts, List<Double> radii) {
		createMap();
		UIGraphicsLayer layer = new UIGraphicsLayer(mapView, WGS84, null);
		map.addLayer(layer);
		layer.setOnPaintFinishedListener((wkt, radius) -> {
			wkts.add(wkt);
			radii.add(radius);
		});
		return layer;
	}

	/**
	 * Whole-world box with tolerance 1000, so every graphic on the layer is counted.
	 */
	private static int graphicsCount(UIGraphicsLayer layer) {
		return LayerAccess.queryGraphics(layer, -180, -90, 180, 90, 1000).size();
	}

	@Test
	public void uiGraphicsLayerDrawsShapesByTaps() throws Exception {
		List<String> wkts = new ArrayList<>();
		UIGraphicsLayer layer = drawingLayer(wkts, new ArrayList<>());
		map.zoomTo(3, false);
		settle();

		layer.beginDraw(UIGraphicsLayer.MODE.DRAW_POINT);
		// The expected point is computed from the same screen pixel the tap hits, so no rounding
		// differs.
		GeoPoint tapped = map.toMapPoint(new Point(100, 100));
		tap(100, 100);
		idle(400);
		// endDraw leaves the layer in DRAW_NULL mode, as asserted below.
		layer.endDraw(true);
		assertEquals("POINT (" + tapped.getX() + " " + tapped.getY() + ")", wkts.get(0));
		assertEquals(UIGraphicsLayer.MODE.DRAW_NULL, layer.getMode());

		GeoPoint[] taps = { new GeoPoint(0, 0), new GeoPoint(1, 1), new GeoPoint(2, 0) };
		layer.beginDraw(UIGraphicsLayer.MODE.DRAW_POLYLINE);
		for (GeoPoint p : taps) {
			layer.onSingleTap(p, new PointF());
		}
		// Three taps leave four graphics on the layer while the polyline is still being drawn.
		assertEquals(4, graphicsCount(layer));
		layer.endDraw(true);
		// After endDraw(true) the layer holds no graphics, while after endDraw(false) further down
		// its graphics stay.
		assertEquals("LINESTRING (0.0 0.0, 1.0 1.0, 2.0 0.0)", wkts.get(1));
		assertEquals(0, graphicsCount(layer));

		layer.beginDraw(UIGraphicsLayer.MODE.DRAW_POLYGON);
		// Although beginDraw(DRAW_CIRCLE) follows the polygon mode, the assertion expects the
		// three taps back as a polygon ring closed by repeating (0 0).
		layer.beginDraw(UIGraphicsLayer.MODE.DRAW_CIRCLE);
		for (GeoPoint p : taps) {
			layer.onSingleTap(p, new PointF());
		}
		layer.endDraw(false);
		assertEquals("POLYGON ((0.0 0.0, 1.0 1.0, 2.0 0.0, 0.0 0.0))", wkts.get(2));

		// the kept polygon is not the circle's start
		layer.beginDraw(UIGraphicsLayer.MODE.DRAW_CIRCLE);
		// Centre (0, 0) and edge point (3, 4) give radius sqrt(9 + 16) = 5, so the ring starts at
		// (5.0 0.0).
		layer.onSingleTap(new GeoPoint(0, 0), new PointF());
		layer.onSingleTap(new GeoPoint(3, 4), new PointF());
		layer.endDraw(false);
		assertTrue(wkts.get(3).startsWith("POLYGON ((5.0 0.0, "));
		// endDraw(false) left six graphics on the layer, and removeGraphicPainted clears them all.
		assertEquals(6, graphicsCount(layer));
		layer.removeGraphicPainted();
		assertEquals(0, graphicsCount(layer));

		layer.beginDraw(UIGraphicsLayer.MODE.DRAW_ENVELOPE);
		// The third tap (4, 3) replaces the second (5, 5) as the opposite corner. The first drawn
		// graphic's toString is therefore the 0,0 to 4,3 rectangle.
		layer.onSingleTap(new GeoPoint(0, 0), new PointF());
		layer.onSingleTap(new GeoPoint(5, 5), new PointF());
		layer.onSingleTap(new GeoPoint(4, 3), new PointF());
		List<Graphic> drawn = LayerAccess.queryGraphics(layer, -180, -90, 180, 90, 0);
		assertEquals(3, drawn.size());
		assertEquals("POLYGON ((0.0 0.0, 4.0 0.0, 4.0 3.0, 0.0 3.0, 0.0 0.0))", drawn.get(0).toString());
		layer.endDraw(true);
		// endDraw(true) reports the rectangle as the fourth shape.
		assertEquals(4, wkts.size());
	}

	/**
	 * Sends DOWN at the first point, MOVE for each later point at 20 ms steps, and UP at the last
	 * point. A one-point stroke is a DOWN at 0 ms and an UP at 20 ms at the same spot.
	 */
	private void stroke(View sketch, float[][] points) {
		touch(sketch, MotionEvent.ACTION_DOWN, points[0][0], points[0][1], 0);
		for (int i = 1; i < points.length; i++) {
			touch(sketch, MotionEvent.ACTION_MOVE, points[i][0], points[i][1], 20 * i);
		}
		touch(sketch, MotionEvent.ACTION_UP, points[points.length - 1][0], points[points.length - 1][1],
				20 * points.length);
	}

	@Test
	public void uiGraphicsLayerTurnsSketchesIntoGeometries() throws Exception {
		List<String> wkts = new ArrayList<>();
		List<Double> radii = new ArrayList<>();
		UIGraphicsLayer layer = drawingLayer(wkts, radii);
		map.zoomTo(3, false);
		settle();
		// The count is taken before beginDraw, so the sketch view DRAW_PAINT appends sits at that
		// index.
		int children = mapView.getChildCount();
		layer.beginDraw(UIGraphicsLayer.MODE.DRAW_PAINT);
		View sketch = mapView.getChildAt(children);

		// A stroke that never moves becomes a POINT at that pixel and leaves no graphic behind.
		stroke(sketch, new float[][] { { 100, 100 } });
		GeoPoint point = map.toMapPoint(new Point(100, 100));
		assertEquals("POINT (" + point.getX() + " " + point.getY() + ")", wkts.get(0));
		assertEquals(0, graphicsCount(layer));

		stroke(sketch, new float[][] { { 20, 20 }, { 100, 60 }, { 200, 80 } });
		assertTrue(wkts.get(1).startsWith("LINESTRING ("));
		// Three coordinates are joined by two commas, so the split gives three parts.
		assertEquals(3, wkts.get(1).split(",").length);
		assertEquals(1, graphicsCount(layer));

		// The last point ends near the first, and the stroke comes back as a POLYGON.
		stroke(sketch, new float[][] { { 50, 50 }, { 150, 50 }, { 150, 150 }, { 50, 150 }, { 60, 60 } });
		assertTrue(wkts.get(2).startsWith("POLYGON (("));
		assertEquals(2, graphicsCount(layer));

		// With a buffer radius, a single-point stroke becomes one Circle graphic, and a line gets
		// a polygon graphic before the line itself.
		layer.setBufferRadius(0.5);
		stroke(sketch, new float[][] { { 100, 100 } });
		assertTrue(graphicsCount(layer) == 1
				&& LayerAccess.queryGraphics(layer, -180, -90, 180, 90, 0).get(0) instanceof Circle);
		stroke(sketch, new float[][] { { 20, 20 }, { 100, 60 }, { 200, 80 } });
		List<Graphic> buffered = LayerAccess.queryGraphics(layer, -180, -90, 180, 90, 0);
		assertTrue(buffered.get(0).getGeometry() instanceof GeoPolygon);
		assertTrue(buffered.get(1).getGeometry() instanceof GeoLineString);
		// Index 4 is the fifth finished sketch, the buffered line, whose reported radius is the
		// 0.5 set above.
		assertEquals(0.5, radii.get(4), 0);

		// endDraw detaches the sketch view and restores the child count.
		layer.endDraw(false);
		assertEquals(children, mapView.getChildCount());
		assertNull(sketch.getParent());
	}
}
