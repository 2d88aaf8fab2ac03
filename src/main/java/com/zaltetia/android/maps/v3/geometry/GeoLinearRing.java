package com.zaltetia.android.maps.v3.geometry;

/**
 * 闭合环。The coordinates are kept as given; the WKT closes the ring.
 */
public class GeoLinearRing extends GeoLineString {

	public GeoLinearRing(Coordinate[] coordinates) {
		super(coordinates);
	}

	@Override
	public String toString() {
		return isEmpty() ? "LINEARRING EMPTY" : "LINEARRING (" + wktCoordinates(coordinates, true) + ")";
	}
}
