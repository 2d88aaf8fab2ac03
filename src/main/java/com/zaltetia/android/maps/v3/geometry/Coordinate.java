/*
 * A mutable planar x/y pair; distance is Euclidean in the same units, so (0,0) to (3,4) gives 5.
 */
package com.zaltetia.android.maps.v3.geometry;

/**
 * 平面坐标，x 为经度，y 为纬度。
 */
public class Coordinate {
	public double x;
	public double y;

	public Coordinate(double x, double y) {
		this.x = x;
		this.y = y;
	}

	public double distance(Coordinate other) {
		return Math.hypot(x - other.x, y - other.y);
	}
}
