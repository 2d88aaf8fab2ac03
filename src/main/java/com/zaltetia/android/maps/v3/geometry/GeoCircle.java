/*
 * Stores a circle as a centre and a radius. getCoordinates returns only the centre, so Geometry's
 * isEmpty and isValid look at the centre alone.
 */
package com.zaltetia.android.maps.v3.geometry;

/**
 * 圆，半径与圆心同单位。WKT has no circle, so toString() gives a 36-sided polygon.
 */
public class GeoCircle extends Geometry {
	private final Coordinate center;
	private final double radius;

	public GeoCircle(Coordinate center, double radius) {
		this.center = center;
		this.radius = radius;
	}

	public Coordinate getCenter() {
		return center;
	}

	public double getRadius() {
		return radius;
	}

	@Override
	public Coordinate[] getCoordinates() {
		return new Coordinate[] { center };
	}

	@Override
	public String toString() {
		Coordinate[] ring = new Coordinate[36];
		for (int i = 0; i < ring.length; i++) {
			// Vertex i lies at angle 2πi/36, one every 10 degrees; with closed set to true, vertex
			// 0 is repeated at the end unless vertex 35 already equals it.
			double angle = 2 * Math.PI * i / ring.length;
			ring[i] = new Coordinate(center.x + radius * Math.cos(angle), center.y + radius * Math.sin(angle));
		}
		return "POLYGON ((" + wktCoordinates(ring, true) + "))";
	}
}
