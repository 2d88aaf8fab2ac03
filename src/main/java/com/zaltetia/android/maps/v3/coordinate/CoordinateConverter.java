/*
 * Lists the conversions between longitude/latitude, pixels and tiles for one layer's tiling. Most
 * operations come in pairs: one form takes a scale or zoom level with a tile size, the other takes
 * an already computed map size. A layer keeps its implementation in Layer.spatialTransform.
 * GraphicsLayer builds a SpatialTransform when it is given a spatial reference, with the equator
 * length set to 2π times the reference's semi-major axis and the bounds set from the layer's
 * extent.
 */
package com.zaltetia.android.maps.v3.coordinate;

import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.core.model.Tile;

/**
 * Converts between map coordinates and pixels for one layer's tiling; EzMap installs the converter
 * of the layer that sets the map's spatial reference.
 */
public interface CoordinateConverter {
	/**
	 * For SpatialTransform with the 6378137 m semi-major axis returned by SpatialReference, this
	 * is 2π·6378137, about 40075017 m.
	 */
	double getEquatorLength();

	double getMaxLatitude();

	double getMinLatitude();

	double getMaxLongitude();

	double getMinLongitude();

	/**
	 * Takes longitude before latitude in each pair; SpatialTransform passes the envelope's xMin,
	 * yMin, xMax and yMax in that order.
	 */
	void setBounds(double minLongitude, double minLatitude, double maxLongitude, double maxLatitude);

	double getGroundResolution(double latitude, double scale, int tileSize);

	/**
	 * Lets a caller compute getMapSize once and reuse it across many conversions at the same zoom.
	 */
	double getGroundResolution(double latitude, long mapSize);

	LatLong pixelToLatLong(double pixelX, double pixelY, double scale, int tileSize);

	LatLong pixelToLatLong(double pixelX, double pixelY, long mapSize);

	long getMapSize(double scale, int tileSize);

	long getMapSize(byte zoomLevel, int tileSize);

	/**
	 * Inverse of pixelToLatLong for the same scale and tile size.
	 */
	Point latLongToPixel(LatLong latLong, double scale, int tileSize);

	Point latLongToPixel(LatLong latLong, long mapSize);

	Point latLongToPixelOrigin(LatLong latLong, long mapSize);

	Point latLongToPixelOffset(LatLong latLong, long mapSize, double offsetX, double offsetY);

	Point latLongToPixelOffset(LatLong latLong, long mapSize, Point offset);

	Point latLongToTilePixel(LatLong latLong, Tile tile);

	double latitudeToPixelY(double latitude, double zoomLevel, int tileSize);

	double latitudeToPixelY(double latitude, byte zoomLevel, int tileSize);

	double latitudeToPixelY(double latitude, long mapSize);

	int latitudeToTileY(double latitude, double zoomLevel);

	int latitudeToTileY(double latitude, byte zoomLevel);

	double longitudeToPixelX(double longitude, double scale, int tileSize);

	double longitudeToPixelX(double longitude, long mapSize);

	int longitudeToTileX(double longitude, double zoomLevel);

	int longitudeToTileX(double longitude, byte zoomLevel);

	double metersToPixels(float meters, double latitude, double scale, int tileSize);

	double metersToPixels(float meters, double latitude, long mapSize);

	double pixelXToLongitude(double pixelX, double zoomLevel, int tileSize);

	double pixelXToLongitude(double pixelX, long mapSize);

	int pixelToTileX(double pixelX, double zoomLevel, int tileSize);

	int pixelToTileX(double pixelX, byte zoomLevel, int tileSize);

	double pixelYToLatitude(double pixelY, double zoomLevel, int tileSize);

	double pixelYToLatitude(double pixelY, long mapSize);

	int pixelToTileY(double pixelY, double zoomLevel, int tileSize);

	int pixelToTileY(double pixelY, byte zoomLevel, int tileSize);

	double log2(double value);

	long multiplyTiles(long tileNums, int tileSize);

	double tileXToLongitude(long tileX, double zoomLevel);

	double tileXToLongitude(long tileX, byte zoomLevel);

	double tileYToLatitude(long tileY, double zoomLevel);

	double tileYToLatitude(long tileY, byte zoomLevel);

	double zoomToScale(byte zoomLevel);
}
