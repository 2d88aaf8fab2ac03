/*
 * Sets up an EzMap tile layer with a fixed 30-level grid, a local working directory, optional
 * on-disk tile caches and a WmtsLayer renderer. The constructor first resolves the directory and
 * the cache file name. It then builds the level table, scans the directory for cache files and
 * sets WGS84 as the default spatial reference. Subclasses fill tileProvider and tileCacheLayer in
 * their initRenderer override and then call this class's initRenderer. That method hands the
 * memory cache, both stores and the provider to a new WmtsLayer and reports the outcome to the
 * status listener.
 */
package com.zaltetia.android.maps.v3.layers.ezmap;

import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.layer.cache.InMemoryTileCache;
import org.mapsforge.map.layer.cache.TileStore;
import org.mapsforge.map.layer.download.tilesource.TileSource;

import android.os.Environment;

import com.zaltetia.android.maps.v3.EzMap;
import com.zaltetia.android.maps.v3.MapViewHelper;
import com.zaltetia.android.maps.v3.c.SpatialTransform;
import com.zaltetia.android.maps.v3.g.MapConstants;
import com.zaltetia.android.maps.v3.geometry.Envelope;
import com.zaltetia.android.maps.v3.geometry.SpatialReference;
import com.zaltetia.android.maps.v3.layers.TiledLayer;
import com.zaltetia.android.maps.v3.layers.ezmap.tilestore.MetaInfo;
import com.zaltetia.android.maps.v3.layers.ezmap.tilestore.SqliteTileStore;
import com.zaltetia.android.maps.v3.layers.ezmap.tilestore.TileStoreList;
import com.zaltetia.android.maps.v3.layers.wmts.WmtsLayer;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

public abstract class EzMapTiledLayer extends TiledLayer {


	/**
	 * <p>Description: 图层在SD卡中的工作目录。</p>
	 */
	protected String workDirectory = null;
	
	/**
	 * <p>Description: 瓦片图缓存文件名。</p>
	 */
	protected String cacheFileName = null;

    /**
     * TileStoreList of the cache files found by loadCacheFiles; stays null when the working
     * directory lists no entries or cannot be listed.
     */
    protected TileStore cacheLayer = null;

    /**
     * InMemoryTileCache taken from the map view in initRenderer and passed to WmtsLayer.
     */
    protected InMemoryTileCache tileSource = null;

    /**
     * Store for this layer's own cache file, created by subclasses in initRenderer and released by
     * onDestroy.
     */
    protected TileStore tileCacheLayer = null;

    protected TileSource tileProvider = null;

	public EzMapTiledLayer(String url, String cacheFileName, String workDirectory) {
		super(url);
		// A null directory falls back to APP_NAME under the external storage root; a given
		// directory is created only when it does not exist yet.
		if(workDirectory == null){			
			File dir = Environment.getExternalStorageDirectory();
			workDirectory = dir.getAbsolutePath() + File.separator + MapConstants.APP_NAME;
			(new File(workDirectory)).mkdirs();
		}
		else{
			File file = new File(workDirectory);
			if(!file.exists()){
				file.mkdirs();
			}
		}
		
		this.workDirectory = workDirectory;

		this.cacheFileName = cacheFileName;

		// Order matters here: initCacheFileName reads getUrl, which super(url) set, and
		// loadCacheFiles lists workDirectory, so both run after the assignments above. Subclass
		// overrides of these methods run at this point, before any subclass field initializers.
		initCacheFileName();

        initTileInfo();

        loadCacheFiles();

        SpatialReference wgs84SR = SpatialReference.create(SpatialReference.WKID_WGS84);
        Envelope spatialExtent = new Envelope(0.0, 0.0, 512.0, 512.0);
        this._setDefaultSpatialReference(wgs84SR);
        this.spatialTransform = new SpatialTransform(wgs84SR.getCoordinateSystemType(),
                wgs84SR.getSemiMajorAxis(), spatialExtent);
	}
	
	/**
	 * <p>Description: 获取图层工作目录。</p>
	 */
	public String getWorkDirectory(){
		return this.workDirectory;
	}

	/**
	 * <p>Description: 设置图层工作目录。</p>
	 */
	protected void setWorkDirectory(String workDirectory){
		this.workDirectory = workDirectory;
	}

    /**
     * Exceptions from either destroy call are dropped; both calls share one try block.
     */
    @Override
    public void onDestroy() {
        try {
            if (cacheLayer != null) {
                cacheLayer.destroy();
            }
            if (tileCacheLayer != null) {
                tileCacheLayer.destroy();
            }
        }
        catch (Exception e) {

        }
    }

    /**
     * Subclasses set tileProvider and tileCacheLayer before calling this. The old renderer gets
     * onDestroy() with its errors ignored and is then replaced. The listener is told on success and on
     * failure.
     */
    @Override
    protected void initRenderer() {
        try {
            // If engine is null, the exception lands in the catch below and the status becomes
            // LAYER_LOADING_FAILED.
            tileSource = MapViewHelper.getTileProvider(mapView);
            try {
                if (renderer != null)
                    renderer.onDestroy();
            }
            catch (Exception ex1) {

            }
            renderer = new WmtsLayer(this, tileSource, cacheLayer, tileCacheLayer,
                    tileProvider, engine.getModel().mapViewPosition,
                    AndroidGraphicFactory.INSTANCE.createMatrix(),this.isTransparent());
            setStatus(EzMap.OnStatusChangeListener.STATUS.LAYER_LOADED);
            _setInitialized(true);
        }
        catch (Exception ex) {
            if(MapViewHelper.debug)
                ex.printStackTrace();
            _setInitialized(false);
            setStatus(EzMap.OnStatusChangeListener.STATUS.LAYER_LOADING_FAILED);
        }
        // Runs after either branch, so the listener receives LAYER_LOADED or LAYER_LOADING_FAILED
        // through getStatus.
        EzMap.OnStatusChangeListener onStatusChangeListener = _getOnStatusChangeListener();
        if (onStatusChangeListener != null) {
            onStatusChangeListener.onStatusChanged(getStatus());
        }
    }

