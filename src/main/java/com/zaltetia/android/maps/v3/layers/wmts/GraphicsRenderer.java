package com.zaltetia.android.maps.v3.layers.wmts;

import a.a.a.a.i;
import a.a.a.a.j;
import a.a.a.a.p;
import a.a.a.a.r;
import a.a.a.a.t;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;

import com.zaltetia.android.maps.v3.geometry.Coordinate;
import com.zaltetia.android.maps.v3.geometry.GeoCircle;
import com.zaltetia.android.maps.v3.geometry.GeoLineString;
import com.zaltetia.android.maps.v3.geometry.GeoPoint;
import com.zaltetia.android.maps.v3.geometry.GeoPolygon;
import com.zaltetia.android.maps.v3.geometry.Geometry;
import com.zaltetia.android.maps.v3.geometry.GeometryCollection;
import com.zaltetia.android.maps.v3.graphics.BitmapDescriptor;
import com.zaltetia.android.maps.v3.graphics.Graphic;
import com.zaltetia.android.maps.v3.MapViewHelper;
import com.zaltetia.android.maps.v3.layers.GraphicsLayer;
import com.zaltetia.android.maps.v3.layers.LayerAccess;
import com.zaltetia.android.maps.v3.symbol.LineSymbol;
import com.zaltetia.android.maps.v3.symbol.PictureMarkerSymbol;
import com.zaltetia.android.maps.v3.symbol.SimpleFillSymbol;
import com.zaltetia.android.maps.v3.symbol.SimpleLineSymbol;
import com.zaltetia.android.maps.v3.symbol.SimpleMarkerSymbol;
import com.zaltetia.android.maps.v3.symbol.Symbol;
import com.zaltetia.android.maps.v3.symbol.TextSymbol;

import java.util.List;

/**
 * Layer used to render the Graphics in GraphicsLayer.
 */
public class GraphicsRenderer extends a.a.b.d.a_2 {

	private Bitmap markerBitmap = null;
	private Canvas canvas = null;
	private Paint paint = null;
	private Path path = null;
	private GraphicsLayer graphicsLayer = null;
	private a.a.a.a.b pictureBuffer = null;

	private a.a.b.d.e.d pointRenderer = null;
	private a.a.b.d.e.f lineRenderer = null;
	private a.a.b.d.e.e polygonRenderer = null;
	private a.a.b.d.e.b circleRenderer = null;
	private p textFillPaint = null;
	private p textHaloPaint = null;

	/**
	 * Arguments of the current draw call, kept so every per-geometry helper forwards the same
	 * tile, level, map state and origin.
	 */
	private RenderState renderState;

	private class RenderState {
		a.a.a.c.a_2 tile;
		byte level;
		a.a.a.a.c mapState;
		a.a.a.c.f origin;
	}

	public GraphicsRenderer(GraphicsLayer _graphicsLayer) {
		graphicsLayer = _graphicsLayer;

		this.renderState = new RenderState();
		this.paint = new Paint();
		this.path = new Path();
		this.canvas = new Canvas();

		// Helper renderers start empty; each draw call sets their paints and points before using
		// them.
		this.pointRenderer = new a.a.b.d.e.d(null, null, 0, 0);
		this.lineRenderer = new a.a.b.d.e.f(null, a.a.b.a.a.c.a_6, true);
		this.polygonRenderer = new a.a.b.d.e.e(null, null, a.a.b.a.a.c.a_6, true);
		this.circleRenderer = new a.a.b.d.e.b(null, 0.0F, null, null, true);

		// Two separate paints so the text fill color and the halo color can be set independently.
		this.textFillPaint = a.a.b.a.a.c.a_6.a_7();
		this.textHaloPaint = a.a.b.a.a.c.a_6.a_7();
	}

