package com.zaltetia.android.maps.v3.layers.ezmap.tilesource;

import a.a.a.c.i;
import a.a.b.d.c.a.e;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Builds EzMap getImage request URLs. The row value is sent as given; EzMapRowFlipTileSource
 * mirrors it first.
 */
public class EzMapTileSource implements e {
    protected String baseUrl = null;
    protected byte minZoom = 0;
    protected byte maxZoom = 30;
    protected boolean transparent = false;
    static final int TILE_SIZE = 8;

    public EzMapTileSource(String baseUrl, byte minZoom, byte maxZoom, boolean transparent) {
        this.baseUrl = baseUrl;
        this.minZoom = minZoom;
        this.maxZoom = maxZoom;
        this.transparent = transparent;
    }

    public long a_6() {
        return Long.MAX_VALUE;
    }

    public int a_7() {
        return 8;
    }

    public java.net.URL a(i tile) throws MalformedURLException {
        // A null base URL produces no request for any tile; callers get null instead of a URL.
        if (this.baseUrl == null) {
            return null;
        } else {
            StringBuilder builder = new StringBuilder();
            builder.append(this.baseUrl);
            builder.append("/EzMap?Service=getImage&Type=RGB&Col=");
            builder.append(tile.b_3);
            builder.append("&Row=");
            builder.append(tile.c);
            builder.append("&Zoom=");
            builder.append(tile.a_7);
            // For example, base "B" with column 3, row 5 and zoom 2 gives
            // "B/EzMap?Service=getImage&Type=RGB&Col=3&Row=5&Zoom=2&V=0.3".
            builder.append("&V=0.3");
            return new URL(builder.toString());
        }
    }

    public byte a_8() {
        return this.maxZoom;
    }

    public byte b() {
        return this.minZoom;
    }

    public boolean a() {
        return this.transparent;
    }
}
