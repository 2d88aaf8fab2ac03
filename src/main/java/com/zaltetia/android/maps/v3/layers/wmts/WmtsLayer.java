package com.zaltetia.android.maps.v3.layers.wmts;

import a.a.a.a.o;
import a.a.a.a.u;
import a.a.a.c.i;
import a.a.b.d.e_2;

import android.graphics.PointF;

import com.zaltetia.android.maps.v3.MapViewHelper;
import com.zaltetia.android.maps.v3.g.IoUtils;
import com.zaltetia.android.maps.v3.geometry.GeoPoint;
import com.zaltetia.android.maps.v3.layers.TiledLayer;

import java.io.IOException;
import java.util.logging.Logger;

public class WmtsLayer extends e_2<StyledRenderer> implements a.a.b.e.a.c {
	protected final o callback;
	private final Logger logger = Logger.getLogger(WmtsLayer.class.getName());
	protected a.a.b.e.e tileSource;
	protected a.a.b.d.a.g primarySource = null;
	protected a.a.b.d.a.g secondarySource = null;
	protected a.a.b.d.c.a.e zoomRange = null;
	
	protected TiledLayer tiledLayer = null;
	
	protected CacheLoader cacheLoader = null;
	protected NetworkLoader networkLoader = null;
	final static int MAX_RETRIES = 5;
	
	public WmtsLayer(TiledLayer tiledLayer, a.a.b.d.a.e cache, a.a.b.d.a.g primarySource, a.a.b.d.a.g secondarySource, a.a.b.d.c.a.e zoomRange, a.a.b.e.e tileSource, o callback, boolean animated) {
		super(cache, tileSource, callback, animated);
		this.callback = callback;
		this.tileSource = tileSource;
		this.primarySource = primarySource;
		this.secondarySource = secondarySource;
		this.zoomRange = zoomRange;
		this.tiledLayer = tiledLayer;
	}

	@Override
	protected StyledRenderer a(i tilePos) {
		return new StyledRenderer(tilePos, primarySource, zoomRange, b_3);
	}


	@Override
	protected boolean a(i tilePos, u tile) {
		 return false;
	}

	@Override
	public synchronized void a(a.a.b.e.a_2 type) {
		super.a(type);
	}

	@Override
	public void a(a.a.a.c.a_2 touchEvent, byte zoomLevel, a.a.a.a.c p, a.a.a.c.f layerXY) {
		super.a(touchEvent, zoomLevel, p, layerXY);
	}

	@Override
	public void b() {
		super.b();
	}

	@Override
	protected void a_7() {
		if (a_8 != null) {
			a_8.a(this);
		}
		cacheLoader = new CacheLoader();
		cacheLoader.start();
		String url = tiledLayer.getUrl();
		// tiles are only fetched from the network when the layer has a url
		if (url != null && url.length() > 0) {	
			networkLoader = new NetworkLoader();
			networkLoader.start();
		}
		super.a_7();
	}

	@Override
	protected void c() {
		if (a_8 != null) {
			a_8.b(this);
		}
		// Either loader may be null; the network loader is never created without a url.
		if (cacheLoader != null) cacheLoader.interrupt();
		if (networkLoader != null) networkLoader.interrupt();
		super.c();
	}

	@Override
	public void a_() {
		d();
	}

	@Override
	public boolean a(a.a.a.c.c p, a.a.a.c.f layerXY, a.a.a.c.f tapXY) {
		// When tiledLayer is set, its answer is returned and super is never consulted.
		if (tiledLayer != null) {
			return tiledLayer.onLongPress(new GeoPoint(p.b, p.a_6), new PointF((float)tapXY.a_6, (float)tapXY.b));
		}
		return super.a(p, layerXY, tapXY);
	}

	@Override
	public boolean b(a.a.a.c.c p, a.a.a.c.f layerXY, a.a.a.c.f tapXY) {
		if (tiledLayer != null) {
			return tiledLayer.onSingleTap(new GeoPoint(p.b, p.a_6), new PointF((float)tapXY.a_6, (float)tapXY.b));
		}
		return super.b(p, layerXY, tapXY);
	}
	
	protected u applyTileSize(u tileImage) {
		if (tileImage != null) {
			int width = b_4.c_4();
			// a(width, width) is called only when b() differs from b_4.c_4(); e.g. with b() 256
			// and c_4() 512, a(512, 512) is called. A null tile is returned as is.
			if (width != tileImage.b()) {
				tileImage.a(width, width);
			}
		}
		return tileImage;
	}
	
	
	// downloads tiles that were not found in the local sources
	class NetworkLoader extends a.a.b.i.d {	
		a.a.b.d.f.b<StyledRenderer> fetchQueue;
	    public NetworkLoader() {
	        if (WmtsLayer.this.b_4 != null) {
		        fetchQueue = new a.a.b.d.f.b<StyledRenderer>(tileSource, WmtsLayer.this.b_4);
	        } else {
	        	fetchQueue = null;
	        }
	    }

	    @Override
	    protected a.a.b.i.d.a_2 a_7() {
	        return a.a.b.i.d.a_2.NORMAL;
	    }

	    @Override
	    protected void a_6() throws InterruptedException {
	    	StyledRenderer c = null;
	        try {
	            c = fetchQueue.a();
	        	if (zoomRange == null 
	        			|| c.a_6.a_7 < zoomRange.b() 
	        			|| c.a_6.a_7 > zoomRange.a_8()) {
	        		return;
	        	} else {
	    	        try {
						u tile = IoUtils.downloadTile(zoomRange, c);
						if (tile == null) {
							return;
						}
						// The downloaded tile is also stored in secondarySource, which CacheLoader
						// checks before queueing a download.
						WmtsLayer.this.a_8.a(c, tile);
						if (secondarySource != null) {
							secondarySource.a(c, tile);
						}
					} catch (IOException e) {
						if (MapViewHelper.debug) {
							e.printStackTrace();
						}
						return;
					}
	        	}	    		
	        } finally {
		        fetchQueue.b(c);
	        }
	    }

	    @Override
	    protected boolean a() {
	        return true;
	    }
	    
	}

	// looks tiles up in the local sources and hands misses to the network loader
	class CacheLoader extends a.a.b.i.d {
	    public CacheLoader() {}

	    @Override
	    protected a.a.b.i.d.a_2 a_7() {
	        return a.a.b.i.d.a_2.NORMAL;
	    }

	    /**
	     * Lookup order is primarySource, then secondarySource, then the network queue; the first
	     * source that returns a tile wins.
	     */
	    @Override
	    protected void a_6() throws InterruptedException {
	    	StyledRenderer c = null;
	    	u tile = null;
	    	try {
	            c = WmtsLayer.this.b_5.a();
				if (primarySource != null) {
					tile = primarySource.a(c);
					if (tile != null) {
						WmtsLayer.this.a_8.a(c, tile);
						return;
					}
				}
				if (secondarySource != null) {
					tile = secondarySource.a(c);
					if (tile != null) {
						WmtsLayer.this.a_8.a(c, tile);
						return;
					} 
				}
				// With no network loader, a tile missing from both sources is not fetched.
				if (networkLoader != null) {
					networkLoader.fetchQueue.a(c);
					networkLoader.fetchQueue.a_8();
				}
	    	} finally {
	    		WmtsLayer.this.b_5.b(c);
	    	}
	        
	    }

	    @Override
	    protected boolean a() {
	        return true;
	    }
	    
	}	
}