	@Override
	public void a(a.a.a.c.a_2 tile, byte level, a.a.a.a.c mapState, a.a.a.c.f origin) {
		if (graphicsLayer == null)
			return;

		// Must be filled before any drawGraphic call, because all helpers read renderState.
		this.renderState.tile = tile;
		this.renderState.level = level;
		this.renderState.mapState = mapState;
		this.renderState.origin = origin;

		List<Graphic> graphics = LayerAccess.queryGraphics(graphicsLayer,
				tile.d_3, tile.c_3, tile.b, tile.a_6, b_4.c());

		// A null query result is treated as no graphics.
		if (graphics == null) {
			return;
		}

		// drawGraphic catches its own exceptions, so one failing graphic does not stop the rest.
		for (Graphic graphic : graphics) {
			drawGraphic(graphic);
		}

	}

	@Override
	public boolean b(a.a.a.c.c clickPoint, a.a.a.c.f mapPoint, a.a.a.c.f screenPoint) {
		if (graphicsLayer != null) {
			return graphicsLayer.onSingleTap(new GeoPoint(clickPoint.b,
					clickPoint.a_6), new PointF((float) screenPoint.a_6,
					(float) screenPoint.b));
		} else {
			return super.b(clickPoint, mapPoint, screenPoint);
		}
	}

	@Override
	public void b() {
		// Each helper renderer and the marker bitmap are released before the base class.
		pointRenderer.b();
		lineRenderer.b();
		polygonRenderer.b();
		circleRenderer.b();

		if (markerBitmap != null) {
			markerBitmap.recycle();
		}

		super.b();
	}

	@Override
	public boolean a(a.a.a.c.c clickPoint, a.a.a.c.f mapPoint, a.a.a.c.f screenPoint) {
		if (graphicsLayer != null) {
			return graphicsLayer.onLongPress(new GeoPoint(clickPoint.b,
					clickPoint.a_6), new PointF((float) screenPoint.a_6,
					(float) screenPoint.b));
		} else {
			return super.a(clickPoint, mapPoint, screenPoint);
		}
	}

	@Override
	public synchronized void a(a.a.b.e.a_2 listener) {
		// The listener is registered on every helper renderer as well as on this one.
		pointRenderer.a(listener);
		lineRenderer.a(listener);
		polygonRenderer.a(listener);
		circleRenderer.a(listener);

		super.a(listener);
	}

	@Override
	protected void a_7() {
		super.a_7();
	}

	@Override
	protected void c() {
		super.c();
	}

	/**
	 * Invisible, empty or invalid graphics and graphics without a symbol are skipped. Geometry
	 * types other than the five listed draw nothing.
	 */
	private void drawGraphic(Graphic graphic) {

		try {
			if (graphic == null || !graphic.isVisible())
				return;

			Geometry geometry = graphic.getGeometry();
			Symbol symbol = graphic.getSymbol();
			if (geometry == null || geometry.isEmpty() || !geometry.isValid()
					|| symbol == null) {
				return;
			}

			if (geometry instanceof GeoPoint) {
				drawMarkerGraphic(graphic);
			} else if (geometry instanceof GeoLineString) {
				drawLineGraphic(graphic);
			} else if (geometry instanceof GeoPolygon) {
				drawPolygonGraphic(graphic);
			} else if (geometry instanceof GeoCircle) {
				drawCircleGraphic(graphic);
			} else if (geometry instanceof GeometryCollection) {
				drawCollection(graphic);
			}
		} catch (Exception ex) {
			if (MapViewHelper.debug)
				ex.printStackTrace();
		}

	}

	// ///////////////////////////
	// render marker symbols
	// ///////////////////////////
	private void drawMarkerGraphic(Graphic graphic) {

		Symbol symbol = graphic.getSymbol();

		// Other marker symbol types draw nothing.
		if (symbol instanceof SimpleMarkerSymbol) {
			drawSimpleMarker(graphic);
		} else if (symbol instanceof PictureMarkerSymbol) {
			drawPictureMarker(graphic);
		} else if (symbol instanceof TextSymbol) {
			drawText(graphic);
		}
	}

