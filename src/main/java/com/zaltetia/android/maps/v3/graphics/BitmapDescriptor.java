/*
 * Holds one Bitmap reference as given and hands it back unchanged.
 */
package com.zaltetia.android.maps.v3.graphics;

import android.graphics.Bitmap;

/**
 * 图片描述，持有一个 Bitmap。
 */
public class BitmapDescriptor {
	private final Bitmap bitmap;

	public BitmapDescriptor(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}
}
