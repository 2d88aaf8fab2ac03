/*
 * Draws the graphics of a GraphicsLayer onto the map canvas on every draw call. draw stores its
 * arguments in renderState, asks LayerAccess.queryGraphics for the graphics inside the bounding
 * box, and hands each one to drawGraphic, which picks a helper by geometry type and then by symbol
 * type. The helpers reuse one mapsforge Marker, Polyline, Polygon and FixedPixelCircle, setting
 * their paints and coordinates again before each draw. They also share one Android canvas, paint,
 * path and pair of bitmaps for building marker images. Every helper therefore depends on
 * renderState having been filled by the current draw call.
 */
package com.zaltetia.android.maps.v3.layers.wmts;

import org.mapsforge.core.graphics.Display;
import org.mapsforge.core.graphics.FontFamily;
import org.mapsforge.core.graphics.FontStyle;
import org.mapsforge.core.graphics.Paint;
import org.mapsforge.core.graphics.Position;
import org.mapsforge.core.graphics.Style;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.core.util.MercatorProjection;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.overlay.FixedPixelCircle;
import org.mapsforge.map.layer.overlay.Marker;
import org.mapsforge.map.layer.overlay.Polygon;
import org.mapsforge.map.layer.overlay.Polyline;
import org.mapsforge.map.model.DisplayModel;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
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
public class GraphicsRenderer extends Layer {

	/**
	 * Scratch bitmap for simple markers, resized to each symbol's size and recycled in onDestroy.
	 */
	private Bitmap markerBitmap = null;
	/**
	 * Android canvas pointed at markerBitmap or at pictureBuffer's bitmap before a marker image is
	 * composed on it.
	 */
	private Canvas canvas = null;
	private android.graphics.Paint paint = null;
	private Path path = null;
	private GraphicsLayer graphicsLayer = null;
	/**
	 * Holds a copy of the current marker picture for pointRenderer, rescaled to each picture's
	 * size.
	 */
	private org.mapsforge.core.graphics.Bitmap pictureBuffer = null;

	/**
	 * One overlay instance per kind, reused for every graphic of that kind; the null and zero
	 * constructor arguments are replaced before each draw.
	 */
	private Marker pointRenderer = null;
	private Polyline lineRenderer = null;
	private Polygon polygonRenderer = null;
	private FixedPixelCircle circleRenderer = null;
	private Paint textFillPaint = null;
	private Paint textHaloPaint = null;

	/**
	 * Arguments of the current draw call, kept so every per-geometry helper forwards the same
	 * bounding box, level, canvas and origin.
	 */
	private RenderState renderState;

	private class RenderState {
		BoundingBox boundingBox;
		byte level;
		org.mapsforge.core.graphics.Canvas canvas;
		Point origin;
	}

	public GraphicsRenderer(GraphicsLayer _graphicsLayer) {
		graphicsLayer = _graphicsLayer;

		this.renderState = new RenderState();
		this.paint = new android.graphics.Paint();
		this.path = new Path();
		this.canvas = new Canvas();

		this.pointRenderer = new Marker(null, null, 0, 0);
		this.lineRenderer = new Polyline(null, AndroidGraphicFactory.INSTANCE, true);
		this.polygonRenderer = new Polygon(null, null, AndroidGraphicFactory.INSTANCE, true);
		this.circleRenderer = new FixedPixelCircle(null, 0.0F, null, null, true);

		this.textFillPaint = AndroidGraphicFactory.INSTANCE.createPaint();
		this.textHaloPaint = AndroidGraphicFactory.INSTANCE.createPaint();
	}

	@Override
	public void draw(BoundingBox boundingBox, byte level, org.mapsforge.core.graphics.Canvas canvas, Point origin) {
		if (graphicsLayer == null)
			return;

		this.renderState.boundingBox = boundingBox;
		this.renderState.level = level;
		this.renderState.canvas = canvas;
		this.renderState.origin = origin;

		// The order of the returned list is the drawing order, so later graphics paint over
		// earlier ones.
		List<Graphic> graphics = LayerAccess.queryGraphics(graphicsLayer,
				boundingBox.minLongitude, boundingBox.minLatitude, boundingBox.maxLongitude, boundingBox.maxLatitude, displayModel.getScaleFactor());

		if (graphics == null) {
			return;
		}

		for (Graphic graphic : graphics) {
			drawGraphic(graphic);
		}

	}

