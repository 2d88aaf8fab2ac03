package com.zaltetia.android.maps.v3.c;

import com.zaltetia.android.maps.v3.geometry.Envelope;

/**
 * A layer's projection: the equator length follows the reference's semi-major axis and the bounds
 * follow the layer's tiling extent.
 */
public class SpatialTransform extends MercatorProjection {

	public SpatialTransform(int coordinateSystemType, double semiMajorAxis, Envelope extent) {
		this.equatorLength = 2 * Math.PI * semiMajorAxis;
		setBounds(extent.getxMin(), extent.getyMin(), extent.getxMax(), extent.getyMax());
	}
}
