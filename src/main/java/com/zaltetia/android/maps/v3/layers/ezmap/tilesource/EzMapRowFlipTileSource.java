package com.zaltetia.android.maps.v3.layers.ezmap.tilesource;

import org.mapsforge.core.model.Tile;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * EzMap服务瓦片源，注意下载EzMap瓦片时，EzMap的row方向和mapsforge的row方向相反，需要进行row反转
 *
 */
public class EzMapRowFlipTileSource extends EzMapTileSource {
    public EzMapRowFlipTileSource(String baseUrl, byte minZoom, byte maxZoom, boolean transparent) {
        super(baseUrl, minZoom, maxZoom, transparent);
    }

    public URL getTileUrl(Tile tile) throws MalformedURLException {
        byte zoom = tile.zoomLevel;
        int row = tile.tileY;
        int column = tile.tileX;
        int maxRow = Tile.getMaxTileNumber(zoom);
        // EzMap counts rows in the opposite direction to mapsforge. For example, if getMaxTileNumber(zoom)
        // returns 7, row 2 is requested as row 5.
        row = maxRow - row;
        // A row beyond that range turns negative after the flip, and such a tile gets no URL.
        if (row < 0 || column < 0)
            return null;
        return super.getTileUrl(new Tile(column, row, zoom, tile.tileSize));
    }

}
