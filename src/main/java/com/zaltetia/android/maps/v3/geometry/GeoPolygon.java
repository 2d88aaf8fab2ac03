/*
 * A polygon with only an exterior ring; its coordinates and its emptiness both come from that
 * ring.
 */
package com.zaltetia.android.maps.v3.geometry;

/**
 * 多边形（外环）。
 */
public class GeoPolygon extends Geometry {
	private final GeoLinearRing exteriorRing;

	public GeoPolygon(GeoLinearRing exteriorRing) {
		this.exteriorRing = exteriorRing;
	}

	public GeoLinearRing getExteriorRing() {
		return exteriorRing;
	}

	@Override
	public Coordinate[] getCoordinates() {
		return exteriorRing.getCoordinates();
	}

	@Override
	public String toString() {
		// The ring (0 0, 1 0, 1 1) gives "POLYGON ((0.0 0.0, 1.0 0.0, 1.0 1.0, 0.0 0.0))" because
		// wktCoordinates closes it.
		return isEmpty() ? "POLYGON EMPTY"
				: "POLYGON ((" + wktCoordinates(exteriorRing.coordinates, true) + "))";
	}
}
