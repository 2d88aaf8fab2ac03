/*
 * Draws map tiles taken from two tile stores or, failing those, from a WMTS server whose layers
 * are composited into one image. onAdd starts one load worker on the inherited job queue. That
 * worker tries primarySource, then secondarySource, and hands misses to a second queue in this
 * class's tileCache field, which is separate from the inherited memory cache super.tileCache. A
 * compose worker drains that queue, downloads one image per layer on its own thread, stacks them
 * on a filled background and puts the result in the memory cache. Changes to the memory cache
 * trigger a redraw through onChange. onRemove sets released so both worker loops end.
 */
package com.zaltetia.android.maps.v3.layers.wmts;

import org.mapsforge.core.graphics.Canvas;
import org.mapsforge.core.graphics.Matrix;
import org.mapsforge.core.graphics.TileBitmap;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.core.model.Tile;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.layer.TileLayer;
import org.mapsforge.map.layer.cache.InMemoryTileCache;
import org.mapsforge.map.layer.cache.TileStore;
import org.mapsforge.map.layer.queue.JobQueue;
import org.mapsforge.map.model.DisplayModel;
import org.mapsforge.map.model.MapViewPosition;
import org.mapsforge.map.model.common.Observer;

import android.graphics.PointF;

import com.zaltetia.android.maps.v3.geometry.GeoPoint;
import com.zaltetia.android.maps.v3.MapViewHelper;
import com.zaltetia.android.maps.v3.g.IoUtils;
import com.zaltetia.android.maps.v3.g.MapConstants;
import com.zaltetia.android.maps.v3.layers.ogc.WMTSLayerEx;
import com.zaltetia.android.maps.v3.layers.ogc.WMTSLayerInfo;
import com.zaltetia.android.maps.v3.layers.ogc.WMTSTileUrlBuilder;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

/**
 * WMTS图层。
 *
 */
public class WMTSTileLayer extends TileLayer<StyledRenderer> implements Observer {

    /**
     * Pool size for loadExecutor, also passed to jobQueue.get in TileLoadWorker. Only one TileLoadWorker
     * is ever submitted, so raising this alone adds no load workers.
     */
    protected static int LOAD_THREAD_COUNT = 1;

    /**
     * Pool size for composeExecutor, also passed to tileCache.get in TileComposeWorker. Only one
     * TileComposeWorker is ever submitted.
     */
    protected static int COMPOSE_THREAD_COUNT = 3;

    /**
     * Caps how many layers getLayerInfos takes from the capabilities when no layer names were set.
     */
    protected static int MAX_LAYER_NAMES = 2;

    /**
     * 存储WMTS图层有关信息的图层类。
     */
    protected WMTSLayerEx wmtsLayer = null;

    /**
     * 图层数据源。
     */
    protected TileStore primarySource = null;

    /**
     * 图层数据源。
     */
    protected TileStore secondarySource = null;

    /**
     * 瓦片合成任务队列。
     */
    protected JobQueue<StyledRenderer> tileCache;

    /**
     * Layer identifiers to composite; when null or empty, getLayerInfos fills it from the
     * capabilities.
     */
    protected String[] layerNames = null;

    /**
     * Built once by getLayerInfos and then kept; while no layer matches it stays null, and the
     * capabilities are fetched again on the next call.
     */
    protected WMTSLayerInfo[] layerInfos = null;

    /**
     * <p>Description: 线程池。</p>
     */
    protected ExecutorService loadExecutor;

    /**
     * Runs the compose worker; onAdd creates it only when wmtsLayer has a non-empty URL, so it can
     * stay null.
     */
    protected ExecutorService composeExecutor;

    /**
     * <p>Description: 用于计算瓦片图像尺寸的设置。</p>
     */
    protected DisplayModel tileSet;

    protected MapViewPosition mapViewPosition;

    /**
     * Set only in onRemove; the worker loops and fetchTile check it to stop.
     */
    private boolean released;

    /**
     * Instantiates a new wMTS tiled layer.
     *
     * @param wmtsLayer the base layer info
     * @param cache the data cache
     * @param primarySource the primary source
     * @param secondarySource the secondary source
     * @param mapViewPosition the map view position
     */
    public WMTSTileLayer(WMTSLayerEx wmtsLayer, InMemoryTileCache cache, TileStore primarySource,
                         TileStore secondarySource, MapViewPosition mapViewPosition, Matrix matrix, boolean isTransparent){
        // The load worker reads both sources, but only secondarySource receives composed tiles.
        super(cache, mapViewPosition, matrix, isTransparent);

        this.primarySource = primarySource;
        this.secondarySource = secondarySource;
        this.wmtsLayer = wmtsLayer;
        this.mapViewPosition = mapViewPosition;
    }