	private void drawSimpleMarker(Graphic graphic) {
		SimpleMarkerSymbol symbol = (SimpleMarkerSymbol) graphic.getSymbol();

		// size the bitmap to the symbol
		int xOrigin = (int) symbol.getWidth();
		// Sizes are truncated to ints. A size below 1 pixel makes createBitmap or
		// createScaledBitmap throw, which drawGraphic catches, and the graphic is skipped.
		int yOrigin = (int) symbol.getHeight();
		if (markerBitmap == null) {
			markerBitmap = Bitmap.createBitmap(xOrigin, yOrigin,
					Bitmap.Config.ARGB_8888);
		} else {
			// reuse the existing bitmap, scaled to the symbol size
			Bitmap scaleBitmap = Bitmap.createScaledBitmap(markerBitmap,
					xOrigin, yOrigin, true);
			// The old bitmap is recycled only after the scaled copy exists.
			markerBitmap.recycle();
			markerBitmap = scaleBitmap;
		}

		// canvas settings
		canvas.setBitmap(markerBitmap);
		// The bitmap is reused, so pixels left by the previous marker are cleared.
		canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

		// Create Path first, so it can be used to fill() or draw() to the
		// canvas
		SimpleMarkerSymbol.STYLE style = symbol.getStyle();
		SimpleLineSymbol outline = symbol.getOutline();

		// The paint is shared, so it is reset to keep settings such as stroke style from carrying
		// over from the previous marker.
		paint.reset();
		paint.setAntiAlias(true);

		paint.setColor(symbol.getColor());
		paint.setStyle(Paint.Style.FILL);
		path.rewind();

		switch (style) {
		case CIRCLE:
			// The radius is half the width. For width 20 and height 10, the centre is (10, 5) with
			// radius 10.
			path.addCircle(xOrigin / 2, yOrigin / 2, xOrigin / 2,
					Path.Direction.CCW);
			break;
		case SQUARE:
			path.moveTo(0, 0);
			path.lineTo(xOrigin, 0);
			path.lineTo(xOrigin, yOrigin);
			path.lineTo(0, yOrigin);
			path.lineTo(0, 0);
			break;
		case CROSS:
			// Cross arms are 2 pixels thick. For a 20 x 20 symbol, the vertical bar spans x 9 to
			// 11 and the horizontal bar spans y 9 to 11.
			path.moveTo(0, yOrigin / 2 - 1);
			path.lineTo(xOrigin / 2 - 1, yOrigin / 2 - 1);
			path.lineTo(xOrigin / 2 - 1, 0);
			path.lineTo(xOrigin / 2 + 1, 0);
			path.lineTo(xOrigin / 2 + 1, yOrigin / 2 - 1);
			path.lineTo(xOrigin, yOrigin / 2 - 1);
			path.lineTo(xOrigin, yOrigin / 2 + 1);
			path.lineTo(xOrigin / 2 + 1, yOrigin / 2 + 1);
			path.lineTo(xOrigin / 2 + 1, yOrigin);
			path.lineTo(xOrigin / 2 - 1, yOrigin);
			path.lineTo(xOrigin / 2 - 1, yOrigin / 2 + 1);
			path.lineTo(0, yOrigin / 2 + 1);
			path.lineTo(0, yOrigin / 2 - 1);
			break;

		case DIAMOND:
			path.moveTo(0, yOrigin / 2);
			path.lineTo(xOrigin / 2, 0);
			path.lineTo(xOrigin, yOrigin / 2);
			path.lineTo(xOrigin / 2, yOrigin);
			path.lineTo(0, yOrigin / 2);
			break;

		case X:
			// Each stroke end is 2 pixels wide along the top and bottom edges.
			path.moveTo(0, 0);
			path.lineTo(2, 0);
			path.lineTo(xOrigin / 2, yOrigin / 2 - 1);
			path.lineTo(xOrigin, 0);
			path.lineTo(xOrigin + 2, 0);
			path.lineTo(xOrigin / 2 + 1, yOrigin / 2);
			path.lineTo(xOrigin + 2, yOrigin);
			path.lineTo(xOrigin, yOrigin);
			path.lineTo(xOrigin / 2, yOrigin / 2 + 1);
			path.lineTo(2, yOrigin);
			path.lineTo(0, yOrigin);
			path.lineTo(xOrigin / 2 - 1, yOrigin / 2);
			path.lineTo(0, 0);
		default:
			break;
		}

		// The fill is drawn first and the outline uses the same path, so the outline sits on top.
		canvas.drawPath(path, paint);

		if (outline != null) {
			SimpleLineSymbol.STYLE outlineStyle = outline.getStyle();
			paint.setStrokeWidth(outline.getWidth());
			paint.setColor(outline.getColor());
			paint.setStyle(Paint.Style.STROKE);

			// Only SOLID outlines are drawn; any other outline style leaves the marker without an
			// outline.
			switch (outlineStyle) {
			case SOLID:
				canvas.drawPath(path, paint);
				break;
			default:
				break;
			}
		}
		GeoPoint geometry = (GeoPoint) graphic.getGeometry();
		// The point is built as (y, x), the same order used for every geometry in this class.
		drawBitmap(markerBitmap, new a.a.a.c.c(geometry.getY(), geometry.getX()),
				symbol.getAnchorU(), symbol.getAnchorV());

	}