	@Override
	public boolean onTap(LatLong clickPoint, Point mapPoint, Point screenPoint) {
		if (graphicsLayer != null) {
			return graphicsLayer.onSingleTap(new GeoPoint(clickPoint.longitude,
					clickPoint.latitude), new PointF((float) screenPoint.x,
					(float) screenPoint.y));
		} else {
			return super.onTap(clickPoint, mapPoint, screenPoint);
		}
	}

	@Override
	public void onDestroy() {
		// Each helper renderer is destroyed together with this layer, and the marker scratch
		// bitmap is recycled.
		pointRenderer.onDestroy();
		lineRenderer.onDestroy();
		polygonRenderer.onDestroy();
		circleRenderer.onDestroy();

		if (markerBitmap != null) {
			markerBitmap.recycle();
		}

		super.onDestroy();
	}

	@Override
	public boolean onLongPress(LatLong clickPoint, Point mapPoint, Point screenPoint) {
		if (graphicsLayer != null) {
			return graphicsLayer.onLongPress(new GeoPoint(clickPoint.longitude,
					clickPoint.latitude), new PointF((float) screenPoint.x,
					(float) screenPoint.y));
		} else {
			return super.onLongPress(clickPoint, mapPoint, screenPoint);
		}
	}

	@Override
	public synchronized void setDisplayModel(DisplayModel displayModel) {
		// The display model is given to every helper renderer as well as to this one.
		pointRenderer.setDisplayModel(displayModel);
		lineRenderer.setDisplayModel(displayModel);
		polygonRenderer.setDisplayModel(displayModel);
		circleRenderer.setDisplayModel(displayModel);

		super.setDisplayModel(displayModel);
	}

	@Override
	protected void onAdd() {
		super.onAdd();
	}

	@Override
	protected void onRemove() {
		super.onRemove();
	}

	private void drawGraphic(Graphic graphic) {

		try {
			// A graphic is skipped if it is hidden, has no symbol, or has a null, empty or invalid
			// geometry; geometry types other than the five below draw nothing.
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
			// An exception ends only this graphic, so the loop in draw goes on with the next one;
			// the trace is printed only in debug mode.
			if (MapViewHelper.debug)
				ex.printStackTrace();
		}

	}

	// ///////////////////////////
	// render marker symbols
	// ///////////////////////////
	private void drawMarkerGraphic(Graphic graphic) {

		Symbol symbol = graphic.getSymbol();

		// Only point geometries reach this method; symbol types other than these three draw
		// nothing.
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
		// Sizes are truncated to whole pixels, so 15.8 becomes 15; a size under 1 makes
		// createBitmap or createScaledBitmap throw, and drawGraphic catches it.
		int yOrigin = (int) symbol.getHeight();
		if (markerBitmap == null) {
			markerBitmap = Bitmap.createBitmap(xOrigin, yOrigin,
					Bitmap.Config.ARGB_8888);
		} else {
			// reuse the existing bitmap, scaled to the symbol size
			Bitmap scaleBitmap = Bitmap.createScaledBitmap(markerBitmap,
					xOrigin, yOrigin, true);
			// The scaled copy is made from the old bitmap, so the old one is recycled only
			// afterwards.
			markerBitmap.recycle();
			markerBitmap = scaleBitmap;
		}

		// canvas settings
		canvas.setBitmap(markerBitmap);
		// CLEAR wipes the previous marker's pixels so that shapes do not pile up on one another.
		canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

		// Create Path first, so it can be used to fill() or draw() to the
		// canvas
		SimpleMarkerSymbol.STYLE style = symbol.getStyle();
		SimpleLineSymbol outline = symbol.getOutline();

		paint.reset();
		paint.setAntiAlias(true);

		paint.setColor(symbol.getColor());
		paint.setStyle(android.graphics.Paint.Style.FILL);
		path.rewind();

		// Shapes are built from integer halves: for a 20 by 20 symbol the centre is 10, the CROSS
		// bars span 9 to 11 (2 pixels wide) and the CIRCLE radius is 10; odd sizes lose a pixel to
		// rounding.
		switch (style) {
		case CIRCLE:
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

		// X is two diagonals about 2 pixels wide, traced as one closed outline around both.
		case X:
			path.moveTo(0, 0);
			path.lineTo(2, 0);
			path.lineTo(xOrigin / 2, yOrigin / 2 - 1);
			path.lineTo(xOrigin - 2, 0);
			path.lineTo(xOrigin, 0);
			path.lineTo(xOrigin / 2 + 1, yOrigin / 2);
			path.lineTo(xOrigin, yOrigin);
			path.lineTo(xOrigin - 2, yOrigin);
			path.lineTo(xOrigin / 2, yOrigin / 2 + 1);
			path.lineTo(2, yOrigin);
			path.lineTo(0, yOrigin);
			path.lineTo(xOrigin / 2 - 1, yOrigin / 2);
			path.lineTo(0, 0);
		default:
			break;
		}

		canvas.drawPath(path, paint);

		// The outline is stroked over the fill on the same path, and only SOLID outlines are
		// drawn; Android centres the stroke on the path, so where the path touches the bitmap edge
		// the outer half of the stroke is cut off.
		if (outline != null) {
			SimpleLineSymbol.STYLE outlineStyle = outline.getStyle();
			paint.setStrokeWidth(outline.getWidth());
			paint.setColor(outline.getColor());
			paint.setStyle(android.graphics.Paint.Style.STROKE);

			switch (outlineStyle) {
			case SOLID:
				canvas.drawPath(path, paint);
				break;
			default:
				break;
			}
		}
		// GeoPoint y is latitude and x is longitude, so LatLong receives them in that order.
		GeoPoint geometry = (GeoPoint) graphic.getGeometry();
		drawBitmap(markerBitmap, new LatLong(geometry.getY(), geometry.getX()),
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

			// Without a picture nothing is drawn.
			if (decoder == null || decoder.getBitmap() == null)
				return;

			GeoPoint geometry = (GeoPoint) graphic.getGeometry();
			drawBitmap(decoder.getBitmap(),
					new LatLong(geometry.getY(), geometry.getX()),
					symbol.getAnchorU(), symbol.getAnchorV());
		} catch (Exception e) {
			if (MapViewHelper.debug)
				e.printStackTrace();
		}

	}

