package com.zaltetia.android.maps.v3.picker;

import android.content.Context;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zaltetia.android.maps.v3.EzMap;
import com.zaltetia.android.maps.v3.EzMap.PointPickerViewPosition;
import com.zaltetia.android.maps.v3.MapView;
import com.zaltetia.android.maps.v3.g.DrawableUtils;
import com.zaltetia.android.maps.v3.g.MapConstants;
import com.zaltetia.android.maps.v3.geometry.GeoPoint;

/**
 * 选点视图：在地图上某一点显示选点图标，旁边可显示一个信息视图。Placed through FrameLayout margins in
 * the MapView, as InfoWindow places its content, so that the icon's anchor sits over the point.
 */
public class PointPickerView extends LinearLayout {
	private final MapView mapView;
	private final ImageView pickerView;
	private View infoView = null;
	private PointPickerViewPosition infoPosition = PointPickerViewPosition.TOP;
	private GeoPoint position = null;
	private PointF anchorPoint = null;
	private float anchorX = 0.5f;
	private float anchorY = 1.0f;
	private EzMap.OnPointPickerClickListener clickListener = null;

	public PointPickerView(Context context, MapView mapView) {
		super(context);
		this.mapView = mapView;
		setGravity(Gravity.CENTER);
		pickerView = new ImageView(context);
		pickerView.setImageDrawable(DrawableUtils.loadBitmapDrawable(getResources(),
				"/assets/" + MapConstants.DEFAULT_MARKER_ICON));
		addView(pickerView);
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (clickListener != null) {
					clickListener.onPointPickerClick(getPosition());
				}
			}
		});
	}

	/**
	 * Shows view beside the icon: left of it, above, right of it or below.
	 */
	public void setInfoView(View view, PointPickerViewPosition pos) {
		if (infoView != null) {
			removeView(infoView);
		}
		infoView = view;
		infoPosition = pos;
		boolean horizontal = pos == PointPickerViewPosition.LEFT || pos == PointPickerViewPosition.RIGHT;
		setOrientation(horizontal ? HORIZONTAL : VERTICAL);
		if (view != null) {
			boolean before = pos == PointPickerViewPosition.LEFT || pos == PointPickerViewPosition.TOP;
			addView(view, before ? 0 : 1);
		}
		place();
	}

	public void setDrawable(Drawable drawable) {
		pickerView.setImageDrawable(drawable);
		place();
	}

	/**
	 * The icon's point that sits over the position, as fractions of its width and height.
	 */
	public void setAnchor(float anchorX, float anchorY) {
		this.anchorX = anchorX;
		this.anchorY = anchorY;
		place();
	}

	/**
	 * The icon stays put on the screen while the map moves beneath it: once the map has moved, this
	 * is the map point now under the anchor; until then, while the map cannot project or with no
	 * position given, the position given.
	 */
	public GeoPoint getPosition() {
		PointF positionNow = anchorPoint == null || position == null ? null : mapView.getMap().toScreenPoint(position);
		if (positionNow == null || positionNow.equals(anchorPoint.x, anchorPoint.y)) {
			return position;
		}
		GeoPoint under = mapView.getMap().toMapPoint(new Point((int) anchorPoint.x, (int) anchorPoint.y));
		return under != null ? under : position;
	}

	public void setPosition(GeoPoint position) {
		this.position = position;
		place();
	}

	public void setOnPointPickerClickListener(EzMap.OnPointPickerClickListener listener) {
		this.clickListener = listener;
	}

	/**
	 * Moves the view so that the icon's anchor is over the position; does nothing while the
	 * position cannot be projected.
	 */
	private void place() {
		if (position == null || mapView.getMap() == null || !(getLayoutParams() instanceof FrameLayout.LayoutParams)) {
			return;
		}
		PointF screenPoint = mapView.getMap().toScreenPoint(position);
		if (screenPoint == null) {
			return;
		}
		anchorPoint = screenPoint;
		measure(0, 0);
		int iconX = (getMeasuredWidth() - pickerView.getMeasuredWidth()) / 2;
		int iconY = (getMeasuredHeight() - pickerView.getMeasuredHeight()) / 2;
		if (infoView != null) {
			switch (infoPosition) {
			case LEFT:
				iconX = infoView.getMeasuredWidth();
				break;
			case TOP:
				iconY = infoView.getMeasuredHeight();
				break;
			case RIGHT:
				iconX = 0;
				break;
			default:
				iconY = 0;
				break;
			}
		}
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) getLayoutParams();
		lp.leftMargin = (int) (screenPoint.x - iconX - anchorX * pickerView.getMeasuredWidth());
		lp.topMargin = (int) (screenPoint.y - iconY - anchorY * pickerView.getMeasuredHeight());
		setLayoutParams(lp);
	}
}
