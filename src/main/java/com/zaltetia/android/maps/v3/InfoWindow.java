/*
 * Shows a popup view inside the MapView above a geographic point. setContent adds the view to the
 * MapView hidden and sets a click handler on it. show makes the view visible and calls refresh,
 * which converts the point to screen pixels through the map and sets the view's margins so that
 * its bottom centre sits on that point, minus the offsets. Clicks on the content are forwarded to
 * the registered OnInfoWindowClickListener.
 */
package com.zaltetia.android.maps.v3;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zaltetia.android.maps.v3.g.DrawableUtils;
import com.zaltetia.android.maps.v3.geometry.GeoPoint;

public class InfoWindow {
    private GeoPoint point = null;

    private int offsetX = 0;
    private int offsetY = 0;

    private View content = null;
    private MapView mapView = null;

    /**
     * One handler instance is shared by every content view this window is given, and it reads
     * clickListener at click time, so a listener set later still receives clicks.
     */
    private ContentClickHandler clickHandler = null;
    private OnInfoWindowClickListener clickListener = null;

    public InfoWindow(MapView mapView) {
        this.mapView = mapView;
        this.clickHandler = new ContentClickHandler();
    }

    /**
     * Vertical layout with a title line above a snippet line; the nine-patch background is applied
     * only if it loads.
     */
    public static class DefaultInfoView extends LinearLayout {

        private TextView titleView = null;
        private TextView snippetView = null;

        public DefaultInfoView(Context context) {
            super(context);

            Drawable bgNinePatch = null;
            bgNinePatch = DrawableUtils.loadNinePatch(getResources(),
                    "/assets/infowindow_bg.9.png");
            if (bgNinePatch != null) {
                setBackgroundDrawable(bgNinePatch);
            }

            setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp.setMargins(10, 10, 10, 5);

            titleView = new TextView(getContext());
            addView(titleView, lp);

            lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);
            // The snippet gets a 40-pixel bottom margin, larger than its other margins.
            lp.setMargins(10, 5, 10, 40);

            snippetView = new TextView(getContext());
            addView(snippetView, lp);
        }

        public void setTitle(String title) {
            titleView.setText(title);
        }

        public void setSnippet(String snippet) {
            snippetView.setText(snippet);
        }
    }

    private class ContentClickHandler implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if (clickListener != null) {
                clickListener.onInfoWindowClick();
            }
        }

    }

    public View getContent() {
        return content;
    }

    public int getOffsetX() {
        return offsetX;
    }

    public int getOffsetY() {
        return offsetY;
    }

    public GeoPoint getPoint() {
        return point;
    }

    /**
     * 隐藏弹出窗口
     */
    public void hide() {
        if (content != null) {
            content.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * 将弹出窗口移动到新的位置
     * 
     * @param point 弹出窗口的新位置
     */
    public void move(GeoPoint point) {
        // Only stores the new point; the view moves on the next refresh or show.
        setPoint(point);
    }

    /**
     * 判断弹出窗口是否正在显示
     * 
     * @return 真:弹出窗口正在显示 假:弹出窗口未正在显示
     */
    public boolean isShowing() {
        if (content != null && content.getVisibility() == View.VISIBLE) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 刷新弹出窗口的显示，如果正在显示的话
     */
    public void refresh() {
        // Positions only a visible window, and returns without change when the point is invalid or
        // the map cannot project it.
        if (!isShowing()) {
            return;
        }

        if (point == null || !point.isValid() || content == null
                || mapView == null || mapView.getMap() == null) {
            return;
        }

        PointF screenPoint = mapView.getMap().toScreenPoint(point);
        if (screenPoint == null) {
            return;
        }
        
        // The cast needs the content's layout params to be FrameLayout.LayoutParams; when they are
        // null, positioning is skipped.
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) content
                .getLayoutParams();
        if (lp == null) {
            return;
        }
        // measure(0, 0) passes UNSPECIFIED specs, so the window takes its natural size.
        content.measure(0, 0);

        int width = content.getMeasuredWidth();
        int height = content.getMeasuredHeight();

        // 窗口底边中点对准地图点，再减去偏移量
        int x = (int) (screenPoint.x - (width / 2) - offsetX);
        int y = (int) (screenPoint.y - height - offsetY);

        lp.leftMargin = x;
        lp.topMargin = y;
        lp.width = width;
        lp.height = height;

        content.setLayoutParams(lp);
    }

    /**
     * 设置弹出窗口的内容view，并将其添加到MapView中（初始为隐藏）
     * 
     */
    public void setContent(View view) {
        // Without a MapView there is nowhere to add the view, so the call is ignored.
        if (mapView == null) {
            return;
        }

        if (content != null) {
            // Passing the current view again keeps it as is; a different view removes the old one
            // from the MapView first.
            if (content.equals(view)) {
                return;
            }
            mapView.removeView(content);
            content = null;
        }
        content = view;
        content.setVisibility(View.INVISIBLE);
        content.setOnClickListener(clickHandler);

        // New content starts hidden at wrap-content size; show or refresh later sets its position
        // and exact size.
        mapView.addView(content, FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);

    }

    public void setOffset(int x, int y) {
        // Offsets are subtracted in refresh, so positive values move the window left and up.
        offsetX = x;
        offsetY = y;
    }

    public void setPoint(final GeoPoint point) {
        this.point = point;
    }

    public void show() {
        if (content != null) {
            content.setVisibility(View.VISIBLE);
            refresh();
        }
    }

    /**
     * 显示弹出窗口
     * 
     * @param point 弹出窗口要显示的位置
     * 
     */
    public void show(GeoPoint point) {
        // A null or invalid point leaves the window and its stored point unchanged.
        if (point == null || !point.isValid()) {
            return;
        }

        setPoint(point);
        show();
    }

    /**
     * 显示弹出窗口(使用自定义view)
     * 
     * @param point 弹出窗口要显示的位置
     * @param contentView 弹出窗口的view
     * 
     */

    public void show(GeoPoint point, View contentView) {
        // The point is checked before the content is replaced, so an invalid point leaves the old
        // content in place.
        if (point == null || !point.isValid()) {
            return;
        }

        setPoint(point);
        setContent(contentView);
        show();
    }
    
    public void setOnInfoWindowClickListner(OnInfoWindowClickListener listener) {
        clickListener = listener;
    }
    
    /**
     * 弹出窗口被点击的回调接口
     */
    public interface OnInfoWindowClickListener {
        
        /**
         * 弹出窗口被点击时回调此方法
         */
        void onInfoWindowClick();
    }
}