	/**
	 * Copies the picture into the shared picture buffer, then lets pointRenderer draw it at
	 * latLong, offset by the anchor.
	 */
	private void drawBitmap(Bitmap picture, LatLong latLong, float anchorU,
			float anchorV) {
		if (picture == null || latLong == null) {
			return;
		}
		int width = picture.getWidth();
		int height = picture.getHeight();

		// The buffer is created once at the first picture's size and rescaled afterwards to each
		// new picture.
		if (pictureBuffer == null) {
			pictureBuffer = AndroidGraphicFactory.INSTANCE.createBitmap(width, height);
		} else {
			pictureBuffer.scaleTo(width, height);
		}

		canvas.setBitmap(AndroidGraphicFactory.getBitmap(pictureBuffer));
		canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		canvas.drawBitmap(picture, 0, 0, null);

		// draw a point with customized renderer
		pointRenderer.setBitmap(pictureBuffer);
		pointRenderer.setLatLong(latLong);
		// The offsets move the anchor onto the point, since Marker centres the bitmap there: for
		// width 40, anchorU 0.5 gives 0; anchorU 0 gives +20, which puts the left edge on the
		// point; anchorU 1 gives -20.
		pointRenderer.setHorizontalOffset((int) (-width * anchorU + width / 2));
		pointRenderer.setVerticalOffset((int) (-height * anchorV + height / 2));

		pointRenderer.draw(renderState.boundingBox, renderState.level,
				renderState.canvas, renderState.origin);

	}

	// ///////////////////////////////////////
	// render Line Graphic
	// ///////////////////////////////////////
	private void drawLineGraphic(Graphic graphic) {

		Symbol symbol = graphic.getSymbol();
		if (symbol instanceof SimpleLineSymbol) {
			// A NULL line style draws nothing, and symbols other than SimpleLineSymbol are
			// ignored.
			if (((SimpleLineSymbol) symbol).getStyle().equals(
					SimpleLineSymbol.STYLE.NULL)) {
				return;
			}
			drawLine(graphic);
		}

	}

