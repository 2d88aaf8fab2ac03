/*
 * Adapts the mapsforge touch gesture handler so that map gestures obey the EzMap pannable and
 * scalable flags, and so that taps, double taps and long presses reach the map's listeners as
 * geographic points. Each tap-style callback turns the event's pixel position into a LatLong
 * through a MapViewProjection over the mapsforge surface view, then builds a GeoPoint with
 * longitude first. MapView creates one instance in onCreate and feeds it from both a
 * GestureDetector and a ScaleGestureDetector. The map and its listener fields are read from the
 * owning MapView at each event, so listeners can be set or replaced at any time.
 */
package com.zaltetia.android.maps.v3;

import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.android.input.TouchGestureHandler;
import org.mapsforge.map.util.MapViewProjection;

import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.zaltetia.android.maps.v3.geometry.GeoPoint;

/**
 * 地图手势监听器
 * 
 */
public class MapGestureListener extends TouchGestureHandler{

	// --------------------------------------------------
	// 变量（mapView,projection）
	private MapView mapView;
	
	/** 地理点和像素点的投影转换器. */
	private final MapViewProjection projection;

	// --------------------------------------------------
	// 构造函数
	public MapGestureListener(MapView mapView) {
		// The surface view must already exist, which holds because MapView.onCreate builds it
		// before creating this listener.
		super(mapView.surfaceView);
		this.mapView = mapView;
		// Projects over the same surface view that receives the touches, so event pixels convert
		// against the map position shown when the event arrives.
		projection = new MapViewProjection(mapView.surfaceView);
	}

	// --------------------------------------------------
	// 方法(destroy() 等)
	@Override
	public void destroy() {
		super.destroy();
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent e) {
		// GestureDetector reports the down, move and up events of a double tap here; the listener
		// runs once, on the up that ends it, as the engine's double-tap zoom does.
		if (e.getActionMasked() == MotionEvent.ACTION_UP && this.mapView.map.mapDoubleClickListener != null) {
			LatLong mapPoint = projection.fromPixels(e.getX(), e.getY());
			// No listener call is made when no point comes back from the projection.
			if (mapPoint != null) {
				this.mapView.map.mapDoubleClickListener.onMapDoubleClick(new GeoPoint(
						mapPoint.longitude, mapPoint.latitude));
			}
		}
		return super.onDoubleTapEvent(e);
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return super.onDown(e);
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// While the map forbids panning, returning false without calling the parent stops the
		// fling from moving the map; when map is null the flag is not checked and the parent
		// handles it.
		if(mapView.map  != null && mapView.map.pannable == false)
			return false;
		return super.onFling(e1, e2, velocityX, velocityY);
	}

	@Override
	public void onLongPress(MotionEvent e) {
		// The parent's long-press handling runs first, then the map's long-click listener gets the
		// pressed point.
		super.onLongPress(e);
		if (this.mapView.map.mapLongClickListener != null) {
			LatLong mapPoint = projection.fromPixels(e.getX(), e.getY());
			if (mapPoint != null) {
				this.mapView.map.mapLongClickListener.onMapLongClick(new GeoPoint(
						mapPoint.longitude, mapPoint.latitude));
			}
		}
	}

	@Override
	public boolean onScale(ScaleGestureDetector detector) {
		// Same rule as for panning: when the map is not scalable the pinch is ignored and the
		// parent never sees it.
		if(mapView.map  != null && mapView.map.scalable == false)
			return false;
		return super.onScale(detector);
	}

	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector) {
		return super.onScaleBegin(detector);
	}

	@Override
	public void onScaleEnd(ScaleGestureDetector detector) {
		super.onScaleEnd(detector);
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		// A scroll is the drag that pans the map, so it is blocked under the same pannable check
		// as onFling.
		if(mapView.map  != null && mapView.map.pannable == false)
			return false;
		return super.onScroll(e1, e2, distanceX, distanceY);
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		// When the parent reports the tap as already handled, the map click listener is not called
		// at all.
		if (super.onSingleTapConfirmed(e)) {
			return true;
		}
		if (this.mapView.map.mapClickListener != null) {
			LatLong mapPoint = projection.fromPixels(e.getX(), e.getY());
			if (mapPoint != null) {
				this.mapView.map.mapClickListener.onMapClick(new GeoPoint(
						mapPoint.longitude, mapPoint.latitude));
				// Returns true only when a click listener received a point; otherwise the tap is
				// reported as not handled.
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return super.onSingleTapUp(e);
	}
}
