package com.zaltetia.android.maps.v3.geometry;

/**
 * 空间参考系。Every reference is geographic on the WGS84 ellipsoid.
 */
public class SpatialReference {
	public static final int WKID_WGS84 = 4326;

	/** Coordinate-system type of longitude/latitude references. */
	public static final int TYPE_GEOGRAPHIC = 1;

	private final int wkid;

	private SpatialReference(int wkid) {
		this.wkid = wkid;
	}

	public static SpatialReference create(int wkid) {
		return new SpatialReference(wkid);
	}

	public int getCoordinateSystemType() {
		return TYPE_GEOGRAPHIC;
	}

	public double getSemiMajorAxis() {
		return 6378137.0;
	}

	public Envelope getPannableExtent() {
		return new Envelope(-180, -90, 180, 90);
	}
}
