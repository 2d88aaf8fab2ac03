/*
 * Converts between longitude/latitude and pixel or tile positions on a square map whose side is
 * mapSize pixels, using straight-line formulas: longitude -180..180 runs x from 0 to mapSize and
 * latitude 90..-90 runs y from 0 to mapSize. Most conversions come in pairs, one taking a scale or
 * zoom plus a tile size and deriving mapSize through getMapSize, the other taking mapSize
 * directly. Tile conversions go through the pixel ones with the fixed tile size from MapConstants.
 * Ground resolution and meter conversions use equatorLength in meters.
 */
package com.zaltetia.android.maps.v3.c;

import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.core.model.Tile;

import com.zaltetia.android.maps.v3.coordinate.CoordinateConverter;
import com.zaltetia.android.maps.v3.g.MapConstants;

/**
 * Projection that maps longitude and latitude linearly to pixel coordinates.
 */
public class MercatorProjection implements CoordinateConverter {

	/**
	 * In meters: ground resolution is cos(latitude) * equatorLength / mapSize, and metersToPixels
	 * divides meters by it.
	 */
	protected double equatorLength = 40075016.686;
	/**
	 * Within this class only the getters and setBounds use the four bounds; the conversions use
	 * fixed ±90 and ±180.
	 */
	protected double maxLatitude = 90.0;
	protected double minLatitude = -90.0;
	protected double maxLongitude = 180.0;
	protected double minLongitude = -180.0;

	/**
	 * Used by the tile methods, which take no tile size argument.
	 */
	private final int tileSize = MapConstants.TILE_SIZE;

	@Override
	public double getEquatorLength() {
		return this.equatorLength;
	}

	@Override
	public double getMaxLatitude() {
		return this.maxLatitude;
	}

	@Override
	public double getMinLatitude() {
		return this.minLatitude;
	}

	@Override
	public double getMaxLongitude() {
		return this.maxLongitude;
	}

	@Override
	public double getMinLongitude() {
		return this.minLongitude;
	}

	@Override
	public void setBounds(double minLongitude, double minLatitude,
		double maxLongitude, double maxLatitude) {
		this.minLongitude = minLongitude;
		this.maxLongitude = maxLongitude;
		this.minLatitude = minLatitude;
		this.maxLatitude = maxLatitude;
	}

	@Override
	public double getGroundResolution(double latitude, double scale,
		int tileSize) {
		long mapSize = getMapSize(scale, tileSize);
		// Example: latitude 60 with mapSize 1024 gives 0.5 * 40075016.686 / 1024, about 19568
		// meters per pixel.
		return Math.cos(latitude * (Math.PI / 180)) * getEquatorLength()
			/ mapSize;
	}

	@Override
	public double getGroundResolution(double latitude, long mapSize) {
		return Math.cos(latitude * (Math.PI / 180)) * getEquatorLength()
			/ mapSize;
	}

	@Override
	public LatLong pixelToLatLong(double pixelX, double pixelY,
		double scale, int tileSize) {
		// LatLong takes latitude first, so the y pixel feeds the first argument.
		return new LatLong(
			pixelYToLatitude(pixelY, scale, tileSize),
			pixelXToLongitude(pixelX, scale, tileSize));
	}

	@Override
	public LatLong pixelToLatLong(double pixelX, double pixelY,
		long mapSize) {
		return new LatLong(
			pixelYToLatitude(pixelY, mapSize),
			pixelXToLongitude(pixelX, mapSize));
	}

	/**
	 * Throws for scales below 1. The size is tileSize * scale, truncated to a whole pixel.
	 */
	@Override
	public long getMapSize(double scale, int tileSize) {
		if (scale < 1) {
			throw new IllegalArgumentException("scale factor must not < 1 " + scale);
		}

		// Example: scale 2.5 with tile size 256 gives 640; fractional pixels are dropped.
		return (long) (tileSize * scale);
	}

	@Override
	public long getMapSize(byte zoomLevel, int tileSize) {
		if (zoomLevel < 0) {
			throw new IllegalArgumentException(
				"zoom level must not be negative: " + zoomLevel);
		}
		// The cast applies to tileSize before the shift, so the shift runs in long; each level
		// doubles the size, e.g. zoom 3 with 256 gives 2048.
		return (long) tileSize << zoomLevel;
	}

