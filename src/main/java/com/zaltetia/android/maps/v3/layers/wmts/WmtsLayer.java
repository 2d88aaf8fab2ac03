/*
 * Shows WMTS tiles as a mapsforge tile layer and fetches them on two background threads.
 * CacheLoader takes jobs from the inherited jobQueue and looks in primarySource, then
 * secondarySource; on a miss it passes the job to NetworkLoader. NetworkLoader downloads the tile
 * when its zoom lies in the tile source's range, then writes it to secondarySource and the tile
 * cache. Every tile found ends up in tileCache, and because the layer observes that cache,
 * onChange asks for a redraw. onAdd starts the loaders, onRemove interrupts them, and taps and
 * long presses go to tiledLayer.
 */
package com.zaltetia.android.maps.v3.layers.wmts;

import org.mapsforge.core.graphics.Canvas;
import org.mapsforge.core.graphics.Matrix;
import org.mapsforge.core.graphics.TileBitmap;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.core.model.Tile;
import org.mapsforge.map.layer.TileLayer;
import org.mapsforge.map.layer.cache.InMemoryTileCache;
import org.mapsforge.map.layer.cache.TileStore;
import org.mapsforge.map.layer.download.tilesource.TileSource;
import org.mapsforge.map.layer.queue.JobQueue;
import org.mapsforge.map.model.DisplayModel;
import org.mapsforge.map.model.MapViewPosition;
import org.mapsforge.map.model.common.Observer;
import org.mapsforge.map.util.PausableThread;

import android.graphics.PointF;

import com.zaltetia.android.maps.v3.MapViewHelper;
import com.zaltetia.android.maps.v3.g.IoUtils;
import com.zaltetia.android.maps.v3.geometry.GeoPoint;
import com.zaltetia.android.maps.v3.layers.TiledLayer;

import java.io.IOException;
import java.util.logging.Logger;

public class WmtsLayer extends TileLayer<StyledRenderer> implements Observer {
	protected final Matrix matrix;
	private final Logger logger = Logger.getLogger(WmtsLayer.class.getName());
	protected MapViewPosition mapViewPosition;
	protected TileStore primarySource = null;
	protected TileStore secondarySource = null;
	protected TileSource tileSource = null;
	
	protected TiledLayer tiledLayer = null;
	
	protected CacheLoader cacheLoader = null;
	protected NetworkLoader networkLoader = null;
	final static int MAX_RETRIES = 5;
	
	public WmtsLayer(TiledLayer tiledLayer, InMemoryTileCache cache, TileStore primarySource, TileStore secondarySource, TileSource tileSource, MapViewPosition mapViewPosition, Matrix matrix, boolean isTransparent) {
		super(cache, mapViewPosition, matrix, isTransparent);
		this.matrix = matrix;
		this.mapViewPosition = mapViewPosition;
		this.primarySource = primarySource;
		this.secondarySource = secondarySource;
		this.tileSource = tileSource;
		this.tiledLayer = tiledLayer;
	}

	@Override
	protected StyledRenderer createJob(Tile tile) {
		// Each job carries primarySource, tileSource and the transparency flag. The loaders use
		// the job itself as the key in tileCache and secondarySource.
		return new StyledRenderer(tile, primarySource, tileSource, isTransparent);
	}


	@Override
	protected boolean isTileStale(Tile tile, TileBitmap bitmap) {
		 // Cached tiles are never reported stale.
		 return false;
	}

	@Override
	public synchronized void setDisplayModel(DisplayModel displayModel) {
		super.setDisplayModel(displayModel);
	}

