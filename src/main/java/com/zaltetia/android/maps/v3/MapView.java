/*
 * Hosts the mapsforge map view inside a FrameLayout, with a license error label and a point picker
 * info window stacked above it, and owns the EzMap object that the rest of the library talks to.
 * The constructors only store the context; onCreate builds every view, layer, cache and listener,
 * so it must run before any other lifecycle call, which would otherwise reach a null surfaceView.
 * License initialisation, setGridLayerVisible and setOnStatusChangeListener take effect only if
 * called before onCreate, because onCreate reads their fields once. Touches flow through the zoom
 * controls and the two gesture detectors into MapGestureListener, and map position changes are
 * posted to the UI thread to notify the map change listener and refresh the info window.
 */
package com.zaltetia.android.maps.v3;

import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.android.util.AndroidUtil;
import org.mapsforge.map.controller.FrameBufferController;
import org.mapsforge.map.layer.cache.InMemoryTileCache;
import org.mapsforge.map.layer.debug.TileCoordinatesLayer;
import org.mapsforge.map.layer.debug.TileGridLayer;
import org.mapsforge.map.model.common.Observer;
import org.mapsforge.map.util.MapViewProjection;

import android.app.Application;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zaltetia.android.maps.v3.EzMap.OnStatusChangeListener;
import com.zaltetia.android.maps.v3.EzMap.PointPickerViewPosition;
import com.zaltetia.android.maps.v3.InfoWindow.DefaultInfoView;
import com.zaltetia.android.maps.v3.g.MapConstants;
import com.zaltetia.android.maps.v3.layers.Layer;
import com.zaltetia.android.maps.v3.picker.PointPickerView;
import com.zaltetia.srvlic.android.ILicense;
import com.zaltetia.srvlic.android.LicenseClient;
import com.zaltetia.srvlic.android.licensevalidate.DefaultLicenseValidator;
import com.zaltetia.srvlic.android.licensevalidate.name.IModuleNameComparer;

import java.io.FileInputStream;
import java.io.InputStream;

/**
 * 地图视图
 * 
 */
public class MapView extends FrameLayout {

    // --------------------------------------------------
    // 变量（map，infoWindow，surfaceView，context，statusListener，licenseOk 等）
    EzMap map = null;

    /**
     * Assigned twice in onCreate; the second instance, created inside the try block, is the one
     * kept.
     */
    InfoWindow infoWindow = null;

    /**
     * The mapsforge view that draws the map; MapGestureListener and MapViewHelper reach it through
     * this field.
     */
    org.mapsforge.map.android.view.MapView surfaceView = null;

    Context context = null;

    OnStatusChangeListener statusListener = null;

    PointPickerView infoWindowView = null;

    MapGestureListener gestureListener = null;

    /**
     * Set by the license methods or MapViewHelper.setLicenseOk, and read once in onCreate to
     * decide whether the error label is shown.
     */
    boolean licenseOk = false;

    /**
     * Exception message from a failed validation, or a fixed text for an empty path; copied into
     * the error label in onCreate.
     */
    String licenseError = null;

    TextView errorView = null;

    /**
     * Read only in onCreate, so changing it afterwards adds or removes no layers.
     */
    boolean gridLayerVisible = false;

    MapViewProjection projection = null;

    TileGridLayer gridLayer = null;

    TileCoordinatesLayer tileLayer = null;

    /**
     * In-memory tile cache sized in onCreate and exposed to other packages through
     * MapViewHelper.getTileProvider.
     */
    InMemoryTileCache tileProvider = null;

    /**
     * Bound to the looper of the thread that calls onCreate; map change notifications are posted
     * to it.
     */
    Handler uiHandler = null;

    // --------------------------------------------------
    // 构造函数
    public MapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public MapView(Context context) {
        super(context);
        this.context = context;
    }

    // --------------------------------------------------
    // 方法（getMap,onCreate,initLicense,initLicenseAsDevelopement）
    /**
     * 获取地图对象。
     * 
     * @return 地图对象。
     */
    public EzMap getMap() {
        return map;
    }

