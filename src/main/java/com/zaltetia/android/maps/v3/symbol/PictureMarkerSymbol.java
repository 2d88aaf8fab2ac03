/*
 * Marker symbol that takes its width and height from its bitmap when built. The bitmap itself is
 * left out of both Java serialization and the JSON.
 */
package com.zaltetia.android.maps.v3.symbol;

import com.zaltetia.android.maps.v3.graphics.BitmapDescriptor;

/** 图片标记符号，宽高取自图片 
 */
public class PictureMarkerSymbol extends MarkerSymbol {
	private static final long serialVersionUID = 1L;

	/**
	 * Transient, so a deserialized copy holds null here.
	 */
	private transient BitmapDescriptor picture;

	public PictureMarkerSymbol(BitmapDescriptor picture) {
		this.picture = picture;
		// Without a picture or a bitmap, the size stays as MarkerSymbol left it.
		if (picture != null && picture.getBitmap() != null) {
			setWidth(picture.getBitmap().getWidth());
			setHeight(picture.getBitmap().getHeight());
		}
	}

	public BitmapDescriptor getPicture() {
		return picture;
	}

	@Override
	public String toJson() throws Exception {
		return MarkerJson.of(this, "PictureMarkerSymbol").toString();
	}
}
