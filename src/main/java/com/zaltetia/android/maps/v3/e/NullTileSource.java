/*
 * A TileSource that supplies nothing: no tile URL, zero zoom range and parallel limit, zero time
 * to live and no alpha.
 */
package com.zaltetia.android.maps.v3.e;

import org.mapsforge.core.model.Tile;
import org.mapsforge.map.layer.download.tilesource.TileSource;

import java.net.MalformedURLException;
import java.net.URL;

public class NullTileSource implements TileSource {

	@Override
	public long getDefaultTimeToLive() {
		return 0;
	}

	@Override
	public int getParallelRequestsLimit() {
		return 0;
	}

	@Override
	public URL getTileUrl(Tile tile) throws MalformedURLException {
		// Always null, so this source yields no tile address.
		return null;
	}

	@Override
	public byte getZoomLevelMax() {
		return 0;
	}

	@Override
	public byte getZoomLevelMin() {
		return 0;
	}

	@Override
	public boolean hasAlpha() {
		return false;
	}

}