	private void drawLine(Graphic graphic) {
		SimpleLineSymbol symbol = (SimpleLineSymbol) graphic.getSymbol();

		// The stroke paint is created on first use and then recoloured and resized for every line.
		Paint paint = lineRenderer.getPaintStroke();
		if (paint == null) {
			lineRenderer.setPaintStroke(AndroidGraphicFactory.INSTANCE.createPaint());
			paint = lineRenderer.getPaintStroke();
		}
		paint.setColor(symbol.getColor());
		paint.setStrokeWidth(symbol.getWidth());
		paint.setStyle(Style.STROKE);

		List<LatLong> points = lineRenderer.getLatLongs();
		// The shared point list still holds the previous graphic's points, so it is cleared before
		// it is refilled.
		points.clear();

		GeoLineString geometry = (GeoLineString) graphic.getGeometry();
		for (int idx = 0; idx < geometry.getNumPoints(); idx++) {
			GeoPoint pos = geometry.getPointN(idx);
			points.add(new LatLong(pos.getY(), pos.getX()));
		}

		lineRenderer.draw(renderState.boundingBox, renderState.level,
				renderState.canvas, renderState.origin);
	}

	// ///////////////////////////////////////
	// render Polygon Graphic
	// ///////////////////////////////////////
	private void drawPolygonGraphic(Graphic graphic) {

		Symbol symbol = graphic.getSymbol();
		// Polygons are drawn only with a SimpleFillSymbol.
		if (symbol instanceof SimpleFillSymbol) {
			drawPolygon(graphic);
		}

	}

	private void drawPolygon(Graphic graphic) {
		SimpleFillSymbol symbol = (SimpleFillSymbol) graphic.getSymbol();

		SimpleFillSymbol.STYLE style = symbol.getStyle();

		Paint paint = null;

		switch (style) {
		case NULL:
			// clear the fill paint so the polygon is not filled
			polygonRenderer.setPaintFill(null);
		break;
		case SOLID:
			// fill the polygon with a solid paint
			paint = polygonRenderer.getPaintFill();
			if (paint == null) {
				polygonRenderer.setPaintFill(AndroidGraphicFactory.INSTANCE.createPaint());
				paint = polygonRenderer.getPaintFill();
			}
			paint.setColor(symbol.getColor());
			paint.setStyle(Style.FILL);
			break;
		default:
			break;
		}

			// Without an outline the stroke paint is removed, so no border is carried over from an
			// earlier polygon.
			LineSymbol outline = symbol.getOutline();
			if (outline != null) {
				paint = polygonRenderer.getPaintStroke();
				if (paint == null) {
					polygonRenderer.setPaintStroke(AndroidGraphicFactory.INSTANCE.createPaint());
					paint = polygonRenderer.getPaintStroke();
				}
				paint.setColor(outline.getColor());
				paint.setStrokeWidth(outline.getWidth());
				paint.setStyle(Style.STROKE);
			} else {
				polygonRenderer.setPaintStroke(null);
			}
		

		List<LatLong> points = polygonRenderer.getLatLongs();
		points.clear();

		GeoPolygon polygon = (GeoPolygon) graphic.getGeometry();
		// Only the exterior ring is passed to the renderer; interior rings are not drawn.
		GeoLineString exteriorLine = polygon.getExteriorRing();

		for (int idx = 0; idx < exteriorLine.getNumPoints(); idx++) {
			Coordinate pos = exteriorLine.getCoordinateN(idx);
			points.add(new LatLong(pos.y, pos.x));
		}
	
		polygonRenderer.draw(renderState.boundingBox, renderState.level,
				renderState.canvas, renderState.origin);

	}

	// ///////////////////////////////////////
	// render Circle Graphic
	// ///////////////////////////////////////
	private void drawCircleGraphic(Graphic graphic) {

		Symbol symbol = graphic.getSymbol();
		// Circles, like polygons, are drawn only with a SimpleFillSymbol.
		if (symbol instanceof SimpleFillSymbol) {
			drawCircle(graphic);
		}

	}

