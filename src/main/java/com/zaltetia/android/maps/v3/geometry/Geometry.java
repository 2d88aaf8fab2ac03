package com.zaltetia.android.maps.v3.geometry;

/**
 * 几何对象基类。toString() gives the geometry as WKT.
 */
public abstract class Geometry {

	public abstract Coordinate[] getCoordinates();

	public boolean isEmpty() {
		Coordinate[] coordinates = getCoordinates();
		return coordinates == null || coordinates.length == 0;
	}

	/**
	 * False when any coordinate is NaN or infinite.
	 */
	public boolean isValid() {
		Coordinate[] coordinates = getCoordinates();
		if (coordinates == null) {
			return false;
		}
		for (Coordinate c : coordinates) {
			if (c == null || Double.isNaN(c.x) || Double.isNaN(c.y) || Double.isInfinite(c.x)
					|| Double.isInfinite(c.y)) {
				return false;
			}
		}
		return true;
	}

	public int getNumGeometries() {
		return 1;
	}

	public Geometry getGeometryN(int n) {
		return this;
	}

	/**
	 * Turns a JTS point, line string, linear ring, polygon (its shell) or collection into this
	 * library's geometry; other types give null.
	 */
	public static Geometry fromJTSGeometry(com.vividsolutions.jts.geom.Geometry jts) {
		if (jts instanceof com.vividsolutions.jts.geom.Point) {
			com.vividsolutions.jts.geom.Coordinate c = jts.getCoordinate();
			return new GeoPoint(c.x, c.y);
		} else if (jts instanceof com.vividsolutions.jts.geom.LinearRing) {
			return new GeoLinearRing(toCoordinates(jts.getCoordinates()));
		} else if (jts instanceof com.vividsolutions.jts.geom.LineString) {
			return new GeoLineString(toCoordinates(jts.getCoordinates()));
		} else if (jts instanceof com.vividsolutions.jts.geom.Polygon) {
			com.vividsolutions.jts.geom.Polygon polygon = (com.vividsolutions.jts.geom.Polygon) jts;
			return new GeoPolygon(new GeoLinearRing(toCoordinates(polygon.getExteriorRing().getCoordinates())));
		} else if (jts instanceof com.vividsolutions.jts.geom.GeometryCollection) {
			Geometry[] members = new Geometry[jts.getNumGeometries()];
			for (int i = 0; i < members.length; i++) {
				members[i] = fromJTSGeometry(jts.getGeometryN(i));
			}
			return new GeometryCollection(members);
		}
		return null;
	}

	private static Coordinate[] toCoordinates(com.vividsolutions.jts.geom.Coordinate[] jts) {
		Coordinate[] result = new Coordinate[jts.length];
		for (int i = 0; i < jts.length; i++) {
			result[i] = new Coordinate(jts[i].x, jts[i].y);
		}
		return result;
	}

	/**
	 * Writes coordinates as "x y, x y"; closed repeats the first coordinate at the end when the
	 * last one differs from it.
	 */
	static String wktCoordinates(Coordinate[] coordinates, boolean closed) {
		StringBuilder sb = new StringBuilder();
		for (Coordinate c : coordinates) {
			if (sb.length() > 0) {
				sb.append(", ");
			}
			sb.append(c.x).append(' ').append(c.y);
		}
		Coordinate first = coordinates[0], last = coordinates[coordinates.length - 1];
		if (closed && (first.x != last.x || first.y != last.y)) {
			sb.append(", ").append(first.x).append(' ').append(first.y);
		}
		return sb.toString();
	}
}
