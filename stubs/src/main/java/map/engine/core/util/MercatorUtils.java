/*
 * Stand-in for the map engine's switchable projection, which mapsforge 0.6.0 lacks: it holds the
 * CoordinateConverter that EzMap installs and answers through it, and through mapsforge's
 * spherical Mercator while none is installed.
 */
package map.engine.core.util;

import com.zaltetia.android.maps.v3.coordinate.CoordinateConverter;

import org.mapsforge.core.util.MercatorProjection;

public final class MercatorUtils {
	private static volatile CoordinateConverter converter;

	private MercatorUtils() {
	}

	public static void setCoordinateConverter(CoordinateConverter coordinateConverter) {
		converter = coordinateConverter;
	}

	public static long getMapSize(byte zoomLevel, int tileSize) {
		CoordinateConverter c = converter;
		return c != null ? c.getMapSize(zoomLevel, tileSize) : MercatorProjection.getMapSize(zoomLevel, tileSize);
	}

	public static double latitudeToPixelY(double latitude, long mapSize) {
		CoordinateConverter c = converter;
		return c != null ? c.latitudeToPixelY(latitude, mapSize) : MercatorProjection.latitudeToPixelY(latitude, mapSize);
	}

	public static double calculateGroundResolution(double latitude, long mapSize) {
		CoordinateConverter c = converter;
		return c != null ? c.getGroundResolution(latitude, mapSize)
				: MercatorProjection.calculateGroundResolution(latitude, mapSize);
	}
}
