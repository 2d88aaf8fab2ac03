/*
 * A Graphic made of a GeoCircle on the centre point's own Coordinate and a fill symbol outlined by
 * a line symbol. The radius is in the centre's units, which are degrees for longitude/latitude
 * points.
 */
package com.zaltetia.android.maps.v3.graphics;

import com.zaltetia.android.maps.v3.geometry.GeoCircle;
import com.zaltetia.android.maps.v3.geometry.GeoPoint;
import com.zaltetia.android.maps.v3.symbol.SimpleFillSymbol;
import com.zaltetia.android.maps.v3.symbol.SimpleLineSymbol;

/**
 * 圆形图形：以 fillColor 填充、以 outlineColor 和 outlineWidth 描边的 GeoCircle。
 */
public class Circle extends Graphic {

	public Circle(GeoPoint center, double radius, int fillColor, int outlineColor, int outlineWidth) {
		super(new GeoCircle(center.getCoordinate(), radius),
				new SimpleFillSymbol(fillColor, new SimpleLineSymbol(outlineColor, outlineWidth)));
	}
}
