/*
 * Sets up the same EzMap row-flip layer as the Geog2010 variant, except that loadCacheFiles does
 * nothing. cacheLayer therefore stays null, and the renderer gets only this layer's own store.
 * initRenderer rebuilds the provider and the store before the base class builds the renderer.
 */
package com.zaltetia.android.maps.v3.layers.ezmap;

import org.mapsforge.map.android.graphics.AndroidGraphicFactory;

import com.zaltetia.android.maps.v3.layers.ezmap.tilesource.EzMapRowFlipTileSource;
import com.zaltetia.android.maps.v3.layers.ezmap.tilestore.SqliteRowFlipTileStore;

import java.io.File;

public class EzMapTiledLayerGeog2010v2 extends EzMapTiledLayer {

	/**
	 * Both nulls select the default working directory and a URL-derived cache file name.
	 */
	public EzMapTiledLayerGeog2010v2(String url) {
		this(url, null, null);
	}

    /**
     *
     * @param url 图层地址
     */
    public EzMapTiledLayerGeog2010v2(String url, String cacheFileName,
                                 String workDirectory) {
        super(url, cacheFileName, workDirectory);
    }

    /**
     * Calls destroy on the previous tileCacheLayer, ignoring errors. Both objects must exist before
     * super.initRenderer hands them to WmtsLayer.
     */
    @Override
    protected void initRenderer() {
        try {
            if(tileCacheLayer != null){
                tileCacheLayer.destroy();
            }
        }
        catch (Exception ex1) {

        }
        tileProvider = new EzMapRowFlipTileSource(this.getUrl(),
                (byte) getMinLevel(), (byte) getMaxLevel(), false);
        tileCacheLayer = new SqliteRowFlipTileStore(
                new File(workDirectory),
                cacheFileName,
                AndroidGraphicFactory.INSTANCE,
                true
        );
        super.initRenderer();
    }

    /**
     * Opens no files from the working directory, so cacheLayer stays null.
     */
    @Override
    protected void loadCacheFiles() {
    }

    /**
     * Returns null without a URL; otherwise builds the same query as the Geog2010 variant, with
     * column, row and level as Col, Row and Zoom.
     */
    protected String getTileUrl(int level,int col,int row) {
        String url = this.getUrl();
        if (url != null && url.length() > 0) {
            StringBuilder urlBuilder = new StringBuilder(500);
            urlBuilder.delete(0, urlBuilder.length());
            urlBuilder.append(this.getUrl());
            urlBuilder.append("/EzMap?Service=getImage&Type=RGB&Col=");
            urlBuilder.append(col);
            urlBuilder.append("&Row=");
            urlBuilder.append(row);
            urlBuilder.append("&Zoom=");
            urlBuilder.append(level);
            urlBuilder.append("&V=0.3");

            return urlBuilder.toString();
        }
        return null;
    }
}
