/*
 * Wraps a MapView's rendering surface so callers can manage layers, move and zoom the camera, read
 * resolution and scale, and drive the point picker and info window. Layers live in an ordered list
 * plus an ID index, and only visible ones are attached to the surface's layer group in list order.
 * The first visible layer that supplies both a spatial reference and a coordinate converter fixes
 * the map's spatial reference and the shared MercatorUtils converter. Each added layer's full
 * extent is also merged into one map extent. Visibility changes are debounced through a Handler
 * and then rebuild the whole layer group from the list.
 */
package com.zaltetia.android.maps.v3;

import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.Dimension;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.util.LatLongUtils;
import map.engine.core.util.MercatorUtils;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.view.FrameBuffer;
import org.mapsforge.map.layer.Layers;
import org.mapsforge.map.model.DisplayModel;
import org.mapsforge.map.model.Model;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.zaltetia.android.maps.v3.coordinate.CoordinateConverter;
import com.zaltetia.android.maps.v3.geometry.Envelope;
import com.zaltetia.android.maps.v3.geometry.GeoPoint;
import com.zaltetia.android.maps.v3.geometry.SpatialReference;
import com.zaltetia.android.maps.v3.layers.Layer;
import com.zaltetia.android.maps.v3.layers.LayerAccess;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 用于设置地图的类，由{@link MapView#getMap()}得到一个EzMap对象，你可以用这个对象获得或设置地图。
 * 
 */
public final class EzMap {

    MapView mapView = null;

    /**
     * Holds every added layer, hidden ones included, in drawing order; list positions are the
     * indexes that the index-based methods take.
     */
    List<Layer> layers = new ArrayList<Layer>();
    /**
     * Index from layer ID to layer; adding a second layer with the same ID replaces the first
     * here, but both stay in the list.
     */
    Map<Integer, Layer> layersById = new HashMap<Integer, Layer>();

    /**
     * Union of the layers' full extents; it stays null until the first layer is merged or a
     * non-empty envelope is set through updateExtent.
     */
    Envelope extent = null;
    /**
     * Null until a visible layer supplies both a spatial reference and a converter; while null,
     * addLayer attaches nothing to the surface.
     */
    SpatialReference spatialReference = null;

    boolean pannable = true;
    boolean rotatable = true;
    boolean tiltable = true;
    boolean scalable = true;

    /**
     * Starts as NaN, and resolutionAtZoom returns NaN for as long as it stays NaN.
     */
    double baseResolution = Double.NaN;

    /**
     * Created with the no-argument constructor, so it is bound to the Looper of the thread that
     * builds this object, and the debounced rebuild runs on that thread.
     */
    Handler handler = new Handler();
    OnMapChangeListener mapChangeListener = null;
    OnMapClickListener mapClickListener = null;
    OnMapLongClickListener mapLongClickListener = null;
    OnMapDoubleClickListener mapDoubleClickListener = null;
    OnMapScreenShotListener screenShotListener = null;

    public interface OnMapChangeListener {
        public void onMapChanged(GeoPoint center, float rotate, float tilt, float zoom);
    }

    public interface OnMapClickListener {
        void onMapClick(GeoPoint point);
    }

    public interface OnPointPickerClickListener {
        void onPointPickerClick(GeoPoint center);
    }

    public interface OnMapDoubleClickListener {
        void onMapDoubleClick(GeoPoint point);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(GeoPoint point);
    }

    /**
     * 地图初始化等过程中发生的事件类型
     * 
     */
    public interface OnStatusChangeListener {
        void onStatusChanged(STATUS status);

        enum STATUS {
            INITIALIZATION_FAILED, INITIALIZED, LAYER_LOADED, LAYER_LOADING_FAILED
        };

    }

    /**
     * 获取地图截图的回调接口
     * 
     */
    public interface OnMapScreenShotListener {
        /**
         * 回调返回地图图片的Bitmap
         * 
         * @param bitmap 地图图片
         */
        void onMapScreenShot(Bitmap bitmap);
    }

    /**
     * 获取地图中当前屏幕显示范围的MBR
     * 
     * @return 地图中当前屏幕显示范围的MBR
     */
    public Envelope getEnvelopeOfVisibleMap() {
        // The surface can return no bounding box, for example before it has a size; an empty
        // envelope is returned in that case rather than null.
        BoundingBox lonLatRect = mapView.surfaceView.getBoundingBox();
        if (lonLatRect == null) {
            return new Envelope();
        }
        // Envelope x values are longitudes and y values are latitudes, so min/max longitude and
        // latitude map to xMin/yMin and xMax/yMax.
        return new Envelope(lonLatRect.minLongitude, lonLatRect.minLatitude, lonLatRect.maxLongitude,
                lonLatRect.maxLatitude);
    }

    /**
     * 获得地图被点击时的监听器
     * 
     * @return 地图被点击时的监听器
     */
    public OnMapClickListener getOnMapClickListener() {
        return mapClickListener;
    }

    /**
     * 获得地图LongClick事件的监听器
     * 
     * @return 地图LongClick事件的监听器
     */
    public OnMapLongClickListener getOnMapLongClickListener() {
        return mapLongClickListener;
    }

    /**
     * 获得地图DoubleClick事件的监听器
     * 
     * @return 地图DoubleClick事件的监听器
     */
    public OnMapDoubleClickListener getOnMapDoubleClickListener() {
        return mapDoubleClickListener;
    }

    /**
     * 获取地图状态改变时的监听器
     * 
     * @return 地图状态改变时的监听器
     */
    public OnMapChangeListener getOnMapChangeListener() {
        return mapChangeListener;
    }

    /**
     * 将图层的全图范围合并到地图的范围中
     * 
     * @param hybridLayer 图层
     */
    protected void expandExtent(Layer hybridLayer) {
        // A null layer leaves the extent unchanged.
        if (hybridLayer == null) {
            return;
        }

        // The first extent is copied so that later expandToInclude calls grow this map's own
        // envelope and not the layer's.
        if (extent == null) {
            extent = new Envelope(hybridLayer.getFullExtent());
        } else {
            extent.expandToInclude(hybridLayer.getFullExtent());
        }

    }

    /**
     * Sets the map's spatial reference from a layer, but only while none is set yet, and only for
     * a visible layer that has both a default spatial reference and a coordinate converter; any
     * other layer is skipped so that a later layer can still qualify.
     */
    protected void initFromLayer(Layer layer) {
        if (null == layer || !layer.isVisible()) {
            return;
        }
        if (spatialReference == null) {
            SpatialReference s = layer.getDefaultSpatialReference();
            CoordinateConverter converter = LayerAccess.getCoordinateConverter(layer);
            if (null == s || null == converter) {
                return;
            }

            spatialReference = s;
            // The converter goes into MercatorUtils, so every later Mercator calculation here
            // (resolution, scale, degree conversion) uses the converter of the layer that fixed
            // the spatial reference.
            MercatorUtils.setCoordinateConverter(LayerAccess.getCoordinateConverter(layer));
            Envelope fullExtent = layer.getFullExtent();
            // With no full extent, the extent falls back to the spatial reference's pannable
            // extent; updateExtent ignores a null or empty envelope, so the old extent can remain.
            if (fullExtent == null) {
                updateExtent(spatialReference.getPannableExtent());
            } else {
                updateExtent(fullExtent);
            }
        }
    }

    /**
     * Registered on every added layer; it rebuilds the surface's layer group after a visibility
     * change.
     */
    Layer.OnLayerVisibilityChangeListener layerVisibilityListener = new Layer.OnLayerVisibilityChangeListener() {
        @Override
        public void onLayerVisibilityChanged(boolean visible) {

            // Visibility changes are ignored entirely while layerVisibilityEnabled is false, which
            // is its initial value.
            if (!layerVisibilityEnabled) {
                return;
            }

            // 延迟刷新，短时间内的多次可见性变化只执行最后一次
            int what = 1000;
            // Removing queued messages with the same what code drops any rebuild still pending, so
            // a burst of changes within 500 ms runs only one rebuild.
            if (handler.hasMessages(what)) {
                handler.removeMessages(what);
            }

            Message msg = Message.obtain(handler, new Runnable() {
                @Override
                public void run() {

                    // Clearing the spatial reference lets initFromLayer pick it again from the
                    // first visible qualifying layer, so hiding the layer that set it passes the
                    // role to the next one.
                    spatialReference = null;
                    Layers layerGroup = mapView.surfaceView.getLayerManager().getLayers();
                    layerGroup.clear();

                    // i walks the whole list while j counts only the layers put into the group, so
                    // visible layers keep their relative order. For example, with layers A
                    // (hidden), B and C (visible), B goes to position 0 and C to position 1.
                    for (int i = 0, j = 0; i < layers.size(); i++) {
                        Layer layer = layers.get(i);
                        initFromLayer(layer);
                        if (layer.isVisible()) {
                            LayerAccess.attach(layer, mapView, mapView.surfaceView);
                            layerGroup.add(j++, LayerAccess.getLayerHandle(layer));
                        }
                    }
                }
            });
            // The what code is set so that the next visibility change can find and remove this
            // message.
            msg.what = what;
            handler.sendMessageDelayed(msg, 500);
        }
    };

    /**
     * Gate for the visibility listener; nothing in this class sets it to true.
     */
    boolean layerVisibilityEnabled = false;

    /**
     * 向地图中添加一个图层
     * 
     * @param hybridLayer 添加到地图的图层
     * @return 地图中当期图层的数量
     */
    public int addLayer(Layer hybridLayer) {
        // Appending at layers.size() puts the new layer on top of the drawing order.
        return addLayer(hybridLayer, layers.size());
    }

    /**
     * 向地图中添加一个图层
     * 
     * @param hybridLayer 添加到地图的图层
     * @param index 添加到地图中的第几个图层
     * @return 地图中当期图层的数量
     */
    public int addLayer(Layer hybridLayer, int index) {
        // Out-of-range indexes are clamped, not rejected. With 4 layers, -3 becomes 0 and 10
        // becomes 4.
        if (index < 0) {
            index = 0;
        }
        if (index > layers.size()) {
            index = layers.size();
        }

        layers.add(index, hybridLayer);
        layersById.put(hybridLayer.getID(), hybridLayer);

        // Runs before the attach check, so the first qualifying layer both fixes the spatial
        // reference and is attached in the same call.
        initFromLayer(hybridLayer);
        if (spatialReference != null) {

            if (hybridLayer.isVisible()) {
                LayerAccess.attach(hybridLayer, mapView, mapView.surfaceView);
                Layers layerGroup = mapView.surfaceView.getLayerManager().getLayers();
                if (LayerAccess.getLayerHandle(hybridLayer) != null) {
                    // The surface group holds only attached layers, so it can be shorter than the
                    // list. With 3 layers, only 1 of them attached, and index 3, the layer is
                    // appended rather than inserted past the end.
                    if (index > layerGroup.size()) {
                        layerGroup.add(LayerAccess.getLayerHandle(hybridLayer));
                    } else {
                        layerGroup.add(index, LayerAccess.getLayerHandle(hybridLayer));
                    }
                }
            }
        }

        // The extent is merged even when the layer was not attached, so hidden layers still widen
        // getExtent.
        expandExtent(hybridLayer);
        LayerAccess.setVisibilityListener(hybridLayer, layerVisibilityListener);
        // Returns the total in the list, hidden and unattached layers included.
        return layers.size();
    }

    /**
     * 向地图中添加多个图层
     * 
     * @param hybridLayers 添加到地图的图层集合
     * @return 地图中当期图层的数量
     */

    public int addLayers(Layer[] hybridLayers) {
        // Null entries are skipped; a null or empty array returns 0 even when the map already
        // holds layers.
        if (hybridLayers != null && hybridLayers.length > 0) {
            for (Layer hybridLayer : hybridLayers) {
                if (null != hybridLayer) {
                    addLayer(hybridLayer);
                }
            }
            return layers.size();
        }

        return 0;
    }

    /**
     * 以某一地理坐标为中心，加载地图
     * 
     * @param location 地图要加载的中心点的地理坐标
     * @param animate 加载地图数据时是否动画过渡整个过程
     */
    public void centerAt(GeoPoint location, boolean animate) {
        // GeoPoint x is longitude and y is latitude, while LatLong takes latitude first.
        LatLong center = new LatLong(location.getY(), location.getX(), false);

        if (animate) {
            mapView.surfaceView.getModel().mapViewPosition.animateTo(center);
        } else {
            mapView.surfaceView.getModel().mapViewPosition.setCenter(center);
        }
    }

    /**
     * 清除地图的内存缓存
     */
    public void clearMemoryCache() {
        // Does nothing when there is no tile provider.
        if (mapView.tileProvider != null) {
            mapView.tileProvider.purge();
        }
    }

    /**
     * 将度数转化为米
     * 
     * @param degrees 要转换为米的度数值
     * @return 转化后的米数值
     */

    public double degreesToMeters(double degrees) {
        // Converts a latitude span to metres by taking the pixel distance between the equator and
        // the given latitude at the current zoom and multiplying it by the ground resolution at
        // the current centre latitude. The result therefore depends on both zoom and centre, and
        // any exception yields NaN.
        try {
            long mapSize = MercatorUtils.getMapSize(mapView.surfaceView.getModel().mapViewPosition.getZoomLevel(),
                    mapView.surfaceView.getModel().displayModel.getTileSize());
            double my1 = MercatorUtils.latitudeToPixelY(degrees, mapSize);

            double my2 = MercatorUtils.latitudeToPixelY(0, mapSize);

            double res = MercatorUtils.calculateGroundResolution(
                    mapView.surfaceView.getModel().mapViewPosition.getCenter().latitude, mapSize);

            double mDistance = Math.abs(my1 - my2) * res;
            return mDistance;
        } catch (Exception e) {
            if (MapViewHelper.debug) {
                e.printStackTrace();
            }
        }
        return Double.NaN;
    }

    /**
     * 获取当前地图的中心点
     * 
     * @return 地图中心点的坐标
     */
    public GeoPoint getCenter() {
        // Returns null when the position model has no centre, so callers such as refreshMap and
        // setPointPickerVisible receive that null.
        LatLong center = mapView.surfaceView.getModel().mapViewPosition.getCenter();
        if (center == null) {
            return null;
        }
        // GeoPoint takes longitude as x first, the reverse of LatLong.
        return new GeoPoint(center.longitude, center.latitude);
    }

    /**
     * 获取所有图层加起来的MBR范围
     * 
     * @return 所有图层加起来的MBR范围
     */
    public Envelope getExtent() {
        return extent;
    }

    /**
     * 根据图层索引值取得图层对象，如果索引有错，则返回null
     * 
     * @param index 图层索引值，大于等于0并小于图层总数
     * @return 指定索引的图层对象
     */
    public Layer getLayer(int index) {
        try {
            // Any out-of-range index is caught and mapped to null.
            return layers.get(index);
        } catch (Exception e) {
            if (MapViewHelper.debug) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * 根据图层ID值得到图层对象
     * 
     * @param id 图层ID值
     * 
     * @return 返回ID对应的图层
     */
    public Layer getLayerById(int id) {
        return layersById.get(id);
    }

    /**
     * 获取地图中的所有子图层
     * 
     * @return 地图中的所有子图层（即Layer对象）
     */
    public Layer[] getLayers() {
        // Returns a new array, so adding or removing entries in it does not change the map's layer
        // list.
        Layer[] tempArrays = new Layer[layers.size()];
        return layers.toArray(tempArrays);
    }

    /**
     * 获取地图的最小Zoom值，这个值是允许地图缩放的最小值
     * 
     * @return 地图的最小Zoom值
     */
    public float getMinZoomLevel() {
        return mapView.surfaceView.getModel().mapViewPosition.getZoomLevelMin();
    }

    public float getMaxZoomLevel() {
        return mapView.surfaceView.getModel().mapViewPosition.getZoomLevelMax();
    }

    /**
     * 获取地图的旋转角度，目前固定返回0
     * 
     * @return 地图的旋转角度
     */
    public float getRotate() {
        return 0.0f;
    }

    /**
     * 获取地图屏幕宽的像素值
     * 
     * @return 地图屏幕的像素宽
     */
    public int getScreenWidth() {
        return mapView.surfaceView.getModel().mapViewDimension.getDimension().width;
    }

    /**
     * 获取地图屏幕高的像素值
     * 
     * @return 地图屏幕的像素高
     */
    public int getScreenHeight() {
        return mapView.surfaceView.getModel().mapViewDimension.getDimension().height;
    }

    /**
     * 获取地图的空间参考系统
     * 
     * @return 地图的空间参考系统
     */
    public SpatialReference getSpatialReference() {
        return spatialReference;
    }

    /**
     * 获取地图当前的分辨率和精度
     * 
     * @return 地图当前的分辨率和精度，值有可能为Nan
     */
    public double getResolution() {

        // Ground resolution at the current centre latitude, so it changes when the map pans north
        // or south as well as on zoom. getScale turns it into a scale at 96 DPI.
        try {
            long mapSize = MercatorUtils.getMapSize(mapView.surfaceView.getModel().mapViewPosition.getZoomLevel(),
                    mapView.surfaceView.getModel().displayModel.getTileSize());
            double res = MercatorUtils.calculateGroundResolution(
                    mapView.surfaceView.getModel().mapViewPosition.getCenter().latitude, mapSize);
            return res;
        } catch (Exception e) {
            if (MapViewHelper.debug) {
                e.printStackTrace();
            }
        }
        return Double.NaN;
    }

    /**
     * 获取地图容许的分辨率和精度
     * 
     * @return 地图容许的分辨率和精度，值有可能为Nan
     */
    public double getMinResolution() {
        try {
            // The maximum zoom gives the smallest metres-per-pixel value the map allows, measured
            // at the current centre latitude.
            long mapSize = MercatorUtils.getMapSize(
                    mapView.surfaceView.getModel().mapViewPosition.getZoomLevelMax(),
                    mapView.surfaceView.getModel().displayModel.getTileSize());
            double res = MercatorUtils.calculateGroundResolution(
                    mapView.surfaceView.getModel().mapViewPosition.getCenter().latitude, mapSize);
            return res;
        } catch (Exception e) {
            if (MapViewHelper.debug) {
                e.printStackTrace();
            }
        }
        return Double.NaN;
    }

    /**
     * 获取地图容许的分辨率和精度
     * 
     * @return 地图容许的分辨率和精度，值有可能为Nan
     */
    public double getMaxResolution() {
        try {
            // The minimum zoom gives the largest metres-per-pixel value, measured at the current
            // centre latitude.
            long mapSize = MercatorUtils.getMapSize(
                    mapView.surfaceView.getModel().mapViewPosition.getZoomLevelMin(),
                    mapView.surfaceView.getModel().displayModel.getTileSize());
            double res = MercatorUtils.calculateGroundResolution(
                    mapView.surfaceView.getModel().mapViewPosition.getCenter().latitude, mapSize);
            return res;
        } catch (Exception e) {
            if (MapViewHelper.debug) {
                e.printStackTrace();
            }
        }
        return Double.NaN;
    }

    /**
     * 返回infoWindow对象,该对象可用来控制地图气泡信息
     * 
     * @return 返回infoWindow对象
     */
    public InfoWindow getInfoWindow() {
        return mapView.infoWindow;
    }

    /**
     * 根据设置的监听器获得地图瓦片截图
     * 
     * @param listener 获取地图截图后会调用此listener中定义的方法
     */
    public synchronized void getMapScreenShot(OnMapScreenShotListener listener) {
        // A null listener is ignored. Otherwise the frame buffer is drawn into a new ARGB_8888
        // bitmap the size of the buffer, and that bitmap is passed to the listener before the
        // graphic context is destroyed.
        if (listener != null) {
            Canvas canvas = new Canvas();
            FrameBuffer frameBuffer = mapView.surfaceView.getFrameBuffer();
            Dimension screenSize = frameBuffer.getDimension();
            Bitmap b = Bitmap.createBitmap(screenSize.width, screenSize.height, Bitmap.Config.ARGB_8888);
            canvas.setBitmap(b);
            org.mapsforge.core.graphics.Canvas canvas2 = AndroidGraphicFactory.createGraphicContext(canvas);
            frameBuffer.draw(canvas2);
            listener.onMapScreenShot(b);
            canvas2.destroy();
        }
    }


    /**
     * 返回PointPicker的位置
     * 
     * @return PointPicker的位置，没有PointPicker时为null
     */
    public GeoPoint getPositionOfPointPicker() {
        // Returns null when the MapView has no point picker view.
        if (mapView.infoWindowView != null) {
            return mapView.infoWindowView.getPosition();
        } else {
            return null;
        }
    }

    /**
     * 获取当前地图Tilt角度，目前固定返回0
     * 
     * @return 地图Tilt角度
     */
    public float getTilt() {
        return 0f;
    }

    /**
     * 获取地图的zoom级别
     * 
     * @return 缩放等级
     */
    public float getZoom() {

        // Reads the current zoom level from the surface's position model.
        return mapView.surfaceView.getModel().mapViewPosition.getZoomLevel();

    }

    /**
     * 获取当前地图比例尺
     * 
     * @return 地图的比例尺（获取失败时值为Nan）
     */
    public double getScale() {
        try {
            long mapSize = MercatorUtils.getMapSize(mapView.surfaceView.getModel().mapViewPosition.getZoomLevel(),
                    mapView.surfaceView.getModel().displayModel.getTileSize());
            double res = MercatorUtils.calculateGroundResolution(
                    mapView.surfaceView.getModel().mapViewPosition.getCenter().latitude, mapSize);
            // The scale denominator: metres per pixel at 96 pixels per inch (0.0254 m), the DPI of
            // the layers' tile schemes.
            return res * 96 / 0.0254;
        } catch (Exception e) {
            if (MapViewHelper.debug) {
                e.printStackTrace();
            }
        }
        return Double.NaN;
    }

    /**
     * 返回地图缩放手势的缩放因子
     * 
     * @return 缩放手势的缩放因子
     */
    public double getScaleFactor() {
        return mapView.surfaceView.getModel().displayModel.getUserScaleFactor();
    }

    /**
     * 根据mapClickListener设置的监听器，当地图被点击时，执行这个函数
     * 
     * @param listener 地图被点击时的监听器
     */
    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    /**
     * 根据mapLongClickListener设置的监听器，当地图LongClick事件发生时，执行这个函数
     * 
     * @param listener 地图LongClick事件发生时的监听器
     */
    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        mapLongClickListener = listener;
    }

    /**
     * 根据mapClickListener设置的监听器，当地图DoubleClick事件发生时，执行这个函数
     * 
     * @param listener 地图DoubleClick事件发生时的监听器
     */
    public void setOnMapDoubleClickListener(OnMapDoubleClickListener listener) {
        mapDoubleClickListener = listener;
    }

    /**
     * 根据setOnPointPickerClickListener设置的监听器，当气泡被点击时，执行这个函数
     * 
     * @param listener 气泡被点击时的监听器
     */
    public void setOnPointPickerClickListener(OnPointPickerClickListener listener) {
        // Does nothing when the MapView has no point picker view.
        if (mapView.infoWindowView != null) {
            mapView.infoWindowView.setOnPointPickerClickListener(listener);
        }
    }

    /**
     * 根据mapChangeListener设置的监听器，当地图放生旋转等变化时，执行这个函数
     * 
     * @param listener 地图状态发生变化时的监听器
     */
    public void setOnMapChangeListener(OnMapChangeListener listener) {
        mapChangeListener = listener;
    }

    /**
     * 将米数转化为度
     * 
     * @param meters 要转换为度的米数值
     * @return 转化后的度数值
     */
    public double metersToDegrees(double meters) {
        // The metre value is cast to int before conversion, so fractional metres are dropped; 12.9
        // m is converted as 12 m.
        return LatLongUtils.latitudeDistance((int) meters);
    }

    /**
     * 删除指定索引位置的子图层
     * 
     * @param index 指定子图层在地图子图层容器中的位置索引值，该值大于等于零
     */
    public void removeLayer(int index) {
        try {
            // An invalid index throws inside the try, and the exception is swallowed, so nothing
            // is removed.
            Layer layer = layers.get(index);
            removeLayer(layer);
        } catch (Exception e) {
            if (MapViewHelper.debug) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 删除指定的子图层
     * 
     * @param hybridLayer 待删除的子图层对象
     */
    public void removeLayer(Layer hybridLayer) {
        try {
            if (hybridLayer == null)
                return;
            // Removes the layer from the list, the ID index and the surface group, then calls
            // onDestroy; a layer that was never attached is removed only from the list and index.
            layers.remove(hybridLayer);
            layersById.remove(hybridLayer.getID());
            mapView.surfaceView.getLayerManager().getLayers().remove(LayerAccess.getLayerHandle(hybridLayer));
            hybridLayer.onDestroy();
        } catch (Exception e) {
            if (MapViewHelper.debug) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Empties the list, the ID index and the surface group; spatialReference and extent keep their
     * current values.
     */
    public void removeAll() {
        layers.clear();
        layersById.clear();
        mapView.surfaceView.getLayerManager().getLayers().clear();
    }

    /**
     * 把地图刷新为当前状态
     */
    public synchronized void refreshMap() {
        // Sets the current centre again without animation, which passes the current position back
        // to the position model.
        centerAt(getCenter(), false);
    }

    double resolutionAtZoom(float zoomLevel) {
        if (Double.isNaN(baseResolution)) {
            return Double.NaN;
        }

        // Each zoom level halves the resolution; a base of 1000 at zoom 3 gives 1000 / 8 = 125.
        return baseResolution / (Math.pow(2d, zoomLevel));
    }

    /**
     * 根据MBR范围设置地图的显示范围，这个函数会经纬度转化，再根据地图屏幕大小以和分辨率算出最合适的Zoom值，然后设置给地图
     * 
     * @param gisPointBoundingBox MBR对象
     */
    public void setExtent(Envelope gisPointBoundingBox) {
        // A null envelope is ignored and leaves the view unchanged.
        if (gisPointBoundingBox == null) {
            return;
        }
        Model model = mapView.surfaceView.getModel();

        // Envelope y values are latitudes and x values are longitudes; BoundingBox takes min lat,
        // min lon, max lat, max lon. The map is centred on the envelope, then zoomed to fit it.
        byte zoom = LatLongUtils.zoomForBounds(
                model.mapViewDimension.getDimension(),
                new BoundingBox(gisPointBoundingBox.getyMin(), gisPointBoundingBox.getxMin(), gisPointBoundingBox
                        .getyMax(), gisPointBoundingBox.getxMax()), model.displayModel.getTileSize());
        // The centre is the midpoint of the envelope. For x 100..120 and y 20..40 the map is
        // centred at latitude 30, longitude 110.
        model.mapViewPosition.setCenter(new LatLong((gisPointBoundingBox.getyMin() + gisPointBoundingBox.getyMax()) / 2,
                (gisPointBoundingBox.getxMin() + gisPointBoundingBox.getxMax()) / 2));
        model.mapViewPosition.setZoomLevel(zoom, true);
    }

    /**
     * 设置地图的最小Zoom级别
     * 
     * @param minZoomLevel 要设置的Zoom级别
     */
    public void setMinZoomLevel(float minZoomLevel) {
        // Negative values are raised to 0, and the byte cast drops the fraction, so 3.7 becomes 3.
        if (Float.compare(minZoomLevel, 0.0f) < 0) {
            minZoomLevel = 0.0f;
        }
        mapView.surfaceView.getModel().mapViewPosition.setZoomLevelMin((byte) minZoomLevel);
    }

    /**
     * Values above 30 are lowered to 30 before the byte cast drops the fraction.
     */
    public void setMaxZoomLevel(float maxZoomLevel) {
        if (Float.compare(maxZoomLevel, 30.0f) > 0) {
            maxZoomLevel = 30.0f;
        }
        mapView.surfaceView.getModel().mapViewPosition.setZoomLevelMax((byte) maxZoomLevel);
    }
    
    /**
     * 设置地图Tilt角度，目前暂不支持，调用无效果
     * 
     * @param tiltAngle 地图Tilt角度
     * @param animate 动画使地图从当前Tilt角度旋转到指定角度
     */
    public void setTiltAngle(float tiltAngle, boolean animate) {
    }

    /**
     * 设置地图的旋转角度，目前暂不支持，调用无效果
     * 
     * @param rotateAngle 要设置的旋转角度
     * @param animate 动画使地图从当前旋转角度旋转到指定角度
     */
    public void setRotateAngle(float rotateAngle, boolean animate) {
    }

    /**
     * 是否显示地图上的指南针，目前暂不支持，调用无效果
     * 
     * @param visibility true时表示显示地图上指南针标示，false时表示不显示
     */
    public void setCompassVisible(boolean visibility) {
    }
        

    /**
     * 是否显示地图上的定位按钮，目前暂不支持，调用无效果
     * 
     * @param visibility ture时表示显示，false时表示不显示
     */
    public void setMyLocationControlVisible(boolean visibility) {
    }

    /**
     * 是否显示地图上的WaterMarker标志，目前暂不支持，调用无效果
     * 
     * @param visibility ture时表示显示，false时表示不显示
     */
    public void setWaterMarkerVisible(boolean visibility) {
        
    }

    /**
     * 是否显示地图上的比例尺
     * 
     * @param visibility ture时表示显示，false时表示不显示
     */
    public void setScaleViewVisible(boolean visibility) {
        // The visible flag is passed straight to the surface's scale bar.
        mapView.surfaceView.getMapScaleBar().setVisible(visibility);
    }

    /**
     * 是否显示地图上的缩放栏
     * 
     * @param visibility ture时表示显示，false时表示不显示
     */
    public void setZoomControlsVisible(boolean visibility) {
        // Hiding uses INVISIBLE, not GONE, so the zoom controls keep their space in the layout.
        mapView.surfaceView.getMapZoomControls().setVisibility(visibility ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * 是否显示MapView刷新帧率视图
     * 
     * @param visibility ture时表示显示，false时表示不显示
     */
    public void setFpsCounterVisible(boolean visibility) {
        mapView.surfaceView.getFpsCounter().setVisible(visibility);
    }

    /**
     * 设置PointPicker图标
     * 
     * @param drawable PointPicker图标
     * @param anchorX PointPicker anchor x
     * @param anchorY PointPicker anchor y
     */
    public void setPointPickerDrawable(Drawable drawable, float anchorX, float anchorY) {
        // measure(0, 0) passes UNSPECIFIED specs so the picker reports its natural size for the
        // new drawable; a relayout is requested only when it is on screen.
        if (mapView.infoWindowView != null) {
            mapView.infoWindowView.setDrawable(drawable);
            mapView.infoWindowView.setAnchor(anchorX, anchorY);
            mapView.infoWindowView.measure(0, 0);
            if (mapView.infoWindowView.isShown()) {
                mapView.infoWindowView.requestLayout();
            }
        }
    }

    /**
     * 设置PointPicker的view
     * 
     * @param view PointPicker的view
     * @param pos PointPicker view显示的方位
     */
    public void setPointPickerView(View view, PointPickerViewPosition pos) {
        // Does nothing when the MapView has no point picker view.
        if (mapView.infoWindowView != null)
            mapView.infoWindowView.setInfoView(view, pos);
    }

    public enum PointPickerViewPosition {
        LEFT, TOP, RIGHT, BOTTOM
    }

    /**
     * 设置是否显示PointPicker，显示时位于地图中心点
     * 
     * @param visibility true表示显示，false表示隐藏
     */
    public void setPointPickerVisible(boolean visibility) {
        // Uses the current map centre as the position; hiding does not move the picker.
        setPointPickerVisible(visibility, getCenter());
    }

    /**
     * 设置是否显示PointPicker
     * 
     * @param visibility true表示显示，false表示隐藏
     * @param position 显示时PointPicker的位置
     */

    public void setPointPickerVisible(boolean visibility, GeoPoint position) {
        // Only showing sets the position; hiding leaves the last position in place.
        if (mapView.infoWindowView != null) {
            if (visibility) {
                mapView.infoWindowView.setVisibility(View.VISIBLE);
                mapView.infoWindowView.setPosition(position);
            } else {
                mapView.infoWindowView.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * 设置地图是否能被手势拖动，默认是可拖动的
     * 
     * @param pannable 地图是否能被手势拖动
     */
    public void setPannableByGesture(boolean pannable) {
        // Only records the flag in the field; no method shown here reads it.
        this.pannable = pannable;
    }

    /**
     * 设置地图是否能被手势旋转，默认是可旋转的
     * 
     * @param rotatable 地图是否能被手势旋转
     */
    public void setRotatableByGesture(boolean rotatable) {
        this.rotatable = rotatable;
    }

    /**
     * 设置地图是否能被手势Tilt, 默认是可以Tilt的
     * 
     * @param tiltable 地图是否能被手势Tilt
     */
    public void setTiltableByGesture(boolean tiltable) {
        this.tiltable = tiltable;
    }

    /**
     * 设置地图是否能被手势缩放，默认是可以缩放的
     * 
     * @param scalable 地图是否能被手势缩放
     */
    public void setScalableByGesture(boolean scalable) {
        this.scalable = scalable;
    }

    /**
     * 设置地图缩放手势的缩放因子
     * 
     * @param factor 缩放因子
     */
    public void setScaleFactor(double factor) {
        // The double is narrowed to float for the display model.
        mapView.surfaceView.getModel().displayModel.setUserScaleFactor((float) factor);
    }

    /**
     * 设置地图显示的最大文本宽度
     * 
     * @param width_pixel 文本宽度，以像素为单位，小于0时不做设置
     */
    public void setMaxTextWidth(int width_pixel) {
        // A negative width is ignored; zero is accepted.
        if (width_pixel < 0) {
            return;
        }
        float maxText = 0.0f;
        DisplayModel displayModel = mapView.surfaceView.getModel().displayModel;

        float dpiScale = displayModel.getDeviceScaleFactor();
        // Converts device pixels to scale-independent units, then expresses the result as a
        // fraction of the tile size. With 512 px, a device scale factor of 2 and 256-pixel tiles,
        // the factor is 256 / 256 = 1.0.
        maxText = width_pixel / dpiScale;

        displayModel.setMaxTextWidthFactor(maxText / displayModel.getTileSize());
    }

    void updateExtent(Envelope envelope) {
        // A null or empty envelope leaves the current extent unchanged; otherwise a copy replaces
        // it.
        if (envelope == null || envelope.isEmpty()) {
            return;
        }
        extent = new Envelope(envelope);
    }

    /**
     * 把地图中的屏幕坐标转化为地理坐标，得到的地理坐标的空间参考系统为地图对象的空间参考系统
     * 
     * @param position 屏幕点
     * @return 屏幕点对应的地理坐标，如果获取失败，则值为null，或为空对象
     */
    public GeoPoint toMapPoint(Point position) {
        try {
            // Any exception from the projection, including an unset projection, is caught and
            // turned into null.
            LatLong p = mapView.projection.fromPixels(position.x, position.y);
            return new GeoPoint(p.longitude, p.latitude);
        } catch (Exception e) {
            if (MapViewHelper.debug) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public PointF toScreenPoint(GeoPoint position) {
        // This call is not wrapped in a try, unlike toMapPoint; a null pixel result is returned as
        // null.
        org.mapsforge.core.model.Point p = mapView.projection.toPixels(new LatLong(position.getY(), position.getX()));
        if (p == null) {
            return null;
        }
        return new PointF((float) p.x, (float) p.y);
    }

    /**
     * 设置地图的zoom级，如果zoom值超出设置的最大或最小范围，则按范围进行设置
     * 
     * @param level zoom级别
     * @param animate 动画使地图从当前zoom过渡到要设置的zoom
     */
    public void zoomTo(float level, boolean animate) {
        // The level is clamped to the view's zoom bounds, then the byte cast drops the fraction.
        // With bounds 0..20, 18.6 becomes 18 and 25 becomes 20.
        float max = getMaxZoomLevel();
        float min = getMinZoomLevel();

        if (Float.compare(level, max) > 0) {
            level = max;

        }
        if (Float.compare(level, min) < 0) {
            level = min;
        }

        mapView.surfaceView.getModel().mapViewPosition.setZoomLevel((byte) level, animate);
    }

    /**
     * 使地图放大显示，即zoom级加1
     */
    public void zoomIn() {
        // One level above the current zoom, animated; at the maximum zoom, clamping keeps the
        // level unchanged.
        float zoom = getZoom() + 1;
        zoomTo(zoom, true);
    }

    /**
     * 使地图缩小显示，即zoom级减1
     */
    public void zoomOut() {
        // One level below the current zoom, animated; at the minimum zoom, clamping keeps the
        // level unchanged.
        float zoom = getZoom() - 1f;
        zoomTo(zoom, true);
    }

}