	@Override
	public void draw(BoundingBox boundingBox, byte zoomLevel, Canvas canvas, Point topLeftPoint) {
		super.draw(boundingBox, zoomLevel, canvas, topLeftPoint);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onAdd() {
		// Registering as observer first lets tiles that the loaders add trigger onChange.
		if (tileCache != null) {
			tileCache.addObserver(this);
		}
		// Both loaders start before super.onAdd(). NetworkLoader builds its fetchQueue from
		// displayModel, so the display model must be set before this call for that queue to exist.
		cacheLoader = new CacheLoader();
		cacheLoader.start();
		String url = tiledLayer.getUrl();
		// tiles are only fetched from the network when the layer has a url
		if (url != null && url.length() > 0) {	
			networkLoader = new NetworkLoader();
			networkLoader.start();
		}
		super.onAdd();
	}

	@Override
	protected void onRemove() {
		if (tileCache != null) {
			tileCache.removeObserver(this);
		}
		// networkLoader is null when the layer had no url, hence the check.
		if (cacheLoader != null) cacheLoader.interrupt();
		if (networkLoader != null) networkLoader.interrupt();
		super.onRemove();
	}

	@Override
	public void onChange() {
		requestRedraw();
	}

	@Override
	public boolean onLongPress(LatLong tapLatLong, Point layerXY, Point tapXY) {
		if (tiledLayer != null) {
			// Converts the tap to a GeoPoint with longitude first and passes the tap's screen
			// position. tiledLayer's answer decides whether the press is consumed, and super is
			// reached only when there is no tiledLayer.
			return tiledLayer.onLongPress(new GeoPoint(tapLatLong.longitude, tapLatLong.latitude), new PointF((float)tapXY.x, (float)tapXY.y));
		}
		return super.onLongPress(tapLatLong, layerXY, tapXY);
	}

	@Override
	public boolean onTap(LatLong tapLatLong, Point layerXY, Point tapXY) {
		if (tiledLayer != null) {
			return tiledLayer.onSingleTap(new GeoPoint(tapLatLong.longitude, tapLatLong.latitude), new PointF((float)tapXY.x, (float)tapXY.y));
		}
		return super.onTap(tapLatLong, layerXY, tapXY);
	}
	
	protected static TileBitmap applyTileSize(TileBitmap tileImage, DisplayModel displayModel) {
		if (tileImage != null) {
			int width = displayModel.getTileSize();
			// scaleTo(width, width) is called only when getWidth() differs from the display model's
			// tile size; e.g. with 256 and 512, scaleTo(512, 512). A null tile is returned as is.
			if (width != tileImage.getWidth()) {
				tileImage.scaleTo(width, width);
			}
		}
		return tileImage;
	}
	
	
	// downloads tiles that were not found in the local sources
	class NetworkLoader extends PausableThread {	
		/**
		 * Null when no display model was set at construction.
		 */
		JobQueue<StyledRenderer> fetchQueue;
	    public NetworkLoader() {
	        if (WmtsLayer.this.displayModel != null) {
		        fetchQueue = new JobQueue<StyledRenderer>(mapViewPosition, WmtsLayer.this.displayModel);
	        } else {
	        	fetchQueue = null;
	        }
	    }

	    @Override
	    protected ThreadPriority getThreadPriority() {
	        return ThreadPriority.NORMAL;
	    }

	    @Override
	    protected void doWork() throws InterruptedException {
	    	StyledRenderer c = null;
	        try {
	            // get waits until a job is queued, which is why hasWork can always return true.
	            c = fetchQueue.get();
	        	// A job outside the tile source's zoom range, or with no tile source, is dropped
	        	// without a download.
	        	if (tileSource == null 
	        			|| c.tile.zoomLevel < tileSource.getZoomLevelMin() 
	        			|| c.tile.zoomLevel > tileSource.getZoomLevelMax()) {
	        		return;
	        	} else {
	    	        try {
						TileBitmap tile = IoUtils.downloadTile(tileSource, c);
						// A failed download caches nothing, and the job is still removed in
						// finally.
						if (tile == null) {
							return;
						}
						if (secondarySource != null) {
							secondarySource.put(c, tile);
						}
						// scaled in place to the engine's tile size once it is stored as downloaded
						WmtsLayer.this.tileCache.put(c, applyTileSize(tile, displayModel));
					} catch (IOException e) {
						if (MapViewHelper.debug) {
							e.printStackTrace();
						}
						return;
					}
	        	}	    		
	        } finally {
		        // Runs on every path, including early returns and exceptions, so a finished or
		        // skipped job leaves the fetch queue.
		        fetchQueue.remove(c);
	        }
	    }

	    @Override
	    protected boolean hasWork() {
	        return true;
	    }
	    
	}

	// looks tiles up in the local sources and hands misses to the network loader
	class CacheLoader extends PausableThread {
	    public CacheLoader() {}

	    @Override
	    protected ThreadPriority getThreadPriority() {
	        return ThreadPriority.NORMAL;
	    }

	    @Override
	    protected void doWork() throws InterruptedException {
	    	StyledRenderer c = null;
	    	TileBitmap tile = null;
	    	try {
	            // The first hit is scaled to the display model's tile size and put in tileCache,
	            // which stops the lookup.
	            c = WmtsLayer.this.jobQueue.get();
				if (primarySource != null) {
					tile = primarySource.get(c);
					if (tile != null) {
						WmtsLayer.this.tileCache.put(c, applyTileSize(tile, displayModel));
						return;
					}
				}
				if (secondarySource != null) {
					tile = secondarySource.get(c);
					if (tile != null) {
						WmtsLayer.this.tileCache.put(c, applyTileSize(tile, displayModel));
						return;
					} 
				}
				// Without a url there is no NetworkLoader, so a miss is dropped. Otherwise
				// notifyWorkers wakes the network thread waiting in get.
				if (networkLoader != null) {
					networkLoader.fetchQueue.add(c);
					networkLoader.fetchQueue.notifyWorkers();
				}
	    	} finally {
	    		// Removing the job on every path keeps it from staying in the layer's queue,
	    		// whether it was served here or handed on.
	    		WmtsLayer.this.jobQueue.remove(c);
	    	}
	        
	    }

	    @Override
	    protected boolean hasWork() {
	        return true;
	    }
	    
	}	
}
