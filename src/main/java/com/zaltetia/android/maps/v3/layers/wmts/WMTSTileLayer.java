package com.zaltetia.android.maps.v3.layers.wmts;

import a.a.a.a.o;
import a.a.a.a.u;
import a.a.a.c.i;
import a.a.b.d.a.g;
import a.a.b.d.e_2;
import a.a.b.e.e;

import android.graphics.PointF;

import com.zaltetia.android.maps.v3.geometry.GeoPoint;
import com.zaltetia.android.maps.v3.MapViewHelper;
import com.zaltetia.android.maps.v3.layers.ogc.WMTSLayerEx;
import com.zaltetia.android.maps.v3.layers.ogc.WMTSLayerInfo;
import com.zaltetia.android.maps.v3.layers.ogc.WMTSTileUrlBuilder;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

/**
 * WMTS图层。
 *
 */
public class WMTSTileLayer extends e_2<StyledRenderer> implements a.a.b.e.a.c {

    /**
     * Pool size for loadExecutor, also passed to b_5.a in TileLoadWorker. Only one TileLoadWorker
     * is ever submitted, so raising this alone adds no load workers.
     */
    protected static int LOAD_THREAD_COUNT = 1;

    /**
     * Pool size for composeExecutor, also passed to tileCache.a in TileComposeWorker. Only one
     * TileComposeWorker is ever submitted.
     */
    protected static int COMPOSE_THREAD_COUNT = 3;

    /**
     * Upper bound on how many layers getLayerInfos takes from the capabilities when no layer names
     * were set.
     */
    protected static int MAX_LAYER_NAMES = 2;

    /**
     * 存储WMTS图层有关信息的图层类。
     */
    protected WMTSLayerEx wmtsLayer = null;

    /**
     * 图层数据源。
     */
    protected g primarySource = null;

    /**
     * 图层数据源。
     */
    protected g secondarySource = null;

    /**
     * 瓦片合成任务队列。
     */
    protected a.a.b.d.f.b<StyledRenderer> tileCache;

    protected String[] layerNames = null;

    protected WMTSLayerInfo[] layerInfos = null;

    /**
     * <p>Description: 线程池。</p>
     */
    protected ExecutorService loadExecutor;

    protected ExecutorService composeExecutor;

    /**
     * <p>Description: 用于计算瓦片图像尺寸的设置。</p>
     */
    protected a.a.b.e.a_2 tileSet;

    protected e tileSource;

    private boolean released;

    /**
     * Instantiates a new wMTS tiled layer.
     *
     * @param wmtsLayer the base layer info
     * @param cache the data cache
     * @param primarySource the primary source
     * @param secondarySource the secondary source
     * @param tileSource the tile source
     */
    public WMTSTileLayer(WMTSLayerEx wmtsLayer, a.a.b.d.a.e cache, g primarySource,
                         g secondarySource, e tileSource, o callback, boolean adaptToScreenDPI){
        super(cache, tileSource, callback, adaptToScreenDPI);

        this.primarySource = primarySource;
        this.secondarySource = secondarySource;
        this.wmtsLayer = wmtsLayer;
        this.tileSource = tileSource;
    }

    @Override
    protected StyledRenderer a(i tileCoord) {
        return new StyledRenderer(tileCoord, primarySource, null, b_3);
    }