	@Override
	public Point latLongToPixel(
		LatLong latLong, double scale, int tileSize) {
		double pixelX = longitudeToPixelX(latLong.longitude, scale, tileSize);
		double pixelY = latitudeToPixelY(latLong.latitude, scale, tileSize);

		return new Point(pixelX, pixelY);
	}

	@Override
	public Point latLongToPixel(
		LatLong latLong, long mapSize) {
		double pixelX = longitudeToPixelX(latLong.longitude, mapSize);
		double pixelY = latitudeToPixelY(latLong.latitude, mapSize);

		return new Point(pixelX, pixelY);
	}

	@Override
	public Point latLongToPixelOrigin(
		LatLong latLong, long mapSize) {
		return latLongToPixelOffset(latLong, mapSize, 0, 0);
	}

	@Override
	public Point latLongToPixelOffset(LatLong latLong, long mapSize,
		double offsetX, double offsetY) {
		// Subtracting the offset makes the result relative to that point instead of the map's
		// top-left corner.
		double pixelX = longitudeToPixelX(latLong.longitude, mapSize) - offsetX;

		double pixelY = latitudeToPixelY(latLong.latitude, mapSize) - offsetY;

		return new Point(pixelX, pixelY);
	}

	@Override
	public Point latLongToPixelOffset(LatLong latLong, long mapSize,
		Point offset) {
		return latLongToPixelOffset(latLong, mapSize, offset.x,
			offset.y);
	}

	@Override
	public Point latLongToTilePixel(LatLong latLong, Tile tile) {
		// The tile's origin is its top-left pixel, so the result is a position inside that tile.
		return latLongToPixelOffset(latLong, tile.mapSize, tile.getOrigin());
	}

	@Override
	public double latitudeToPixelY(double latitude, double zoomLevel,
		int tileSize) {
		// zoomLevel goes to the double getMapSize, so it acts as a scale and values below 1 throw.
		return (90 - latitude) / 180 * getMapSize(zoomLevel, tileSize);
	}

	@Override
	public double latitudeToPixelY(double latitude, byte zoomLevel, int tileSize) {
		return (90 - latitude) / 180 * getMapSize(zoomLevel, tileSize);
	}

	@Override
	public double latitudeToPixelY(double latitude, long mapSize) {
		// Example: latitude 45 with mapSize 1024 gives 45 / 180 * 1024 = 256; latitude 90 gives 0
		// and -90 gives 1024.
		return (90 - latitude) / 180 * mapSize;
	}

	@Override
	public int latitudeToTileY(double latitude, double zoomLevel) {
		// The double zoomLevel acts as a scale for the pixel step and as the tile cap in
		// pixelToTileY.
		return pixelToTileY(latitudeToPixelY(latitude, zoomLevel, tileSize),
			zoomLevel, tileSize);
	}

	@Override
	public int latitudeToTileY(double latitude, byte zoomLevel) {
		return pixelToTileY(latitudeToPixelY(latitude, zoomLevel, tileSize),
			zoomLevel, tileSize);
	}

	@Override
	public double longitudeToPixelX(double longitude, double scale, int tileSize) {
		return (longitude + 180) / 360 * getMapSize(scale, tileSize);
	}

	@Override
	public double longitudeToPixelX(double longitude, long mapSize) {
		// Example: longitude 90 with mapSize 1024 gives 270 / 360 * 1024 = 768.
		return (longitude + 180) / 360 * mapSize;
	}

	@Override
	public int longitudeToTileX(double longitude, double zoomLevel) {
		return pixelToTileX(longitudeToPixelX(longitude, zoomLevel, tileSize),
			zoomLevel, tileSize);
	}

	@Override
	public int longitudeToTileX(double longitude, byte zoomLevel) {
		// The byte overload derives mapSize by shifting, unlike the double one, which scales.
		return pixelToTileX(longitudeToPixelX(longitude, getMapSize(zoomLevel, tileSize)),
			zoomLevel, tileSize);
	}

	@Override
	public double metersToPixels(float meters, double latitude, double scale,
		int tileSize) {
		return meters / getGroundResolution(latitude, scale, tileSize);
	}

	@Override
	public double metersToPixels(float meters, double latitude, long mapSize) {
		// Example: 19568 meters at latitude 60 with mapSize 1024 is about 1 pixel.
		return meters / getGroundResolution(latitude, mapSize);
	}