	private void drawPictureMarker(Graphic graphic) {
		try {
			PictureMarkerSymbol symbol = (PictureMarkerSymbol) graphic
					.getSymbol();
			BitmapDescriptor decoder = symbol.getPicture();

			// non-flat symbols are drawn like flat ones
			if (!symbol.isFlat()) {
			}

			// A picture without a bitmap draws nothing.
			if (decoder == null || decoder.getBitmap() == null)
				return;

			GeoPoint geometry = (GeoPoint) graphic.getGeometry();
			drawBitmap(decoder.getBitmap(),
					new a.a.a.c.c(geometry.getY(), geometry.getX()),
					symbol.getAnchorU(), symbol.getAnchorV());
		} catch (Exception e) {
			if (MapViewHelper.debug)
				e.printStackTrace();
		}

	}

	/**
	 * Copies the picture into the shared picture buffer, then lets pointRenderer draw it at
	 * screenPoint, offset by the anchor.
	 */
	private void drawBitmap(Bitmap picture, a.a.a.c.c screenPoint, float anchorU,
			float anchorV) {
		if (picture == null || screenPoint == null) {
			return;
		}
		int width = picture.getWidth();
		int height = picture.getHeight();

		// The buffer is created once; later calls resize it to the current picture.
		if (pictureBuffer == null) {
			pictureBuffer = a.a.b.a.a.c.a_6.a(width, height);
		} else {
			pictureBuffer.a(width, height);
		}

		canvas.setBitmap(a.a.b.a.a.c.a(pictureBuffer));
		canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		canvas.drawBitmap(picture, 0, 0, null);

		// draw a point with customized renderer
		pointRenderer.a(pictureBuffer);
		pointRenderer.a(screenPoint);
		// The offset is measured from the image centre. For width 40, anchorU 0 gives 20, 0.5
		// gives 0 and 1 gives -20.
		pointRenderer.a((int) (-width * anchorU + width / 2));
		pointRenderer.b((int) (-height * anchorV + height / 2));

		pointRenderer.a(renderState.tile, renderState.level,
				renderState.mapState, renderState.origin);

	}

	// ///////////////////////////////////////
	// render Line Graphic
	// ///////////////////////////////////////
	private void drawLineGraphic(Graphic graphic) {

		Symbol symbol = graphic.getSymbol();
		if (symbol instanceof SimpleLineSymbol) {
			// A NULL-style line draws nothing. Symbols that are not SimpleLineSymbol are ignored.
			if (((SimpleLineSymbol) symbol).getStyle().equals(
					SimpleLineSymbol.STYLE.NULL)) {
				return;
			}
			drawLine(graphic);
		}

	}

