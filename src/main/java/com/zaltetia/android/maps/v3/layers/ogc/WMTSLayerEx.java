/*
 * Shows WMTS tiles through a WMTSTileLayer renderer that is given a list of sub-layer names,
 * backed by a local SQLite tile cache. The constructor resolves the cache directory, spatial
 * reference and extent, derives a cache name, installs a default 30-level grid, gathers existing
 * cache files and builds the coordinate transform. initRenderer then creates the tile provider, a
 * writable disk cache and the renderer, passes it the visible layer names and reports the load
 * status. The setup steps are protected, overridable methods called from the constructor.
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
import com.zaltetia.android.maps.v3.layers.wmts.WMTSTileLayer;

import java.io.File;

/**
 * 符合OGC 开放地理空间联盟的WMTS 标准的专题图层。
 */
public class WMTSLayerEx extends TiledLayer {
    /**
     * 专题图层缓存文件目录路径。
     */
	private String cacheDir = null;
	
	/*
	 * 缓存名称
	 */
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
     * 切片源。
     */
    protected TileSource tileSource = null;
    
    /*
     * 渲染器。
     */
    protected WMTSTileLayer tiledRenderer;
    
    /*
     * 子图层控制。
     */
    protected String[] visibleLayers = null;
    
    /**
     * 构造WMTS 专题图层。
     * @param url 图层地址。
     */
	public WMTSLayerEx(String url) {
		this(url, null, null, null, null);
	}
	
	/**
	 * 构造WMTS 专题图层。
	 * @param url 图层地址。
	 * @param cacheDir 本地缓存文件路径。
	 */
	public WMTSLayerEx(String url, String cacheName, String cacheDir) {
		this(url, cacheName, cacheDir, null, null);
	}
	
	/**
	 * 构造WMTS 专题图层。
	 * @param url 图层地址。
	 * @param defSr 默认空间参考。
	 * @param visibleExtent 可见范围。
	 */
	public WMTSLayerEx(String url, SpatialReference defSr, Envelope visibleExtent) {
		this(url, null, null, defSr, visibleExtent);
	}
	
	/**
	 * 构造WMTS 专题图层。
	 * @param url 图层地址。
	 * @param cacheDir 本地缓存文件路径。
	 * @param defSr 默认空间参考。
	 * @param visibleExtent 可见范围。
	 */
	public WMTSLayerEx(String url, String cacheName, String cacheDir, SpatialReference defSr, Envelope visibleExtent) {
		super(url);
		
		//缓存本地目录。
		if(cacheDir == null) {
			// Without a directory the app folder on external storage is used; in both branches
			// missing folders are created before any SqliteTileStore opens there.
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
		
		//缓存名称。
		this.cacheName = cacheName;
		
		//初始化空间参考系。
		SpatialReference sr = defSr;
		// Set before setDefaultTileInfo, whose setTileInfo call runs updateExtent and needs this
		// reference.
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
  			// Closing the previous renderer and disk cache first lets initRenderer run again
  			// without leaving the old store open; errors from the old objects are dropped.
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
  			
  			//初始化渲染器。
  			tiledRenderer = new WMTSTileLayer(this, tileFetcher, tileCache, diskCache,
  					this.engine.getModel().mapViewPosition, AndroidGraphicFactory.INSTANCE.createMatrix(), isTransparent());
  			// Layer names reach the renderer only here, so setVisibleLayers takes effect at the
  			// next initRenderer; tiledRenderer and renderer then point to the same object.
  			tiledRenderer.setLayerNames(visibleLayers);
  			renderer = tiledRenderer;
			setStatus(EzMap.OnStatusChangeListener.STATUS.LAYER_LOADED);
			_setInitialized(true);
  		} catch(Exception e) {
			if(MapViewHelper.debug) {
				e.printStackTrace();
			}
  			// A setup failure leaves the layer uninitialized with a failed status instead of
  			// throwing, and the listener below still hears about it.
  			_setInitialized(false);
			setStatus(EzMap.OnStatusChangeListener.STATUS.LAYER_LOADING_FAILED);
  		}

  		//通知图层状态变更。
		EzMap.OnStatusChangeListener listener = _getOnStatusChangeListener();
		if(listener != null) {
			listener.onStatusChanged(getStatus());
		}
	}
	
	@Override
	public void setTileInfo(TileInfo tileInfo) {
		super.setTileInfo(tileInfo);
		
        //空间范围。
        updateExtent();
	}
	
	/**
	 * Only stores the array; a renderer already built does not see it.
	 */
	public void setVisibleLayers(String[] val) {
		visibleLayers = val;
	}
	
	@Override
	public void onDestroy() {
		
	}
	
	protected void loadCachedTiles() {
		File rootPath = new File(cacheDir);
		// A null or empty listing leaves tileCache null; otherwise tileCache becomes a list,
		// possibly empty, of the temporary-extension files that open and carry metadata.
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
	
	protected void ensureCacheName() {
		if(cacheName == null || cacheName.length() <= 0) {
			String cUrl = getUrl();
			if(cUrl != null && cUrl.length() > 0) {
				// The URL's hash, made positive by Math.abs, names the file, e.g. -987 gives
				// "987.cache"; with no URL the fixed temporary name is used instead.
				int hashCode = Math.abs(cUrl.hashCode());
				cacheName = hashCode + ".cache";
			} else {
				cacheName = MapConstants.TMP_CACHE_NAME;
			}
		}
	}
	
    protected void setDefaultTileInfo() {
        //构造切片信息对象。
        double[] lods = new double[30];
        double[] resolution = new double[30];
        double scale0 = 591658710.9091312D;
        double reso0 = 1.40625D;
        // Level n gets resolution 1.40625 / 2^n and scale entry scale0 / 2^n, e.g. level 4 has
        // resolution 0.087890625.
        for (int ii = 0; ii < 30; ii++) {
            resolution[ii] = reso0 / Math.pow(2, ii);
            lods[ii] = scale0 / Math.pow(2, ii);
        }
        TileInfo tileInfo = new TileInfo(-180, 90, lods, resolution, 30, 96, MapConstants.TILE_SIZE, MapConstants.TILE_SIZE);
        this.setTileInfo(tileInfo);
    }
    
    protected void updateExtent() {
        //实例化切片范围信息，此范围信息是由切片切图配置决定的，此时不一定等于空间参考系信息内自带的可见范围。
        TileInfo tileInfo = getTileInfo();
        double xmin = tileInfo.getOriginx();
        double ymax = tileInfo.getOriginy();
        double scale0 = tileInfo.getResolution(0);
        // The transform's envelope spans one level-0 tile from the top-left origin, so it follows
        // the tile grid rather than the pannable extent set in the constructor.
        double xmax = xmin + scale0 * tileInfo.getTileWidth();
        double ymin = ymax - scale0 * tileInfo.getTileHeight();
        
        //空间转换。
        SpatialReference sr = getDefaultSpatialReference();
        spatialTransform = new SpatialTransform(sr.getCoordinateSystemType(), sr.getSemiMajorAxis(),
        		new Envelope(xmin, ymin, xmax, ymax));
    }
}
