/*
 * Pairs a geometry with its symbol, both fixed at construction; visibility starts true and can be
 * toggled afterwards.
 */
package com.zaltetia.android.maps.v3.graphics;

import com.zaltetia.android.maps.v3.geometry.Geometry;
import com.zaltetia.android.maps.v3.symbol.Symbol;

/**
 * 图形：几何与符号。toString() gives the geometry's WKT.
 */
public class Graphic {
	private final Geometry geometry;
	private final Symbol symbol;
	/**
	 * Only this flag changes after construction; the geometry and symbol cannot be replaced.
	 */
	private boolean visible = true;

	public Graphic(Geometry geometry, Symbol symbol) {
		this.geometry = geometry;
		this.symbol = symbol;
	}

	public Geometry getGeometry() {
		return geometry;
	}

	public Symbol getSymbol() {
		return symbol;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	@Override
	public String toString() {
		// String.valueOf prints "null" for a null geometry instead of throwing.
		return String.valueOf(geometry);
	}
}
