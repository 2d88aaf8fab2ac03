package com.zaltetia.android.maps.v3.layers.ezmap.tilesource;

import a.a.a.c.i;
import a.a.b.d.c.a.e;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Uses the same URL scheme as EzMapTileSource, but has no transparency setting, so a() always
 * reports false.
 */
public class EzMapSimpleTileSource implements e {
    protected String baseUrl = null;
    protected byte minZoom = 0;
    protected byte maxZoom = 30;
    static final int TILE_SIZE = 8;

    public EzMapSimpleTileSource(String baseUrl, byte minZoom, byte maxZoom) {
        this.baseUrl = baseUrl;
        this.minZoom = minZoom;
        this.maxZoom = maxZoom;
    }

    public long a_6() {
        return Long.MAX_VALUE;
    }

    public int a_7() {
        return 8;
    }

    public URL a(i tile) throws MalformedURLException {
        // A null base URL gives null for every tile instead of a request.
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
            builder.append("&V=0.3");
            // Throws MalformedURLException when the base URL does not start with a protocol that
            // URL accepts.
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
        return false;
    }
}