	@Override
	public double pixelXToLongitude(double pixelX, double zoomLevel,
		int tileSize) {
		long mapSize = getMapSize(zoomLevel, tileSize);
		// Both ends are allowed, so pixelX equal to mapSize gives longitude 180.
		if (pixelX < 0 || pixelX > mapSize) {
			throw new IllegalArgumentException("invalid pixelX coordinate at zoom level "
				+ zoomLevel + ": " + pixelX);
		}

		// Example: 768 of 1024 gives 360 * (0.75 - 0.5) = 90.
		return 360 * ((pixelX / mapSize) - 0.5);
	}

	@Override
	public double pixelXToLongitude(double pixelX, long mapSize) {
		if (pixelX < 0 || pixelX > mapSize) {
			throw new IllegalArgumentException("invalid pixelX coordinate "
				+ mapSize + ": " + pixelX);
		}

		return 360 * ((pixelX / mapSize) - 0.5);
	}

	@Override
	public int pixelToTileX(double pixelX, double zoomLevel, int tileSize) {
		// The tile index is clamped to at least 0 and at most zoomLevel - 1, then truncated.
		return (int) Math.min(Math.max(pixelX / tileSize, 0), zoomLevel - 1);
	}

	@Override
	public int pixelToTileX(double pixelX, byte zoomLevel, int tileSize) {
		// Example: pixel 600, tile size 256, zoom 1 gives 2.34, capped at 2^1 - 1 = 1; negative
		// pixels give 0.
		return (int) Math.min(Math.max(pixelX / tileSize, 0), Math.pow(2,
			zoomLevel) - 1);
	}

	@Override
	public double pixelYToLatitude(double pixelY, double zoomLevel,
		int tileSize) {
		long mapSize = getMapSize(zoomLevel, tileSize);
		if (pixelY < 0 || pixelY > mapSize) {
			throw new IllegalArgumentException("invalid pixelY coordinate at zoom level "
				+ zoomLevel + ": " + pixelY);
		}

		// Example: 256 of 1024 gives 90 - 180 * 0.25 = 45.
		return 90 - 180 * (pixelY / mapSize);
	}

	@Override
	public double pixelYToLatitude(double pixelY, long mapSize) {
		if (pixelY < 0 || pixelY > mapSize) {
			throw new IllegalArgumentException("invalid pixelY coordinate "
				+ mapSize + ": " + pixelY);
		}

		return 90 - 180 * (pixelY / mapSize);
	}

	@Override
	public int pixelToTileY(double pixelY, double zoomLevel, int tileSize) {
		return (int) Math.min(Math.max(pixelY / tileSize, 0), zoomLevel - 1);
	}

	@Override
	public int pixelToTileY(double pixelY, byte zoomLevel, int tileSize) {
		return (int) Math.min(Math.max(pixelY / tileSize, 0), Math.pow(2,
			zoomLevel) - 1);
	}

	@Override
	public double log2(double value) {
		// log2(1024) gives 10 up to rounding; 0 gives -Infinity and negative values give NaN.
		return Math.log(value) / Math.log(2.0d);
	}

	@Override
	public long multiplyTiles(long tileNums, int tileSize) {
		// Multiplies in long, e.g. 4 tiles of 256 give 1024.
		return tileNums * tileSize;
	}

	@Override
	public double tileXToLongitude(long tileX, double zoomLevel) {
		// The tile's left edge pixel is tileX * tileSize, so the result is that edge's longitude;
		// tiles past the map edge throw.
		return pixelXToLongitude(tileX * tileSize, zoomLevel, tileSize);
	}

	@Override
	public double tileXToLongitude(long tileX, byte zoomLevel) {
		// Example: zoom 2, tileX 4 gives pixel 1024, equal to mapSize, so 180; tileX 5 throws.
		return pixelXToLongitude(tileX * tileSize,
			getMapSize(zoomLevel, tileSize));
	}

	@Override
	public double tileYToLatitude(long tileY, double zoomLevel) {
		return pixelYToLatitude(tileY * tileSize, zoomLevel, tileSize);
	}

	@Override
	public double tileYToLatitude(long tileY, byte zoomLevel) {
		// Gives the latitude of the tile's top edge, e.g. zoom 1, tileY 1 is pixel 256 of 512,
		// latitude 0.
		return pixelYToLatitude(tileY * tileSize,
			getMapSize(zoomLevel, tileSize));
	}

	@Override
	public double zoomToScale(byte zoomLevel) {
		// Example: zoom 3 gives 8, and getMapSize(8.0, 256) equals getMapSize((byte) 3, 256), both
		// 2048.
		return Math.pow(2D, zoomLevel);
	}
}