	private void drawLine(Graphic graphic) {
		SimpleLineSymbol symbol = (SimpleLineSymbol) graphic.getSymbol();

		// The paint is created on first use and reused for every later line.
		p paint = lineRenderer.a_9();
		if (paint == null) {
			lineRenderer.a(a.a.b.a.a.c.a_6.a_7());
			paint = lineRenderer.a_9();
		}
		paint.a(symbol.getColor());
		paint.a(symbol.getWidth());
		paint.a(t.STROKE);

		// The renderer's point list is reused, so it is cleared before each line.
		List<a.a.a.c.c> points = lineRenderer.a_8();
		points.clear();

		GeoLineString geometry = (GeoLineString) graphic.getGeometry();
		for (int idx = 0; idx < geometry.getNumPoints(); idx++) {
			GeoPoint pos = geometry.getPointN(idx);
			points.add(new a.a.a.c.c(pos.getY(), pos.getX()));
		}

		lineRenderer.a(renderState.tile, renderState.level,
				renderState.mapState, renderState.origin);
	}

	// ///////////////////////////////////////
	// render Polygon Graphic
	// ///////////////////////////////////////
	private void drawPolygonGraphic(Graphic graphic) {

		Symbol symbol = graphic.getSymbol();
		if (symbol instanceof SimpleFillSymbol) {
			drawPolygon(graphic);
		}

	}

	private void drawPolygon(Graphic graphic) {
		SimpleFillSymbol symbol = (SimpleFillSymbol) graphic.getSymbol();

		SimpleFillSymbol.STYLE style = symbol.getStyle();

		p paint = null;

		switch (style) {
		// NULL removes the fill paint, so the polygon is drawn unfilled.
		case NULL:
			// clear the fill paint so the polygon is not filled
			polygonRenderer.a((p) null);
		break;
		case SOLID:
			// fill the polygon with a solid paint
			paint = polygonRenderer.a_9();
			if (paint == null) {
				polygonRenderer.a(a.a.b.a.a.c.a_6.a_7());
				paint = polygonRenderer.a_9();
			}
			paint.a(symbol.getColor());
			paint.a(t.FILL);
			break;
		default:
			break;
		}

			LineSymbol outline = symbol.getOutline();
			// Without an outline the stroke paint is removed, so the previous polygon's outline
			// does not carry over.
			if (outline != null) {
				paint = polygonRenderer.b_3();
				if (paint == null) {
					polygonRenderer.b(a.a.b.a.a.c.a_6.a_7());
					paint = polygonRenderer.b_3();
				}
				paint.a(outline.getColor());
				paint.a(outline.getWidth());
				paint.a(t.STROKE);
			} else {
				polygonRenderer.b((p) null);
			}
		

		List<a.a.a.c.c> points = polygonRenderer.a_8();
		points.clear();

		GeoPolygon polygon = (GeoPolygon) graphic.getGeometry();
		// Only the exterior ring's coordinates are passed to the renderer.
		GeoLineString exteriorLine = polygon.getExteriorRing();

		for (int idx = 0; idx < exteriorLine.getNumPoints(); idx++) {
			Coordinate pos = exteriorLine.getCoordinateN(idx);
			points.add(new a.a.a.c.c(pos.y, pos.x));
		}
	
		polygonRenderer.a(renderState.tile, renderState.level,
				renderState.mapState, renderState.origin);

	}

	// ///////////////////////////////////////
	// render Circle Graphic
	// ///////////////////////////////////////
	private void drawCircleGraphic(Graphic graphic) {

		Symbol symbol = graphic.getSymbol();
		if (symbol instanceof SimpleFillSymbol) {
			drawCircle(graphic);
		}

	}

