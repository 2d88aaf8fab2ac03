package com.zaltetia.android.maps.v3.layers;

import com.zaltetia.android.maps.v3.c.SpatialTransform;
import com.zaltetia.android.maps.v3.geometry.Coordinate;
import com.zaltetia.android.maps.v3.geometry.Envelope;
import com.zaltetia.android.maps.v3.geometry.GeoCircle;
import com.zaltetia.android.maps.v3.geometry.Geometry;
import com.zaltetia.android.maps.v3.geometry.SpatialReference;
import com.zaltetia.android.maps.v3.graphics.Graphic;
import com.zaltetia.android.maps.v3.layers.wmts.GraphicsRenderer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 图形图层。Graphics are drawn in list order; every change asks the renderer to redraw.
 */
public class GraphicsLayer extends Layer {
	private final List<Graphic> graphics = new CopyOnWriteArrayList<Graphic>();

	/**
	 * Without a spatial reference the layer leaves the map's reference to other layers; without an
	 * extent it uses the reference's pannable extent for its converter.
	 */
	public GraphicsLayer(SpatialReference srs, Envelope extent) {
		super(null);
		_setDefaultSpatialReference(srs);
		_setExtent(extent);
		if (srs != null) {
			spatialTransform = new SpatialTransform(srs.getCoordinateSystemType(), srs.getSemiMajorAxis(),
					extent != null ? extent : srs.getPannableExtent());
		}
	}

	@Override
	protected void initRenderer() {
		renderer = new GraphicsRenderer(this);
		super.initRenderer();
	}

	public void addGraphic(Graphic graphic) {
		graphics.add(graphic);
		redraw();
	}

	/** An index outside 0..size appends or prepends, as EzMap.addLayer does. */
	public void addGraphic(Graphic graphic, int index) {
		graphics.add(Math.max(0, Math.min(index, graphics.size())), graphic);
		redraw();
	}

	public void addGraphics(Graphic[] newGraphics) {
		for (Graphic graphic : newGraphics) {
			graphics.add(graphic);
		}
		redraw();
	}

	public void removeGraphic(Graphic graphic) {
		graphics.remove(graphic);
		redraw();
	}

	public void removeGraphic(Graphic[] oldGraphics) {
		for (Graphic graphic : oldGraphics) {
			graphics.remove(graphic);
		}
		redraw();
	}

	public int indexOfGraphic(Graphic graphic) {
		return graphics.indexOf(graphic);
	}

	public void recycle() {
		graphics.clear();
		redraw();
	}

	/**
	 * The graphics, in drawing order, whose extent meets the box grown by distance on every side.
	 */
	protected List<Graphic> queryGraphics(double minX, double minY, double maxX, double maxY, double distance) {
		List<Graphic> result = new CopyOnWriteArrayList<Graphic>();
		for (Graphic graphic : graphics) {
			Envelope e = extentOf(graphic.getGeometry());
			if (e != null && e.getxMin() <= maxX + distance && e.getxMax() >= minX - distance
					&& e.getyMin() <= maxY + distance && e.getyMax() >= minY - distance) {
				result.add(graphic);
			}
		}
		return result;
	}

	private static Envelope extentOf(Geometry geometry) {
		if (geometry == null || geometry.isEmpty()) {
			return null;
		}
		double r = geometry instanceof GeoCircle ? ((GeoCircle) geometry).getRadius() : 0;
		Envelope e = new Envelope();
		for (Coordinate c : geometry.getCoordinates()) {
			e.expandToInclude(new Envelope(c.x - r, c.y - r, c.x + r, c.y + r));
		}
		return e;
	}

	private void redraw() {
		if (renderer != null) {
			renderer.requestRedraw();
		}
	}
}
