/*
 * Shows tiles from an OGC WMTS server backed by a local SQLite tile cache. The constructor
 * resolves and creates the cache directory, picks the spatial reference and extent, derives a
 * cache name, installs a default 30-level tile grid, gathers existing cache files into a read list
 * and builds the coordinate transform. initRenderer then wires together the tile provider, a
 * writable SqliteTileStore, a WMTSTileUrlBuilder fed with this layer's WMTSLayerInfo, and a
 * WmtsLayer renderer. It reports the resulting load status to the listener. Every setTileInfo call
 * rebuilds the transform, so grid and transform stay in step.
 */
package com.zaltetia.android.maps.v3.layers.ogc;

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
import com.zaltetia.android.maps.v3.layers.ezmap.tilestore.TileStoreList;
import com.zaltetia.android.maps.v3.layers.ezmap.tilestore.SqliteTileStore;
import com.zaltetia.android.maps.v3.layers.wmts.WmtsLayer;

import java.io.File;

/**
 * 符合OGC 开放地理空间联盟的WMTS 标准的专题图层。
 */
public final class WMTSLayer extends TiledLayer {
	private WMTSLayerInfo layerInfo = null;
	private String cacheDir = null;
	private String cacheName = null;

    /**
     * 本地已缓存切片的存储集合。
     */
    protected TileStore tileCache = null;
    
    /**
     * 切片下载工具。
     */
    protected InMemoryTileCache tileFetcher = null;
    
    /**
     * 切片本地缓存工具。
     */
    protected TileStore diskCache = null;
    
    /**
     * 切片地址构造器。
     */
    protected TileSource tileUrlBuilder = null;
    
	public WMTSLayer(String url, WMTSLayerInfo layerInfo) {
		this(url, layerInfo, null, null, null, null);
	}
	
	public WMTSLayer(String url, WMTSLayerInfo layerInfo, String cacheName, String cacheDir) {
		this(url, layerInfo, null, null, cacheName, cacheDir);
	}

	public WMTSLayer(String url, WMTSLayerInfo layerInfo, SpatialReference defSr, Envelope visibleExtent) {
		this(url, layerInfo, defSr, visibleExtent, null, null);
	}
	
	/**
	 * 构造WMTS 专题图层。
	 * @param url 图层地址。
	 * @param layerInfo 数据信息。
	 * @param defSr 默认空间参考。
	 * @param visibleExtent 可见范围。
	 * @param cacheDir 本地缓存文件路径。
	 */
	public WMTSLayer(String url, WMTSLayerInfo layerInfo, SpatialReference defSr, Envelope visibleExtent,
			String cacheName, String cacheDir) {
		super(url);
		
		//缓存本地目录。
		if(cacheDir == null) {
			// A null directory falls back to the app folder on external storage; folders are
			// created here so the SQLite stores opened later have a place to live.
			File sdcard = Environment.getExternalStorageDirectory();
			cacheDir = sdcard.getAbsolutePath() + File.separator + MapConstants.APP_NAME;
			File cDir = new File(cacheDir);
			cDir.mkdirs();
		} else {
			File cDir = new File(cacheDir);
			if(cDir.exists() == false)
				cDir.mkdirs();
		}
		this.cacheDir = cacheDir;
		
		//缓存图层信息。
		this.layerInfo = layerInfo;
		
		//缓存名称。
		this.cacheName = cacheName;
		
		//初始化空间参考系。
		SpatialReference sr = defSr;
		// The reference must be set before setDefaultTileInfo, because the setTileInfo override
		// calls updateExtent, which reads it.
		if(sr == null)
			sr = SpatialReference.create(SpatialReference.WKID_WGS84);
		_setDefaultSpatialReference(sr);
		
		//设置可移动范围。
		Envelope extent = visibleExtent;
		if(extent == null || extent.isEmpty())
			extent = sr.getPannableExtent();
		_setExtent(extent);
		
        //名称。
		ensureCacheName();
		
		//切片设置。
        setDefaultTileInfo();
        
        //读取已缓存的切片。
        loadCachedTiles();
        
        //空间范围。
        updateExtent();
	}
	
