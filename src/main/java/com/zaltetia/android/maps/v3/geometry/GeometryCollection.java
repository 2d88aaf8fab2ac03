/*
 * Wraps an array of member geometries. The member count and indexed access come straight from the
 * array, and the coordinates are the members' coordinates joined in order.
 */
package com.zaltetia.android.maps.v3.geometry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 几何集合。
 */
public class GeometryCollection extends Geometry {
	private final Geometry[] geometries;

	public GeometryCollection(Geometry[] geometries) {
		this.geometries = geometries;
	}

	@Override
	public int getNumGeometries() {
		return geometries.length;
	}

	@Override
	public Geometry getGeometryN(int n) {
		return geometries[n];
	}

	@Override
	public Coordinate[] getCoordinates() {
		List<Coordinate> all = new ArrayList<Coordinate>();
		for (Geometry geometry : geometries) {
			// Members are flattened in order, so a point plus a two-point line gives three
			// coordinates.
			all.addAll(Arrays.asList(geometry.getCoordinates()));
		}
		return all.toArray(new Coordinate[all.size()]);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("GEOMETRYCOLLECTION (");
		for (int i = 0; i < geometries.length; i++) {
			sb.append(i > 0 ? ", " : "").append(geometries[i]);
		}
		// Each member writes its own WKT, so nested collections nest; an empty array gives
		// "GEOMETRYCOLLECTION EMPTY".
		return geometries.length == 0 ? "GEOMETRYCOLLECTION EMPTY" : sb.append(')').toString();
	}
}