    @Override
    protected StyledRenderer createJob(Tile tileCoord) {
        return new StyledRenderer(tileCoord, primarySource, null, isTransparent);
    }

    /**
     * Synchronized so callers share one capabilities fetch. With no names set, the first
     * MAX_LAYER_NAMES keys in the capabilities map's order are taken, and their identifiers are
     * written back to layerNames: with five layers and a cap of 2, two are used. With names set,
     * only names present in the capabilities are kept. Each entry takes the first format, the
     * default style and the first tile matrix set link. Once layerInfos is built, later
     * setLayerNames calls do not change it.
     */
    protected synchronized WMTSLayerInfo[] getLayerInfos() {
        if (layerInfos == null) {
            WmtsCapabilities capabilities = WmtsCapabilities.fromUrl(wmtsLayer.getUrl());
            if (capabilities != null && capabilities.layers != null && capabilities.layers.size() > 0) {
                List<WMTSLayerInfo> infoList = new LinkedList<WMTSLayerInfo>();
                if (layerNames == null || layerNames.length <= 0) {
                    if (capabilities.layers.size() > MAX_LAYER_NAMES) {
                        layerNames = new String[MAX_LAYER_NAMES];
                    }
                    else {
                        layerNames = new String[capabilities.layers.size()];
                    }
                    Set<String> nameSet = capabilities.layers.keySet();
                    int idx = 0;
                    for (String name : nameSet) {
                        if(idx>= layerNames.length) {
                            break;
                        }
                        WmtsCapabilities.Layer layer = capabilities.layers.get(name);
                        layerNames[idx] = layer.identifier;
                        WMTSLayerInfo info = new WMTSLayerInfo();
                        info.setVersion(capabilities.version);
                        info.setLayerName(name);
                        info.setFormat(layer.formats.get(0));
                        info.setStyle(layer.defaultStyle.identifier);
                        info.setTileMatrixSet(layer.tileMatrixSetLinks.get(0).tileMatrixSet);
                        infoList.add(info);
                        idx++;
                    }
                }
                else {
                    for (String name : layerNames) {
                        if (capabilities.layers.containsKey(name)) {
                            WmtsCapabilities.Layer layer = capabilities.layers.get(name);
                            WMTSLayerInfo info = new WMTSLayerInfo();
                            info.setVersion(capabilities.version);
                            info.setLayerName(name);
                            info.setFormat(layer.formats.get(0));
                            info.setStyle(layer.defaultStyle.identifier);
                            info.setTileMatrixSet(layer.tileMatrixSetLinks.get(0).tileMatrixSet);
                            infoList.add(info);
                        }
                    }
                }
                if(infoList.size() > 0) {
                    layerInfos = new WMTSLayerInfo[infoList.size()];
                    infoList.toArray(layerInfos);
                }


            }
        }
        return layerInfos;
    }

