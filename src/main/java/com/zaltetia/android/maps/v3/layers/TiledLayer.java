/*
 * Base for tiled layers, holding a TileInfo that describes the tiling scheme: origin, per-level
 * resolutions, level count and tile size. Levels run from 0 up to the info's level count minus
 * one, so the info must be set before the maximum level is read.
 */
package com.zaltetia.android.maps.v3.layers;

/**
 * 切片图层基类。
 */
public abstract class TiledLayer extends Layer {

	/**
	 * 切片方案：原点、各级比例尺与分辨率、级数、DPI 和切片尺寸。The scales and DPI are accepted but
	 * nothing reads them.
	 */
	public static class TileInfo {
		private final double originX;
		private final double originY;
		private final double[] resolutions;
		private final int levels;
		private final int tileWidth;
		private final int tileHeight;

		public TileInfo(double originX, double originY, double[] scales, double[] resolutions, int levels,
				int dpi, int tileWidth, int tileHeight) {
			this.originX = originX;
			this.originY = originY;
			// The array is kept, not copied; getResolution indexes it directly, so it needs at
			// least levels entries.
			this.resolutions = resolutions;
			this.levels = levels;
			this.tileWidth = tileWidth;
			this.tileHeight = tileHeight;
		}

		public double getOriginx() {
			return originX;
		}

		public double getOriginy() {
			return originY;
		}

		public double getResolution(int level) {
			return resolutions[level];
		}

		public int getLevels() {
			return levels;
		}

		public int getTileWidth() {
			return tileWidth;
		}

		public int getTileHeight() {
			return tileHeight;
		}
	}

	/**
	 * Null until setTileInfo is called; getMaxLevel reads it without a null check.
	 */
	private TileInfo tileInfo = null;

	protected TiledLayer(String url) {
		super(url);
	}

	public TileInfo getTileInfo() {
		return tileInfo;
	}

	public void setTileInfo(TileInfo tileInfo) {
		this.tileInfo = tileInfo;
	}

	public int getMinLevel() {
		return 0;
	}

	/** The last level of the tile info. */
	public int getMaxLevel() {
		// For example, a TileInfo with 20 levels gives a maximum level of 19.
		return tileInfo.getLevels() - 1;
	}

	/** Tiled layers draw opaque tiles. */
	public boolean isTransparent() {
		return false;
	}
}
