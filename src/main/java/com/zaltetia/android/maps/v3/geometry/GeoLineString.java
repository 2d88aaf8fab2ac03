/*
 * A polyline over a coordinate array kept as given; getCoordinates hands back a shallow clone, so
 * the Coordinate objects stay shared.
 */
package com.zaltetia.android.maps.v3.geometry;

/**
 * 折线。
 */
public class GeoLineString extends Geometry {
	protected final Coordinate[] coordinates;

	public GeoLineString(Coordinate[] coordinates) {
		this.coordinates = coordinates;
	}

	public int getNumPoints() {
		return coordinates.length;
	}

	public Coordinate getCoordinateN(int n) {
		return coordinates[n];
	}

	public GeoPoint getPointN(int n) {
		return new GeoPoint(coordinates[n]);
	}

	@Override
	public Coordinate[] getCoordinates() {
		return coordinates.clone();
	}

	@Override
	public String toString() {
		// Empty means a zero-length array; the WKT leaves the line open, unlike a linear ring.
		return isEmpty() ? "LINESTRING EMPTY" : "LINESTRING (" + wktCoordinates(coordinates, false) + ")";
	}
}