    final public void onCreate(Application application, Bundle savedInstanceState) {
        // A no-argument Handler needs a Looper on the calling thread, so onCreate must run on a
        // looper thread such as the main thread.
        uiHandler = new Handler();

        // The graphic factory must exist before the mapsforge view and the debug layers are
        // created, since they use AndroidGraphicFactory.INSTANCE.
        AndroidGraphicFactory.createInstance(application);
        surfaceView = new org.mapsforge.map.android.view.MapView(context);
        LayoutParams lpSurfaceView = new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // Index 0 places the map at the bottom of the stack, so the error label and picker added
        // later draw above it.
        addView(surfaceView, 0, lpSurfaceView);
        surfaceView.setClickable(true);
        surfaceView.getMapScaleBar().setVisible(true);
        surfaceView.setBuiltInZoomControls(true);
        surfaceView.getMapZoomControls().setAutoHide(false);
        surfaceView.getFpsCounter().setVisible(false);
        surfaceView.getMapZoomControls().setZoomLevelMin(MapConstants.MIN_ZOOM);
        surfaceView.getMapZoomControls().setZoomLevelMax((byte) 30);
        tileLayer = new TileCoordinatesLayer(AndroidGraphicFactory.INSTANCE, surfaceView.getModel().displayModel);
        gridLayer = new TileGridLayer(AndroidGraphicFactory.INSTANCE, surfaceView.getModel().displayModel);
        // The tile coordinate and grid debug layers are only attached when visibility was
        // requested before this call.
        if (gridLayerVisible) {
            surfaceView.addLayer(tileLayer);
            surfaceView.addLayer(gridLayer);
        }
        projection = new MapViewProjection(surfaceView);
        infoWindow = new InfoWindow(this);
        map = new EzMap();
        // Back-reference so EzMap can reach this view and its surface view.
        map.mapView = this;
        FrameBufferController.setUseSquareFrameBuffer(false);
        // Sizes the cache with mapsforge's minimum for this screen, from the tile size, the frame
        // buffer overdraw factor and a screen ratio of 1.0.
        tileProvider = new InMemoryTileCache(AndroidUtil.getMinimumCacheSize(getContext(),
                surfaceView.getModel().displayModel.getTileSize(),
                surfaceView.getModel().frameBufferModel.getOverdrawFactor(), 1.0F));
        gestureListener = new MapGestureListener(this);
        surfaceView.setOnTouchListener(new View.OnTouchListener() {
            // Both detectors are created once with this listener and report to the same
            // gestureListener.
            GestureDetector gestureDetector = new GestureDetector(context,
                    gestureListener);

            ScaleGestureDetector scaleDetector = new ScaleGestureDetector(
                    context, gestureListener);

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // When the surface is not clickable the event is left unconsumed so views behind
                // can take it.
                if (!surfaceView.isClickable()) {
                    return false;
                }
                // The zoom controls see every event, including pinches, before any detector.
                surfaceView.getMapZoomControls().onMapViewTouchEvent(event);
                scaleDetector.onTouchEvent(event);
                // Scroll, fling and tap detection are skipped while a pinch is in progress, so a
                // two-finger zoom does not also pan; every handled event is consumed by returning
                // true.
                if (!scaleDetector.isInProgress()) {
                    gestureDetector.onTouchEvent(event);
                }
                return true;
            }
        });
        surfaceView.getModel().mapViewPosition.addObserver(new Observer() {
            @Override
            public void onChange() {
                // Posted so the map-change listener and the info window refresh run on the
                // onCreate thread, whichever thread notifies the observers.
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (map.mapChangeListener != null) {
                            map.mapChangeListener.onMapChanged(
                                    map.getCenter(), map.getRotate(),
                                    map.getTilt(), map.getZoom());
                        }
                        if (infoWindow != null) {
                            infoWindow.refresh();
                        }
                    }
                });
            }
        });
        // Any exception while building the label or picker is swallowed, printed only in debug
        // mode, and the INITIALIZED status below is still sent.
        try {
            errorView = new TextView(this.getContext());
            errorView.setTextColor(Color.RED);
            errorView.setBackgroundColor(Color.argb(200, 255, 255, 255));
            // The text is fixed here from licenseError, so a later license call does not update
            // it.
            errorView.setText("许可验证失败，可能原因：\r\n"
                    + (this.licenseError == null ? "未知" : this.licenseError));
            LayoutParams layoutParams = new LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = Gravity.CENTER;
            this.errorView.setVisibility(View.INVISIBLE);
            addView(errorView, layoutParams);
            // Visibility is decided once from licenseOk; the label stays visible even if the
            // license is validated later.
            if (!licenseOk) {
                this.errorView.setVisibility(View.VISIBLE);
            } else {
                this.errorView.setVisibility(View.INVISIBLE);
            }
            infoWindow = new InfoWindow(this);
            infoWindowView = new PointPickerView(this.getContext(), this);
            LayoutParams lpInfoWindowView = new LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lpInfoWindowView.leftMargin = 0;
            lpInfoWindowView.topMargin = 0;

            // Added last, at the top-left with zero margins, so it draws above both the map and
            // the error label.
            this.addView(infoWindowView, lpInfoWindowView);
            DefaultInfoView dinfo = new DefaultInfoView(this.getContext());
            dinfo.setTitle("default");
            dinfo.setSnippet("default content view");
            dinfo.setVisibility(View.INVISIBLE);

            // A hidden placeholder content view keeps the picker usable until real content is set.
            infoWindowView.setInfoView(dinfo, PointPickerViewPosition.TOP);
            infoWindowView.setVisibility(View.INVISIBLE);
        } catch (Exception e) {
            if (MapViewHelper.debug)
                e.printStackTrace();
        }
        // Only a listener registered before onCreate receives INITIALIZED.
        if (null != statusListener) {
            statusListener
                    .onStatusChanged(OnStatusChangeListener.STATUS.INITIALIZED);
        }

        // Set at the very end, after the map and all views exist.
        map.layerVisibilityEnabled = true;
    }

    /**
     * 地图的 onResume 生命周期。必须在 Activity 的 onResume 方法中调用。
     */
    final public void onResume() {
        try {
            // Restarts the layer manager's redraw thread; any failure, including a call before
            // onCreate, is swallowed.
            surfaceView.getLayerManager().proceed();
        } catch (Exception e) {
            if (MapViewHelper.debug)
                e.printStackTrace();
        }
    }

    /**
     * 地图的 onPause 生命周期。必须在 Activity 的 onPause 方法中调用。
     */
    final public void onPause() {
        try {
            // Pauses layer redraws; errors are swallowed the same way as in onResume.
            surfaceView.getLayerManager().pause();
        } catch (Exception e) {
            if (MapViewHelper.debug)
                e.printStackTrace();
        }
    }

    /**
     * 地图的 onDestroy 生命周期。必须在 Activity 的 onDestroy 方法中调用。
     */
    final public void onDestroy() {
        // Tears down the mapsforge view first, then gives each EzMap layer its onDestroy before
        // removing them all from the map.
        surfaceView.destroyAll();
        if (this.map != null) {
            for (Layer layer : this.map.layers) {
                layer.onDestroy();
            }
            this.map.removeAll();
        }
        if (gestureListener != null)
            gestureListener.destroy();
    }

    /**
     * 在调用系统的onLowMemory时调用
     */
    final public void onLowMemory() {

    }

    /**
     * 地图的 onSaveInstanceState 生命周期。必须在 Activity 的 onSaveInstanceState 方法中调用。
     * 
     * @param outState
     *            OnSaveInstanceState 参数。
     */
    final public void onSaveInstanceState(Bundle outState) {

    }

    /**
     * 地图的 onRestoreInstanceState生命周期。必须在 Activity 当 onRestoreInstanceState
     * 方法被调用时调用。
     * 
     * @param savedInstanceState
     *            OnRestoreInstanceState参数。
     */
    final public void onRestoreInstanceState(Bundle savedInstanceState) {

    }

    /**
     * 初始化许可
     * 
     * @param xmlLicense
     *            xmlLicense
     */
    public void initLicense(String xmlLicense) {
    }

    /**
     * 初始化许可
     * 
     * @param xmlLicensePath
     *            xmlLicensePath
     */
    public void initLicenseAsDevelopement(String xmlLicensePath) {
        // A null or empty path fails without touching the file system and records a fixed error
        // text.
        if (xmlLicensePath != null && xmlLicensePath.length() > 0) {
            FileInputStream inputStream = null;
            try {
                inputStream = new FileInputStream(xmlLicensePath);
                validateLicense(inputStream);
                inputStream.close();
                // licenseOk becomes true only when validateLicense returned without throwing.
                this.licenseOk = true;
            } catch (Exception e) {
                this.licenseOk = false;
                // The message can be null, in which case the error label shows its fallback text.
                this.licenseError = e.getMessage();
                if (MapViewHelper.debug)
                    e.printStackTrace();
            }
        } else {
            this.licenseOk = false;
            this.licenseError = "许可文件路径为空";
        }
    }

    /**
     * 从输入流初始化许可。
     * 
     * @param inputStream
     *            许可内容输入流。
     */
    public void initLicenseAsDevelopement(InputStream inputStream) {
        // This overload does not close the stream; the caller keeps ownership of it.
        try {

            validateLicense(inputStream);
            this.licenseOk = true;
        } catch (Exception e) {
            this.licenseOk = false;
            this.licenseError = e.getMessage();
        }
    }

    /**
     * 注册地图状态变更事件。
     * 
     * @param l
     *            地图状态变更事件侦听器。
     */
    public void setOnStatusChangeListener(OnStatusChangeListener l) {
        // Read only once at the end of onCreate, so it must be set before onCreate to see
        // INITIALIZED.
        this.statusListener = l;
    }

    /**
     * 设置网格图层是否可见。
     * 
     * @param visible
     *            是否可见。
     */
    public void setGridLayerVisible(boolean visible) {
        // Takes effect only before onCreate, where the debug layers are added.
        this.gridLayerVisible = visible;
    }

    /**
     * Parses the license from the stream with LicenseClient, then validates its request using a
     * validator bound to this context that accepts exactly one module name, compared without case;
     * any exception propagates to the initLicense methods, which turn it into licenseOk false and
     * licenseError.
     */
    private void validateLicense(InputStream inputStream) throws Exception {
        LicenseClient client = new LicenseClient();
        ILicense license = client.getLicense(inputStream);

        DefaultLicenseValidator defaultLicenseValidator = new DefaultLicenseValidator(
                this.getContext());
        defaultLicenseValidator
                .setNameComparer(new IModuleNameComparer() {
                    @Override
                    public boolean isLegalModuleName(String moduleName) {
                        // equalsIgnoreCase returns false for a null moduleName, so a missing name
                        // is rejected.
                        if ("EzServiceClient4Android"
                                .equalsIgnoreCase(moduleName)) {
                            return true;
                        } else {
                            return false;
                        }
                    }
                });
        defaultLicenseValidator.validate(license.getLicenseRequest());
    }
}
