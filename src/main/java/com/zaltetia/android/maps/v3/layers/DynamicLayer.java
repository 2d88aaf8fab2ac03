package com.zaltetia.android.maps.v3.layers;

/**
 * 动态图层：每次按视图范围请求一张图片。
 */
public abstract class DynamicLayer extends Layer {

	protected DynamicLayer(String url) {
		super(url);
	}

	/**
	 * Returns the encoded image of the given pixel size covering minx..maxx, miny..maxy, or null.
	 */
	protected abstract byte[] fetchImage(int width, int height, double minx, double miny, double maxx,
			double maxy);

	byte[] renderTile(int width, int height, double minx, double miny, double maxx, double maxy) {
		return fetchImage(width, height, minx, miny, maxx, maxy);
	}
}