    /**
     * 初始化瓦片图信息。
     */
    protected void initTileInfo() {
        // Each level halves the previous one. Resolution is 2.0 at level 0, 1.0 at level 1 and
        // about 0.00195 at level 10. Scale goes from 7.86432E08 at level 0 to 3.93216E08 at level
        // 1.
        int lvCount = 30;
        double[] lvInitScales = new double[lvCount];
        double[] lvResolutions = new double[lvCount];
        double nScale = 7.86432E08;
        double nResolution = 2.0;
        for (int i = 0; i < lvCount; ++i) {
            lvResolutions[i] = nResolution / Math.pow(2, i);
            lvInitScales[i] = nScale / Math.pow(2, i);
        }
        // The grid origin is (-512, 512), and tiles are TILE_SIZE pixels on each side.
        TileInfo ti = new TileInfo(-512.0, 512.0, lvInitScales, lvResolutions, lvCount,
                90, MapConstants.TILE_SIZE, MapConstants.TILE_SIZE);
        setTileInfo(ti);
    }

    /**
     * Opens each regular file in workDirectory whose name ends in TMP_EXTENSION as a
     * SqliteTileStore and gathers them in one TileStoreList. Subfolders are skipped, and a file
     * that fails to open is left out.
     */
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
                            SqliteTileStore store = new SqliteTileStore(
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
            // cacheLayer is replaced whenever the listing had entries, even if none of them
            // opened.
            this.cacheLayer = tsList;
        }
    }

	
	/**
	 * Adds only a lock on this layer around the superclass call.
	 */
	@Override
	public synchronized void setVisible(boolean bV){
		super.setVisible(bV);		
	}
	
	/**
	 * <p>Description: 初始化瓦片图缓存索引文件名称。</p>
	 */
	protected void initCacheFileName() {
		// A null or empty name becomes the absolute URL hash plus .cache, so the same URL maps to
		// the same file on every run; without a URL, TMP_CACHE_NAME is used.
		if(cacheFileName == null || cacheFileName.length() <= 0) {
			String url = this.getUrl();
			if(url != null && url.length() > 0) {
				cacheFileName = Math.abs(url.hashCode())+ ".cache";
			}
			else{
				cacheFileName = MapConstants.TMP_CACHE_NAME;
			}			
		}
	}
	
	/**
	 * <p>Description: 按元数据范围的对角线长度排列瓦片缓存列表。</p>
	 * @param tileStoreList 瓦片列表缓存对象列表。
	 */
	protected java.util.List<com.zaltetia.android.maps.v3.layers.ezmap.tilestore.SqliteTileStore> sortTilesByDistance(
			java.util.List<com.zaltetia.android.maps.v3.layers.ezmap.tilestore.SqliteTileStore> tileStoreList){
		
		// Null or empty input returns null. The input list is consumed: each pass removes its
		// head. Stores without metadata are appended to the result in the order they are met.
		if(tileStoreList == null || tileStoreList.isEmpty())
			return null;
		
		java.util.List<com.zaltetia.android.maps.v3.layers.ezmap.tilestore.SqliteTileStore> sortedTileStoreList = 
				new ArrayList<com.zaltetia.android.maps.v3.layers.ezmap.tilestore.SqliteTileStore>(tileStoreList.size());
		
		com.zaltetia.android.maps.v3.layers.ezmap.tilestore.SqliteTileStore store1 = null;
		MetaInfo metaInfo1;
		com.zaltetia.android.maps.v3.layers.ezmap.tilestore.SqliteTileStore store2;
		MetaInfo metaInfo2;
		double diagonal1 = 0, diagonal2 = 0, width = 0, height = 0;
		int index = 0;
		while(!tileStoreList.isEmpty()){
			store1 = tileStoreList.remove(0);
			metaInfo1 = store1.getMetaInfo();
			if(metaInfo1 == null){
				sortedTileStoreList.add(store1);
			}
			else{
				// Whenever a later store has a shorter diagonal than the current pick, the two
				// swap places, so the pick ends as the shortest one remaining. Prepending it makes
				// the result longest first: diagonals 5, 3, 8 give picks 3, then 5, then 8, and
				// the result 8, 5, 3. Stores without metadata stay behind all others.
				for(Iterator<com.zaltetia.android.maps.v3.layers.ezmap.tilestore.SqliteTileStore> iterator = tileStoreList.iterator(); iterator.hasNext();){
					store2 = iterator.next();
					metaInfo2 = store2.getMetaInfo();
					if(metaInfo2 == null)continue;
					width = metaInfo2.getXmax() - metaInfo2.getXmin();
					height = metaInfo2.getYmax() - metaInfo2.getYmin();
					// diagonal1 is the candidate's and diagonal2 the current pick's; an extent 3
					// wide and 4 high gives 5.
					diagonal1 = Math.hypot(width, height);
					width = metaInfo1.getXmax() - metaInfo1.getXmin();
					height = metaInfo1.getYmax() - metaInfo1.getYmin();
					diagonal2 = Math.hypot(width, height);
					if(Double.compare(diagonal1, diagonal2) < 0){
						index = tileStoreList.indexOf(store2);
						// set does not change the list size, so the running iterator stays usable.
						tileStoreList.set(index, store1);
						metaInfo1 = store2.getMetaInfo();
						store1 = store2;
					}
				}
				
				sortedTileStoreList.add(0, store1);
			}
		}
		
		return sortedTileStoreList; 
	}


}
