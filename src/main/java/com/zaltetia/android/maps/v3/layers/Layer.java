package com.zaltetia.android.maps.v3.layers;

import android.graphics.PointF;

import com.zaltetia.android.maps.v3.EzMap;
import com.zaltetia.android.maps.v3.MapView;
import com.zaltetia.android.maps.v3.coordinate.CoordinateConverter;
import com.zaltetia.android.maps.v3.geometry.Envelope;
import com.zaltetia.android.maps.v3.geometry.GeoPoint;
import com.zaltetia.android.maps.v3.geometry.SpatialReference;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * 图层基类。EzMap attaches a layer (LayerAccess.attach), which builds its renderer, the engine
 * layer that EzMap then adds to the map.
 */
public abstract class Layer {

	public interface OnLayerVisibilityChangeListener {
		void onLayerVisibilityChanged(boolean visible);
	}

	private static final AtomicInteger nextId = new AtomicInteger();

	/** The MapView the layer is attached to. */
	protected MapView mapView = null;

	/** The engine view of that MapView. */
	protected org.mapsforge.map.android.view.MapView engine = null;

	/** The engine layer that draws this layer; built by initRenderer. */
	protected org.mapsforge.map.layer.Layer renderer = null;

	/** Coordinate converter of the layer's tiling, set by the layer's constructor. */
	protected CoordinateConverter spatialTransform = null;

	private final int id = nextId.incrementAndGet();
	private final String url;
	private SpatialReference defaultSpatialReference = null;
	private Envelope fullExtent = null;
	private boolean visible = true;
	private boolean initialized = false;
	private EzMap.OnStatusChangeListener.STATUS status = null;
	private EzMap.OnStatusChangeListener statusListener = null;
	private OnLayerVisibilityChangeListener visibilityListener = null;

	protected Layer(String url) {
		this.url = url;
	}

	public String getUrl() {
		return url;
	}

	/** Unique among the layers of this process. */
	public int getID() {
		return id;
	}

	public boolean isVisible() {
		return visible;
	}

	public boolean isInitialized() {
		return initialized;
	}

	/**
	 * Tells the visibility listener, through which EzMap rebuilds the engine's layer list.
	 */
	public synchronized void setVisible(boolean visible) {
		this.visible = visible;
		if (visibilityListener != null) {
			visibilityListener.onLayerVisibilityChanged(visible);
		}
	}

	public Envelope getFullExtent() {
		return fullExtent;
	}

	public SpatialReference getDefaultSpatialReference() {
		return defaultSpatialReference;
	}

	public EzMap.OnStatusChangeListener.STATUS getStatus() {
		return status;
	}

	public void setOnStatusChangeListener(EzMap.OnStatusChangeListener listener) {
		this.statusListener = listener;
	}

	public boolean onSingleTap(GeoPoint point, PointF screenPoint) {
		return false;
	}

	public boolean onLongPress(GeoPoint point, PointF screenPoint) {
		return false;
	}

	public void onDestroy() {
	}

	protected void setStatus(EzMap.OnStatusChangeListener.STATUS status) {
		this.status = status;
	}

	protected void _setInitialized(boolean initialized) {
		this.initialized = initialized;
	}

	protected EzMap.OnStatusChangeListener _getOnStatusChangeListener() {
		return statusListener;
	}

	protected void _setDefaultSpatialReference(SpatialReference spatialReference) {
		this.defaultSpatialReference = spatialReference;
	}

	protected void _setExtent(Envelope extent) {
		this.fullExtent = extent;
	}

	void setOnVisibilityChangeListener(OnLayerVisibilityChangeListener listener) {
		this.visibilityListener = listener;
	}

	/**
	 * Called on each attach, after mapView and engine are set.
	 */
	protected void initConverter() {
		initRenderer();
	}

	/**
	 * Subclasses build renderer here. This base marks the layer initialized and LAYER_LOADED and
	 * tells the status listener.
	 */
	protected void initRenderer() {
		_setInitialized(true);
		setStatus(EzMap.OnStatusChangeListener.STATUS.LAYER_LOADED);
		if (statusListener != null) {
			statusListener.onStatusChanged(status);
		}
	}
}
