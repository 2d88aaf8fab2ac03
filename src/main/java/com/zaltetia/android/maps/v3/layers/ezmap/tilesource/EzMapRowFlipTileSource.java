package com.zaltetia.android.maps.v3.layers.ezmap.tilesource;

import a.a.a.c.i;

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

    public URL a(i tile) throws MalformedURLException {
        byte zoom = tile.a_7;
        int row = tile.c;
        int column = tile.b_3;
        int MaxRow = i.a(zoom);
        // EzMap counts rows in the opposite direction to mapsforge. For example, if i.a(zoom)
        // returns 7, row 2 is requested as row 5.
        row = MaxRow - row;
        // A row beyond that range turns negative after the flip, and such a tile gets no URL.
        if (row < 0 || column < 0)
            return null;
        return super.a(new i(column, row, zoom, tile.a_6));
    }

}
