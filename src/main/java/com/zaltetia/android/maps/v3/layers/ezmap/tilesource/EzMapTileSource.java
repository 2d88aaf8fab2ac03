/*
 * Builds EzMap getImage request URLs from a base URL, passing the tile's column, row and zoom
 * through unchanged. It reports its zoom range, its transparency flag, 8 parallel requests and
 * Long.MAX_VALUE as default time to live. EzMapRowFlipTileSource reuses getTileUrl after inverting
 * the row.
 */
package com.zaltetia.android.maps.v3.layers.ezmap.tilesource;

import org.mapsforge.core.model.Tile;
import org.mapsforge.map.layer.download.tilesource.TileSource;

import java.net.MalformedURLException;
import java.net.URL;

public class EzMapTileSource implements TileSource {
    protected String baseUrl = null;
    protected byte minZoom = 0;
    protected byte maxZoom = 30;
    /**
     * Returned as-is by hasAlpha, so it alone decides whether tiles from this source are marked as
     * having transparency.
     */
    protected boolean transparent = false;
    static final int PARALLEL_REQUESTS_LIMIT = 8;

    public EzMapTileSource(String baseUrl, byte minZoom, byte maxZoom, boolean transparent) {
        this.baseUrl = baseUrl;
        this.minZoom = minZoom;
        this.maxZoom = maxZoom;
        this.transparent = transparent;
    }

    public long getDefaultTimeToLive() {
        return Long.MAX_VALUE;
    }

    public int getParallelRequestsLimit() {
        return PARALLEL_REQUESTS_LIMIT;
    }

    public URL getTileUrl(Tile tile) throws MalformedURLException {
        // A null base URL yields null instead of a URL; otherwise, for column 2, row 6 and zoom 3,
        // the query ends in "Col=2&Row=6&Zoom=3&V=0.3".
        if (this.baseUrl == null) {
            return null;
        } else {
            StringBuilder builder = new StringBuilder();
            builder.append(this.baseUrl);
            builder.append("/EzMap?Service=getImage&Type=RGB&Col=");
            builder.append(tile.tileX);
            builder.append("&Row=");
            builder.append(tile.tileY);
            builder.append("&Zoom=");
            builder.append(tile.zoomLevel);
            builder.append("&V=0.3");
            return new URL(builder.toString());
        }
    }

    public byte getZoomLevelMax() {
        return this.maxZoom;
    }

    public byte getZoomLevelMin() {
        return this.minZoom;
    }

    public boolean hasAlpha() {
        return this.transparent;
    }
}