	private void drawCircle(Graphic graphic) {
		SimpleFillSymbol symbol = (SimpleFillSymbol) graphic.getSymbol();

		SimpleFillSymbol.STYLE style = symbol.getStyle();

		Paint paint = null;

		switch (style) {
		case NULL:
			// clear the fill paint so the circle is not filled
			circleRenderer.setPaintFill(null);
		break;
		case SOLID:
			// fill the circle with a solid paint
			paint = circleRenderer.getPaintFill();
			if (paint == null) {
				circleRenderer.setPaintFill(AndroidGraphicFactory.INSTANCE.createPaint());
				paint = circleRenderer.getPaintFill();
			}
			paint.setColor(symbol.getColor());
			paint.setStyle(Style.FILL);
			break;
		default:
			break;
		}

		// A missing outline removes the stroke paint, which leaves at most the fill.
		LineSymbol outline = symbol.getOutline();
		if (outline != null) {
			paint = circleRenderer.getPaintStroke();
			if (paint == null) {
				circleRenderer.setPaintStroke(AndroidGraphicFactory.INSTANCE.createPaint());
				paint = circleRenderer.getPaintStroke();
			}
			paint.setColor(outline.getColor());
			paint.setStrokeWidth(outline.getWidth());
			paint.setStyle(Style.STROKE);
		} else {
			circleRenderer.setPaintStroke(null);
		}

		GeoCircle geoCircle = (GeoCircle) graphic.getGeometry();
		circleRenderer.setLatLong(new LatLong(geoCircle.getCenter().y, geoCircle
				.getCenter().x));
		// The radius is measured along y: both the centre y and the centre y plus the radius are
		// projected at this level. Their pixel distance is then divided by displayModel.getScaleFactor().
		int p1 = (int) MercatorProjection.latitudeToPixelY(geoCircle.getCenter().y,
				renderState.level, displayModel.getTileSize());
		int p2 = (int) MercatorProjection.latitudeToPixelY(geoCircle.getCenter().y + geoCircle.getRadius(),
						renderState.level, displayModel.getTileSize());

		// Example: centre latitude 0, radius 1, level 10 and tile size 256 give p1 = 131072 and p2
		// truncated from about 130343.8 to 130343, so the distance is 729; with scale factor 2 the
		// radius becomes 364.5.
		circleRenderer.setRadius((Math.abs(p2 - p1) / displayModel.getScaleFactor()));

		circleRenderer.draw(renderState.boundingBox, renderState.level,
				renderState.canvas, renderState.origin);
	}

	// /////////////////////////////////////
	// render Text Symbol
	// /////////////////////////////////////
	private void drawText(Graphic graphic) {

		GeoPoint geometry = (GeoPoint) graphic.getGeometry();
		TextSymbol symbol = (TextSymbol) graphic.getSymbol();

		textFillPaint.setColor(symbol.getColor());
		textFillPaint.setTextSize(symbol.getSize());
		textFillPaint.setTypeface(FontFamily.DEFAULT, FontStyle.NORMAL);

		textHaloPaint.setColor(symbol.getBgColor());
		textHaloPaint.setTextSize(symbol.getSize());
		textHaloPaint.setTypeface(FontFamily.DEFAULT, FontStyle.NORMAL);

		// mapSize is the map's pixel width at this level, tile size times 2 to the power of the
		// level (256 × 2^3 = 2048 at level 3), so x and y are absolute map pixels in the same
		// frame as origin.
		long mapSize = MercatorProjection.getMapSize(renderState.level, displayModel.getTileSize());

		double x = MercatorProjection.longitudeToPixelX(geometry.getX(), mapSize);
		double y = MercatorProjection.latitudeToPixelY(geometry.getY(), mapSize);

		// The anchor moves the start back by its share of the symbol box: width 40 with anchorU
		// 0.5 starts 20 pixels left of the point, and the offsets are added after that.
		double startX = x - symbol.getAnchorU() * symbol.getWidth();
		double startY = y - symbol.getAnchorV() * symbol.getHeight();

		Point pos = new Point(startX + symbol.getOffsetX(), startY
				+ symbol.getOffsetY());

		// The text wraps at twice the symbol width and is placed below and to the right of pos,
		// relative to origin.
		AndroidGraphicFactory.INSTANCE.createPointTextContainer(pos, Display.ALWAYS, 0, symbol.getText(),
				textFillPaint, textHaloPaint, null, Position.BELOW_RIGHT,
				(int) (symbol.getWidth() * 2)).draw(renderState.canvas,
				renderState.origin, null);

	}

	// //////////////////////////////////////////
	// recursively render a GeometryCollection
	// /////////////////////////////////////////
	private void drawCollection(Graphic graphic) {

		Geometry geometry = graphic.getGeometry();
		Symbol symbol = graphic.getSymbol();
		int numGeoms = geometry.getNumGeometries();
		for (int idx = 0; idx < numGeoms; idx++) {
			Geometry newGeometry = geometry.getGeometryN(idx);
			// Each member gets the parent's symbol and goes back through drawGraphic, so nested
			// collections recurse and each member is checked and caught on its own.
			Graphic newGraphic = new Graphic(newGeometry, symbol);
			drawGraphic(newGraphic);
		}

	}

}