	private void drawCircle(Graphic graphic) {
		SimpleFillSymbol symbol = (SimpleFillSymbol) graphic.getSymbol();

		SimpleFillSymbol.STYLE style = symbol.getStyle();

		p paint = null;

		switch (style) {
		// NULL removes the fill paint, so the circle is drawn unfilled.
		case NULL:
			// clear the fill paint so the circle is not filled
			circleRenderer.a((p) null);
		break;
		case SOLID:
			// fill the circle with a solid paint
			paint = circleRenderer.a_8();
			if (paint == null) {
				circleRenderer.a(a.a.b.a.a.c.a_6.a_7());
				paint = circleRenderer.a_8();
			}
			paint.a(symbol.getColor());
			paint.a(t.FILL);
			break;
		default:
			break;
		}

		LineSymbol outline = symbol.getOutline();
		// Without an outline the stroke paint is removed, so the previous circle's outline does
		// not carry over.
		if (outline != null) {
			paint = circleRenderer.b_3();
			if (paint == null) {
				circleRenderer.b(a.a.b.a.a.c.a_6.a_7());
				paint = circleRenderer.b_3();
			}
			paint.a(outline.getColor());
			paint.a(outline.getWidth());
			paint.a(t.STROKE);
		} else {
			circleRenderer.b((p) null);
		}

		GeoCircle geoCircle = (GeoCircle) graphic.getGeometry();
		circleRenderer.a(new a.a.a.c.c(geoCircle.getCenter().y, geoCircle
				.getCenter().x));
		// The radius is measured along y: both the centre y and the centre y plus the radius are
		// projected at this level. Their pixel distance is then divided by b_4.c().
		int p1 = (int) a.a.a.d.d.a(geoCircle.getCenter().y,
				renderState.level, b_4.c_4());
		int p2 = (int) a.a
				.a.d.d
				.a(geoCircle.getCenter().y + geoCircle.getRadius(),
						renderState.level, b_4.c_4());

		circleRenderer.a((Math.abs(p2 - p1) / b_4.c()));

		circleRenderer.a(renderState.tile, renderState.level,
				renderState.mapState, renderState.origin);
	}

	// /////////////////////////////////////
	// render Text Symbol
	// /////////////////////////////////////
	private void drawText(Graphic graphic) {

		GeoPoint geometry = (GeoPoint) graphic.getGeometry();
		TextSymbol symbol = (TextSymbol) graphic.getSymbol();

		textFillPaint.a(symbol.getColor());
		textFillPaint.b(symbol.getSize());
		textFillPaint.a(i.DEFAULT, j.NORMAL);

		textHaloPaint.a(symbol.getBgColor());
		textHaloPaint.b(symbol.getSize());
		textHaloPaint.a(i.DEFAULT, j.NORMAL);

		// Projects the point to pixel coordinates at this level, then shifts it by the anchor. For
		// width 100 and anchorU 0.5, the text starts 50 pixels left of the point.
		long mapSize = a.a.a.d.d.a(renderState.level, b_4.c_4());

		double x = a.a.a.d.d.c(geometry.getX(), mapSize);
		double y = a.a.a.d.d.b(geometry.getY(), mapSize);

		double startX = x - symbol.getAnchorU() * symbol.getWidth();
		double startY = y - symbol.getAnchorV() * symbol.getHeight();

		// The symbol's offsets are added after the anchor shift.
		a.a.a.c.f pos = new a.a.a.c.f(startX + symbol.getOffsetX(), startY
				+ symbol.getOffsetY());

		a.a.b.a.a.c.a_6.a(pos, a.a.a.a.g.ALWAYS, 0, symbol.getText(),
				textFillPaint, textHaloPaint, null, r.BELOW_RIGHT,
				(int) (symbol.getWidth() * 2)).a(renderState.mapState,
				renderState.origin, null);

	}

	// //////////////////////////////////////////
	// recursively render a GeometryCollection
	// /////////////////////////////////////////
	private void drawCollection(Graphic graphic) {

		Geometry geometry = graphic.getGeometry();
		Symbol symbol = graphic.getSymbol();
		// Each member is drawn as its own Graphic with the collection's symbol; nested collections
		// recurse through drawGraphic.
		int numGeoms = geometry.getNumGeometries();
		for (int idx = 0; idx < numGeoms; idx++) {
			Geometry newGeometry = geometry.getGeometryN(idx);
			Graphic newGraphic = new Graphic(newGeometry, symbol);
			drawGraphic(newGraphic);
		}

	}

}
