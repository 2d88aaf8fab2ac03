/*
 * Line symbol with a colour, a width and a style that defaults to SOLID. It writes these and the
 * inherited draggable flag as JSON.
 */
package com.zaltetia.android.maps.v3.symbol;

import org.json.JSONObject;

/** 简单线符号 
 */
public class SimpleLineSymbol extends LineSymbol {
	private static final long serialVersionUID = 1L;

	/**线样式：NULL 不绘制*/
	public enum STYLE {
		SOLID, NULL
	}

	private STYLE style = STYLE.SOLID;

	public SimpleLineSymbol(int color, float width) {
		// Sets LineSymbol's package-private fields directly, since both classes are in the same
		// package.
		this.color = color;
		this.width = width;
	}

	public STYLE getStyle() {
		return style;
	}

	/** 设置线样式 
	 * @return SimpleLineSymbol
	 */
	public SimpleLineSymbol setStyle(STYLE style) {
		this.style = style;
		return this;
	}

	@Override
	public String toJson() throws Exception {
		// The float width is written as a double, so 2.5f reads back as exactly 2.5.
		return new JSONObject().put("type", "SimpleLineSymbol").put("color", color).put("width", (double) width)
				.put("style", style.name()).put("draggable", draggable).toString();
	}
}
