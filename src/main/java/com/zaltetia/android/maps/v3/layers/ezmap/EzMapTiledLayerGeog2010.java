/*
 * Runs the EzMap layer on row-flip variants of the tile source and the SQLite store. The base
 * constructor calls loadCacheFiles, so the override here is what opens cache files in the working
 * directory, as SqliteRowFlipTileStore. Each initRenderer call rebuilds the provider and this
 * layer's own store, then defers to the base class to build the renderer.
 */
package com.zaltetia.android.maps.v3.layers.ezmap;

import org.mapsforge.map.android.graphics.AndroidGraphicFactory;

import com.zaltetia.android.maps.v3.MapViewHelper;
import com.zaltetia.android.maps.v3.g.MapConstants;
import com.zaltetia.android.maps.v3.layers.ezmap.tilesource.EzMapRowFlipTileSource;
import com.zaltetia.android.maps.v3.layers.ezmap.tilestore.SqliteRowFlipTileStore;
import com.zaltetia.android.maps.v3.layers.ezmap.tilestore.TileStoreList;

import java.io.File;

public class EzMapTiledLayerGeog2010 extends EzMapTiledLayer {

	/**
	 * Uses the default working directory and a cache file name derived from the URL.
	 */
	public EzMapTiledLayerGeog2010(String url) {
		this(url, null);
	}

	/**
	 * A null cacheFileName makes the base class derive the name from the URL.
	 */
	public EzMapTiledLayerGeog2010(String url, String workDirectory) {
		this(url, null, workDirectory);
	}

    public EzMapTiledLayerGeog2010(String url, String cacheFileName, String workDirectory) {
        super(url, cacheFileName, workDirectory);
    }

    /**
     * Calls destroy on the previous tileCacheLayer, ignoring errors. Then it builds the provider and
     * store that super.initRenderer passes to WmtsLayer. Levels above 127 wrap in the byte casts.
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
        // The min and max levels are read at this point, so a later level change takes effect only
        // on the next initRenderer call.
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
     * Runs the same scan as the base version, but each matching file opens as a
     * SqliteRowFlipTileStore; cacheLayer is replaced only when the listing is not empty.
     */
    @Override
    protected void loadCacheFiles() {
        File workDir1 = new File(workDirectory);
        File[] cacheFiles = workDir1.listFiles();
        if (cacheFiles != null && cacheFiles.length > 0) {
            File file = null;
            String filePath = null;
            TileStoreList tsList = new TileStoreList();
            for (int i = 0, count = cacheFiles.length; i < count; ++i) {
                file = cacheFiles[i];
                if (file.isFile()) {
                    filePath = file.getName();
                    if (filePath.endsWith(MapConstants.TMP_EXTENSION)) {
                        try {
                            SqliteRowFlipTileStore store = new SqliteRowFlipTileStore(
                                    workDir1,
                                    filePath,
                                    AndroidGraphicFactory.INSTANCE
                            );
                            tsList.addStore(store);
                        }
                        catch (Exception ex) {
                            if(MapViewHelper.debug)
                                ex.printStackTrace();
                        }
                    }
                }
            }
            this.cacheLayer = tsList;
        }
    }

    /**
     * Returns null for a null or empty URL. For level 3, column 5 and row 2, the result is the
     * base URL followed by /EzMap?Service=getImage&Type=RGB&Col=5&Row=2&Zoom=3&V=0.3.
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
