/*
 * Wraps one Coordinate and shares it rather than copying it, so changing its x or y moves the
 * point.
 */
package com.zaltetia.android.maps.v3.geometry;

/**
 * 点，x 为经度，y 为纬度。
 */
public class GeoPoint extends Geometry {
	private final Coordinate coordinate;

	public GeoPoint(double x, double y) {
		this(new Coordinate(x, y));
	}

	public GeoPoint(Coordinate coordinate) {
		this.coordinate = coordinate;
	}

	public double getX() {
		return coordinate.x;
	}

	public double getY() {
		return coordinate.y;
	}

	public Coordinate getCoordinate() {
		return coordinate;
	}

	@Override
	public Coordinate[] getCoordinates() {
		return new Coordinate[] { coordinate };
	}

	@Override
	public String toString() {
		// Gives, for example, "POINT (116.39 39.91)"; a point is never empty because
		// getCoordinates always returns one element.
		return "POINT (" + wktCoordinates(getCoordinates(), false) + ")";
	}
}
