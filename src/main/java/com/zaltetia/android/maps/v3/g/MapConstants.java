/*
 * Shared constants for file and cache names, character sets, zoom, scale, bearing and pitch
 * limits, drawing defaults and label spacing. TILE_SIZE is the tile edge in pixels that
 * MercatorProjection uses for its tile conversions.
 */
package com.zaltetia.android.maps.v3.g;

public class MapConstants {

	public static final String APP_NAME = "EzMap";

	/**
	 * VM_EXTENSION has no leading dot while VMP_EXTENSION and TMP_EXTENSION include it, so they
	 * are joined to names differently.
	 */
	public static final String VM_EXTENSION = "vm";
	public static final String VMP_EXTENSION = ".vmp";

	public static final String WMTS_CACHE_NAME = "wmts.cache";
	public static final String VMP_CACHE_NAME = "vmp.cache";
	public static final String META_INFO_NAME = "meta_info";
	public static final String TMP_EXTENSION = ".tmp";
	public static final String TMP_CACHE_NAME = "tmp.cache";

	/**
	 * A boxed Byte, unboxed where a byte is needed.
	 */
	public static final Byte DEFAULT_MAX_ZOOM = 12;

	public static final String CHARSET_UTF8 = "UTF-8";
	public static final String CHARSET_GBK = "GBK";
	public static final String CHARSET_ISO_8859_1 = "ISO-8859-1";

	public static final float DEFAULT_BEARING = 0.0f;
	public static final float MIN_PITCH = -60f;
	public static final byte DEFAULT_ZOOM_DELTA = 30;
	public static final byte MIN_ZOOM = 0;
	public static final float MAX_SCALE = 5.0f;
	public static final float MAX_DISTANCE = 1000f;
	public static final float HALF_SCALE = 0.5f;

	public static final short DEFAULT_STROKE_WIDTH = 10;

	public static final String DEFAULT_MARKER_ICON = "marker_default.png";
	public static final String DEFAULT_SYMBOL_ICON = "symbol_default.png";

	public static final double COORDINATE_SCALE = 10000000.0;

	/**
	 * Read by MercatorProjection for pixel-to-tile and tile-to-pixel steps, e.g. pixel 600 lies in
	 * tile 2.
	 */
	public static final int TILE_SIZE = 256;
	public static final int DEFAULT_BUFFER_SIZE = 32;

	public static final int MIN_ICON_SIZE = 3;
	public static final int DEFAULT_TEXT_SIZE = 10;
	public static final int MAX_TEXT_SIZE = 5;

	public static final int MIN_LABEL_SPACING = 46;
	public static final int MAX_LABEL_SPACING = 50;
}