    /**
     * Builds the layer list once and caches it. If the capabilities are missing or empty, or no
     * requested name matches, layerInfos stays null and the next call requests the capabilities
     * again. Exceptions reach the caller.
     */
    protected synchronized WMTSLayerInfo[] getLayerInfos() {
        if (layerInfos == null) {
            WmtsCapabilities capabilities = WmtsCapabilities.fromUrl(wmtsLayer.getUrl());
            if (capabilities != null && capabilities.layers != null && capabilities.layers.size() > 0) {
                List<WMTSLayerInfo> infoList = new LinkedList<WMTSLayerInfo>();
                // Without explicit names, take at most MAX_LAYER_NAMES layers in the key set's
                // iteration order. This also fills layerNames, so a later rebuild takes the other
                // branch.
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
                        WmtsCapabilities.Layer2 layer = capabilities.layers.get(name);
                        layerNames[idx] = layer.identifier;
                        WMTSLayerInfo info = new WMTSLayerInfo();
                        info.setVersion(capabilities.version);
                        info.setLayerName(name);
                        // Each layer needs at least one format, a tile matrix set link and a
                        // default style. An empty list or a null here throws and aborts the whole
                        // lookup.
                        info.setFormat(layer.formats.get(0));
                        info.setStyle(layer.defaultStyle.name);
                        info.setTileMatrixSet(layer.tileMatrixSetLinks.get(0).tileMatrixSet);
                        infoList.add(info);
                        idx++;
                    }
                }
                else {
                    // Requested names missing from the capabilities are skipped without notice.
                    for (String name : layerNames) {
                        if (capabilities.layers.containsKey(name)) {
                            WmtsCapabilities.Layer2 layer = capabilities.layers.get(name);
                            WMTSLayerInfo info = new WMTSLayerInfo();
                            info.setVersion(capabilities.version);
                            info.setLayerName(name);
                            info.setFormat(layer.formats.get(0));
                            info.setStyle(layer.defaultStyle.name);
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

    @Override
    protected boolean a(i tileCoord, u tileImg) {
        return false;
    }

    @Override
    public void b() {
        super.b();
    }

    @Override
    public synchronized void a(a.a.b.e.a_2 tileSet){
        this.tileSet = tileSet;
        super.a(tileSet);
    }

    /**
     * Has effect only before getLayerInfos has cached layerInfos. After that the cached list is
     * returned unchanged.
     */
    public void setLayerNames(String[] layerNames) {
        this.layerNames = layerNames;
    }

    /**
     * The long press goes to wmtsLayer and is then always passed on. Super's result is returned.
     */
    @Override
    public boolean a(a.a.a.c.c mapPos, a.a.a.c.f screenPos, a.a.a.c.f littleScreenPos) {
        if(wmtsLayer != null){
            wmtsLayer.onLongPress(
                    new GeoPoint(mapPos.b,mapPos.a_6),
                    new PointF((float)littleScreenPos.a_6,(float)littleScreenPos.b));
        }
        return super.a(mapPos, screenPos, littleScreenPos);
    }

    /**
     * Unlike a long press, a tap handled by wmtsLayer never reaches super. Its result is returned
     * instead.
     */
    @Override
    public boolean b(a.a.a.c.c mapPos, a.a.a.c.f screenPos, a.a.a.c.f littleScreenPos) {
        if (wmtsLayer != null) {
            return wmtsLayer.onSingleTap(
                        new GeoPoint(mapPos.b, mapPos.a_6),
                        new PointF((float)littleScreenPos.a_6, (float)littleScreenPos.b));
        }
        else
            return super.b(mapPos, screenPos, littleScreenPos);
    }

    /**
     * Requires wmtsLayer to be non-null. The load worker starts before tileCache and
     * composeExecutor are assigned, which is why it checks both for null. With an empty URL, no
     * compose worker is started.
     */
    @Override
    protected void a_7() {
        if (a_8 != null)
            a_8.a(this);

        loadExecutor = Executors.newFixedThreadPool(LOAD_THREAD_COUNT);
        loadExecutor.submit(new TileLoadWorker());

        String url = wmtsLayer.getUrl();
        if (url != null && url.length() > 0) {
            tileCache = new a.a.b.d.f.b<StyledRenderer>(tileSource, tileSet);
            composeExecutor = Executors.newFixedThreadPool(COMPOSE_THREAD_COUNT);
            composeExecutor.submit(new TileComposeWorker());
        }
        super.a_7();
    }

    @Override
    public void a_() {
        d();
    }

    /**
     * released is set before the executors shut down so both worker loops stop at their next
     * check. A placeholder tile at (0, 0, 0, 256) is handed over only when a_9() returns 0.
     */
    @Override
    protected void c() {
        if (a_8 != null)
            a_8.b(this);
        released = true;
        if (loadExecutor != null) {
            loadExecutor.shutdown();

            b_5.c();

            if(b_5.a_9() == 0) {
                StyledRenderer dummy = new StyledRenderer(new i(0,0,(byte)0,256),null,null,false);
                b_5.a(dummy);
            }
        }

        if(composeExecutor != null){
            composeExecutor.shutdown();
            tileCache.c();
            if(tileCache.a_9() == 0){
                StyledRenderer dummy = new StyledRenderer(new i(0,0,(byte)0,256),null,null,false);
                tileCache.a(dummy);
            }
        }
        super.c();
    }


    /**
     * Lets each layer's download run on its own Thread, with the image collected later through
     * get().
     */
    class TileFetchFuture extends FutureTask<u> {
        public TileFetchFuture(WMTSLayerEx wmtsLayer, WMTSLayerInfo layerInfo, StyledRenderer tile) {
            super(new TileFetchTask(wmtsLayer, layerInfo, tile));
        }

    }

    /**
     * One download for one layer and one tile.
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
         * Returns null without any download when tile.a_6.a_7 lies outside urlBuilder.b() to
         * a_8(), inclusive, or after release.
         */
        public u fetchTile() throws Exception {
            if ((urlBuilder == null) || (tile.a_6.a_7 <  urlBuilder.b()
                    || tile.a_6.a_7 >  urlBuilder.a_8())) {
                return null;
            }
            if (released)
                return null;
            u tileImg = com.zaltetia.android.maps.v3.g.IoUtils.downloadTile(urlBuilder, tile);
            return tileImg;
        }

        @Override
        public Object call() throws Exception {
            return fetchTile();
        }
    }

    /**
     * For each tile: downloads every layer in parallel, then applies the images to one canvas in
     * layerInfos order.
     */
    class TileComposeWorker implements Runnable {
        @Override
        public void run() {
            StyledRenderer tile = null;
            while (!released) {
                try {
                    tile = tileCache.a(COMPOSE_THREAD_COUNT);

                    // May fetch capabilities over the network. An exception here is caught below,
                    // and the tile is still returned in finally.
                    WMTSLayerInfo[] infoList = getLayerInfos();
                    if (infoList != null && infoList.length > 0) {
                        u img = null;
                        List<TileFetchFuture> futureList = new ArrayList<TileFetchFuture>();
                        for (WMTSLayerInfo info : infoList) {
                            if (released)
                                break;

                            TileFetchFuture future =
                                    new TileFetchFuture(wmtsLayer, info, tile);
                            // Uses a new unpooled Thread per layer per tile, not composeExecutor.
                            new Thread(future).start();
                            futureList.add(future);
                        }

                        int nLoaded = 0;
                        u background = null;
                        a.a.a.a.c canvas = a.a.b.a.a.c.a_6
                                .a();
                        int imageWidth = (int) (tileSet.c_4() / tileSet
                                .c());
                        background = a.a.b.a.a.c.a_6.a(imageWidth, wmtsLayer.isTransparent());
                        canvas.a(background);
                        // The fill uses alpha 0 for transparent layers and 255 otherwise, with the
                        // other three components at 255.
                        int alpha = 0;
                        if (!wmtsLayer.isTransparent())
                            alpha = 255;

                        canvas.a(a.a.b.a.a.c.a_6.a(alpha, 255,
                                255, 255));

                        for (TileFetchFuture future : futureList) {
                            if (released)
                                break;
                            // Blocks until this layer's download ends. A failed download rethrows
                            // here and abandons the whole tile, so a_8 gets nothing for it.
                            img = future.get();
                            if (img != null) {
                                nLoaded++;
                                canvas.a(img,0,0);
                            }
                        }


                        // Reached even when some layers returned null or a release cut the loop
                        // short.
                        a_8.a(tile, background);

                        // Only a composite with every layer present is passed to secondarySource.
                        // Partial results reach only a_8.
                        if(nLoaded == futureList.size()){
                            if(secondarySource != null) {
                                secondarySource.a(tile, background);
                            }
                        }
                    }
                }
                catch (Exception e) {
                    if(MapViewHelper.debug)
                        e.printStackTrace();
                }
                finally {
                    if(tile != null) {
                        tileCache.b(tile);
                    }
                }
            }
        }
    }

    /**
     * Tries primarySource, then secondarySource, then queues the tile for composition. The first
     * non-null image wins.
     */
    class TileLoadWorker implements Runnable {
        @Override
        public void run() {
            StyledRenderer tile = null;
            while (!released) {
                try {
                    tile = b_5.a(LOAD_THREAD_COUNT);

                    u img = null;
                    if (primarySource != null) {
                        img = primarySource.a(tile);
                        if (img != null) {
                            a_8.a(tile, img);
                            // continue still runs finally, so b_5.b(tile) happens on every path.
                            continue;
                        }
                    }

                    if (secondarySource != null) {
                        img = secondarySource.a(tile);
                        if (img != null) {
                            a_8.a(tile, img);
                            continue;
                        }
                    }

                    // Without a URL, composeExecutor is null and this worker gives the tile no
                    // image.
                    if (composeExecutor != null && tileCache != null) {
                        tileCache.a(tile);
                        tileCache.a_8();
                    }
                }
                catch (Exception e) {
                    if(MapViewHelper.debug)
                        e.printStackTrace();
                }
                finally {
                    if (tile != null) {
                        b_5.b(tile);
                    }
                }
            }
        }
    }
}