    /**
     * Tiles are never treated as stale.
     */
    @Override
    protected boolean isTileStale(Tile tileCoord, TileBitmap tileImg) {
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * The model is kept because onAdd passes it to the compose queue and the compose worker reads
     * its tile size and scale factor.
     */
    @Override
    public synchronized void setDisplayModel(DisplayModel tileSet){
        this.tileSet = tileSet;
        super.setDisplayModel(tileSet);
    }

    public void setLayerNames(String[] layerNames) {
        this.layerNames = layerNames;
    }

    /**
     * The point is passed longitude first; the superclass result is returned whatever wmtsLayer
     * does.
     */
    @Override
    public boolean onLongPress(LatLong tapLatLong, Point layerXY, Point tapXY) {
        if(wmtsLayer != null){
            wmtsLayer.onLongPress(
                    new GeoPoint(tapLatLong.longitude,tapLatLong.latitude),
                    new PointF((float)tapXY.x,(float)tapXY.y));
        }
        return super.onLongPress(tapLatLong, layerXY, tapXY);
    }

    /**
     * When wmtsLayer is set, its result replaces the superclass handling.
     */
    @Override
    public boolean onTap(LatLong tapLatLong, Point layerXY, Point tapXY) {
        if (wmtsLayer != null) {
            return wmtsLayer.onSingleTap(
                        new GeoPoint(tapLatLong.longitude, tapLatLong.latitude),
                        new PointF((float)tapXY.x, (float)tapXY.y));
        }
        else
            return super.onTap(tapLatLong, layerXY, tapXY);
    }

    /**
     * Registering on the memory cache lets onChange redraw when tiles land there. The load worker
     * always starts, but the compose queue and its worker exist only for a non-empty URL.
     */
    @Override
    protected void onAdd() {
        if (super.tileCache != null)
            super.tileCache.addObserver(this);

        loadExecutor = Executors.newFixedThreadPool(LOAD_THREAD_COUNT);
        loadExecutor.submit(new TileLoadWorker());

        String url = wmtsLayer.getUrl();
        if (url != null && url.length() > 0) {
            tileCache = new JobQueue<StyledRenderer>(mapViewPosition, tileSet);
            composeExecutor = Executors.newFixedThreadPool(COMPOSE_THREAD_COUNT);
            composeExecutor.submit(new TileComposeWorker());
        }
        super.onAdd();
    }

    @Override
    public void onChange() {
        requestRedraw();
    }

    /**
     * released is set before the executors shut down so both worker loops stop at their next
     * check. A placeholder tile at (0, 0, 0, 256) is handed over only when size() returns 0.
     */
    @Override
    protected void onRemove() {
        if (super.tileCache != null)
            super.tileCache.removeObserver(this);
        released = true;
        if (loadExecutor != null) {
            loadExecutor.shutdown();

            jobQueue.notifyWorkers();

            if(jobQueue.size() == 0) {
                StyledRenderer dummy = new StyledRenderer(new Tile(0,0,(byte)0,MapConstants.TILE_SIZE),null,null,false);
                jobQueue.add(dummy);
            }
        }

        if(composeExecutor != null){
            composeExecutor.shutdown();
            tileCache.notifyWorkers();
            if(tileCache.size() == 0){
                StyledRenderer dummy = new StyledRenderer(new Tile(0,0,(byte)0,MapConstants.TILE_SIZE),null,null,false);
                tileCache.add(dummy);
            }
        }
        super.onRemove();
    }


    /**
     * Wraps a TileFetchTask so the compose worker can run it on a plain Thread and wait for its
     * bitmap with get.
     */
    class TileFetchFuture extends FutureTask<TileBitmap> {
        public TileFetchFuture(WMTSLayerEx wmtsLayer, WMTSLayerInfo layerInfo, StyledRenderer tile) {
            super(new TileFetchTask(wmtsLayer, layerInfo, tile));
        }

    }

    /**
     * Builds its own URL builder from wmtsLayer's URL, level range and transparency together with
     * the given layer info.
     */
    class TileFetchTask implements Callable {
        private StyledRenderer tile;
        private WMTSTileUrlBuilder urlBuilder;

        public TileFetchTask(WMTSLayerEx wmtsLayer, WMTSLayerInfo layerInfo, StyledRenderer tile) {
            this.tile = tile;
            this.urlBuilder = new WMTSTileUrlBuilder(
                    wmtsLayer.getUrl(),
                    (byte)wmtsLayer.getMinLevel(),
                    (byte)wmtsLayer.getMaxLevel(),
                    wmtsLayer.isTransparent(),
                    layerInfo);
        }

        /**
         * Returns null without any download when tile.tile.zoomLevel lies outside getZoomLevelMin() to
         * getZoomLevelMax() of urlBuilder, inclusive, or after release.
         */
        public TileBitmap fetchTile() throws Exception {
            if ((urlBuilder == null) || (tile.tile.zoomLevel <  urlBuilder.getZoomLevelMin()
                    || tile.tile.zoomLevel >  urlBuilder.getZoomLevelMax())) {
                return null;
            }
            if (released)
                return null;
            return IoUtils.downloadTile(urlBuilder, tile);
        }

        @Override
        public Object call() throws Exception {
            return fetchTile();
        }
    }

    /**
     * Takes one tile at a time from the compose queue and starts every layer download at once. It
     * then waits for them in list order, so a tile takes as long as its slowest layer. Layers are
     * drawn in getLayerInfos order, later ones on top. The finally block removes the tile from the
     * compose queue on every path, including when there is no layer info and nothing is drawn.
     */
    class TileComposeWorker implements Runnable {
        @Override
        public void run() {
            StyledRenderer tile = null;
            while (!released) {
                try {
                    tile = tileCache.get(COMPOSE_THREAD_COUNT);

                    WMTSLayerInfo[] infoList = getLayerInfos();
                    if (infoList != null && infoList.length > 0) {
                        TileBitmap img = null;
                        List<TileFetchFuture> futureList = new ArrayList<TileFetchFuture>();
                        for (WMTSLayerInfo info : infoList) {
                            if (released)
                                break;

                            TileFetchFuture future =
                                    new TileFetchFuture(wmtsLayer, info, tile);
                            new Thread(future).start();
                            futureList.add(future);
                        }

                        int nLoaded = 0;
                        TileBitmap background = null;
                        Canvas canvas = AndroidGraphicFactory.INSTANCE
                                .createCanvas();
                        // The bitmap width is the tile size divided by the scale factor: a tile
                        // size of 512 with factor 2.0 gives 256 pixels.
                        int imageWidth = (int) (tileSet.getTileSize() / tileSet
                                .getScaleFactor());
                        background = AndroidGraphicFactory.INSTANCE.createTileBitmap(imageWidth, wmtsLayer.isTransparent());
                        canvas.setBitmap(background);
                        // The background is white, opaque unless wmtsLayer is transparent; then
                        // alpha 0 leaves it clear.
                        int alpha = 0;
                        if (!wmtsLayer.isTransparent())
                            alpha = 255;

                        canvas.fillColor(AndroidGraphicFactory.INSTANCE.createColor(alpha, 255,
                                255, 255));

                        for (TileFetchFuture future : futureList) {
                            if (released)
                                break;
                            // Blocks until this layer's download ends. A failed download counts
                            // as a layer without image, so the tile keeps the other layers.
                            try {
                                img = future.get();
                            } catch (ExecutionException e) {
                                img = null;
                            }
                            if (img != null) {
                                nLoaded++;
                                canvas.drawBitmap(img,0,0);
                            }
                        }


                        // Only a composite with every layer present is passed to secondarySource.
                        // Partial results reach only the memory cache.
                        if(nLoaded == futureList.size()){
                            if(secondarySource != null) {
                                secondarySource.put(tile, background);
                            }
                        }

                        // The memory cache gets the composite even when layers are missing, after
                        // applyTileSize with tileSet.
                        WMTSTileLayer.super.tileCache.put(tile, WmtsLayer.applyTileSize(background, tileSet));
                    }
                }
                catch (Exception e) {
                    if(MapViewHelper.debug)
                        e.printStackTrace();
                }
                finally {
                    if(tile != null) {
                        tileCache.remove(tile);
                    }
                }
            }
        }
    }

    /**
     * Looks each job up in primarySource, then secondarySource, and a hit goes through
     * applyTileSize into the memory cache. A miss is queued for composition and the compose worker
     * is woken. Without a compose queue, the tile is only removed from the job queue.
     */
    class TileLoadWorker implements Runnable {
        @Override
        public void run() {
            StyledRenderer tile = null;
            while (!released) {
                try {
                    tile = jobQueue.get(LOAD_THREAD_COUNT);

                    TileBitmap img = null;
                    if (primarySource != null) {
                        img = primarySource.get(tile);
                        if (img != null) {
                            WMTSTileLayer.super.tileCache.put(tile, WmtsLayer.applyTileSize(img, tileSet));
                            // continue still runs finally, so jobQueue.remove(tile) happens on every path.
                            continue;
                        }
                    }

                    if (secondarySource != null) {
                        img = secondarySource.get(tile);
                        if (img != null) {
                            WMTSTileLayer.super.tileCache.put(tile, WmtsLayer.applyTileSize(img, tileSet));
                            continue;
                        }
                    }

                    if (composeExecutor != null && tileCache != null) {
                        tileCache.add(tile);
                        tileCache.notifyWorkers();
                    }
                }
                catch (Exception e) {
                    if(MapViewHelper.debug)
                        e.printStackTrace();
                }
                finally {
                    if (tile != null) {
                        jobQueue.remove(tile);
                    }
                }
            }
        }
    }
}
