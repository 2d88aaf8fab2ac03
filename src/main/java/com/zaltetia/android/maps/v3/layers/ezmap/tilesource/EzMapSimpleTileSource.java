/*
 * Builds EzMap getImage request URLs for mapsforge tiles, passing the tile's column, row and zoom
 * through unchanged. It also reports fixed download settings: Long.MAX_VALUE as default time to
 * live, at most 8 parallel requests, and the zoom range given at construction.
 */
package com.zaltetia.android.maps.v3.layers.ezmap.tilesource;

import org.mapsforge.core.model.Tile;
import org.mapsforge.map.layer.download.tilesource.TileSource;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Uses the same URL scheme as EzMapTileSource, but has no transparency setting, so hasAlpha() always
 * reports false.
 */
public class EzMapSimpleTileSource implements TileSource {
    protected String baseUrl = null;
    protected byte minZoom = 0;
    protected byte maxZoom = 30;
    static final int PARALLEL_REQUESTS_LIMIT = 8;

    public EzMapSimpleTileSource(String baseUrl, byte minZoom, byte maxZoom) {
        this.baseUrl = baseUrl;
        this.minZoom = minZoom;
        this.maxZoom = maxZoom;
    }

    public long getDefaultTimeToLive() {
        return Long.MAX_VALUE;
    }

    public int getParallelRequestsLimit() {
        return PARALLEL_REQUESTS_LIMIT;
    }

    /**
     * Returns null when no base URL is set. Otherwise the query is appended directly after
     * baseUrl; for tileX 3, tileY 5 and zoom 4 the URL ends in
     * "/EzMap?Service=getImage&Type=RGB&Col=3&Row=5&Zoom=4&V=0.3".
     */
    public URL getTileUrl(Tile tile) throws MalformedURLException {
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
            // new URL throws MalformedURLException when baseUrl does not begin with a protocol
            // Java knows.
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
        return false;
    }
}
