/*
 * Shaped marker symbol whose width and height are both the given size. It has a colour, a shape
 * style and an optional outline. Its JSON is the shared marker keys plus these three.
 */
package com.zaltetia.android.maps.v3.symbol;

import org.json.JSONObject;

/** 简单标记符号，宽高均为 size 
 */
public class SimpleMarkerSymbol extends MarkerSymbol {
	private static final long serialVersionUID = 1L;

	/**标记形状*/
	public enum STYLE {
		CIRCLE, SQUARE, CROSS, DIAMOND, X
	}

	private int color;
	private STYLE style;
	/**边线，为null时不绘制边线*/
	private SimpleLineSymbol outline;

	public SimpleMarkerSymbol(int color, int size, STYLE style) {
		this.color = color;
		this.style = style;
		// The one size sets both sides, so 12 gives a 12 by 12 marker.
		setWidth(size);
		setHeight(size);
	}

	public int getColor() {
		return color;
	}

	public STYLE getStyle() {
		return style;
	}

	public SimpleLineSymbol getOutline() {
		return outline;
	}

	/** 设置边线 
	 * @return SimpleMarkerSymbol
	 */
	public SimpleMarkerSymbol setOutline(SimpleLineSymbol outline) {
		this.outline = outline;
		return this;
	}

	@Override
	public String toJson() throws Exception {
		// The outline is written as a nested object, or as JSON null while setOutline has not been
		// given one.
		return MarkerJson.of(this, "SimpleMarkerSymbol").put("color", color).put("style", style.name())
				.put("outline", outline == null ? JSONObject.NULL : new JSONObject(outline.toJson())).toString();
	}
}