  	@Override
	protected void initRenderer() {
  		try {
  			// Tears down any earlier renderer and disk cache so a repeated call does not leave the
  			// old store open; failures from the old objects are ignored.
  			try {
	  			if(renderer != null)
	    			renderer.onDestroy();
	  			if(diskCache != null)
	  				diskCache.destroy();
  			} catch(Exception e) {}
  			
  			//切片下载工具初始化。
  			tileFetcher = MapViewHelper.getTileProvider(mapView);
  			
  			//初始化磁盘缓存。
  			diskCache = new SqliteTileStore(new File(cacheDir), cacheName, AndroidGraphicFactory.INSTANCE, true);
  			
  			//初始化URL 构造器。
  			tileUrlBuilder = new WMTSTileUrlBuilder(getUrl(), (byte)getMinLevel(), (byte)getMaxLevel(),
  					isTransparent(), layerInfo);
  			
  			//初始化渲染器。
  			renderer = new WmtsLayer(this, tileFetcher, tileCache, diskCache, tileUrlBuilder,
  					this.engine.getModel().mapViewPosition, AndroidGraphicFactory.INSTANCE.createMatrix(), isTransparent());
			setStatus(EzMap.OnStatusChangeListener.STATUS.LAYER_LOADED);
			_setInitialized(true);
  		} catch(Exception e) {
			if(MapViewHelper.debug) {
				e.printStackTrace();
			}
  			_setInitialized(false);
			setStatus(EzMap.OnStatusChangeListener.STATUS.LAYER_LOADING_FAILED);
  		}

  		//通知图层状态变更。
		EzMap.OnStatusChangeListener listener = _getOnStatusChangeListener();
		// The listener hears the status after success and failure alike.
		if(listener != null) {
			listener.onStatusChanged(getStatus());
		}
	}
	
  	/**
  	 * 获取数据源信息。
  	 * @return 返回数据源信息。
  	 */
  	public WMTSLayerInfo getLayerInfo() {
  		return layerInfo;
  	}
  	
	@Override
	public void setTileInfo(TileInfo tileInfo) {
		super.setTileInfo(tileInfo);
		
        //空间范围。
        updateExtent();
	}
	
	@Override
	public synchronized void setVisible(boolean visible) {
		super.setVisible(visible);
	}
	
	@Override
	public void onDestroy() {
		
	}
	
	protected void loadCachedTiles() {
		File rootPath = new File(cacheDir);
		// listFiles gives null for a missing or unreadable folder, and an empty folder is skipped
		// too, so tileCache stays null in both cases; otherwise it becomes a list of the
		// temporary-extension files that open and carry metadata, with files that throw left out.
		File[] files = rootPath.listFiles();
		if(files != null && files.length > 0) {
			SqliteTileStore store = null;
			TileStoreList list = new TileStoreList();
			for(File file : files) {
				if(!file.isFile())
					continue;
				String fileName = file.getName();
				if(fileName.endsWith(MapConstants.TMP_EXTENSION)) {
					try {
						store = new SqliteTileStore(rootPath, fileName, AndroidGraphicFactory.INSTANCE);
						if(store.getMetaInfo() != null)
							list.addStore(store);
					} catch(Exception e) {
						if(MapViewHelper.debug)
							e.printStackTrace();
					}
				}
			}
			tileCache = list;
		}
	}
	
	/**
	 * Must run before initRenderer, which names the writable disk cache after cacheName; a
	 * non-empty name from the caller is kept as is.
	 */
	protected void ensureCacheName() {
		if(cacheName == null || cacheName.length() <= 0) {
			String cUrl = getUrl();
			if(cUrl != null && cUrl.length() > 0) {
				// String.hashCode is stable for a given address, so a hash of -12345 yields
				// "12345.cache" and the same URL reopens the same cache file on every run.
				int hashCode = Math.abs(cUrl.hashCode());
				cacheName = hashCode + ".cache";
			} else {
				cacheName = MapConstants.TMP_CACHE_NAME;
			}
		}
	}
	
    protected void setDefaultTileInfo() {
        //构造切片信息对象。
    	int levelCount = 30;
        double[] lods = new double[levelCount];
        double[] resolution = new double[levelCount];
        double scale0 = 591658710.9091312D;
        double reso0 = 1.40625D;
        // Each level halves the previous one: resolution 1.40625 at level 0, 0.703125 at level 1,
        // 0.3515625 at level 2, with the scale entries halving in the same way.
        for (int ii = 0; ii < levelCount; ii++) {
            resolution[ii] = reso0 / Math.pow(2, ii);
            lods[ii] = scale0 / Math.pow(2, ii);
        }
        TileInfo tileInfo = new TileInfo(-180, 90, lods, resolution, levelCount, 96, MapConstants.TILE_SIZE, MapConstants.TILE_SIZE);
        this.setTileInfo(tileInfo);
    }
    
    protected void updateExtent() {
    	//实例化切片范围信息，此范围信息是由切片切图配置决定的，此时不一定等于空间参考系信息内自带的可见范围。
        TileInfo tileInfo = getTileInfo();
        double xmin = tileInfo.getOriginx();
        double ymax = tileInfo.getOriginy();
        double scale0 = tileInfo.getResolution(0);
        // The envelope spans exactly one level-0 tile measured from the top-left origin; with a
        // 256-pixel tile and the default grid, xmax is -180 + 1.40625 × 256 = 180.
        double xmax = xmin + scale0 * tileInfo.getTileWidth();
        double ymin = ymax - scale0 * tileInfo.getTileHeight();
        
        //空间转换。
        SpatialReference sr = getDefaultSpatialReference();
        spatialTransform = new SpatialTransform(sr.getCoordinateSystemType(), sr.getSemiMajorAxis(),
        		new Envelope(xmin, ymin, xmax, ymax));
    }
}
