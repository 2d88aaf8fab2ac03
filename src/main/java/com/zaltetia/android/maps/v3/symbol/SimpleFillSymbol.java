/*
 * Area fill symbol holding a colour, a style that defaults to SOLID, and an optional line outline.
 * Its JSON nests the outline's own JSON inside it. The getters and the chainable setStyle give
 * callers such as the Circle graphic access to these values.
 */
package com.zaltetia.android.maps.v3.symbol;

import org.json.JSONObject;

/** 简单填充符号 
 */
public class SimpleFillSymbol extends FillSymbol {
	private static final long serialVersionUID = 1L;

	/**填充样式：NULL 不填充*/
	public enum STYLE {
		SOLID, NULL
	}

	private int color;
	private STYLE style = STYLE.SOLID;
	/**边线，为null时不绘制边线*/
	private LineSymbol outline;

	public SimpleFillSymbol(int color) {
		this(color, null);
	}

	public SimpleFillSymbol(int color, LineSymbol outline) {
		this.color = color;
		this.outline = outline;
	}

	public int getColor() {
		return color;
	}

	public STYLE getStyle() {
		return style;
	}

	/** 设置填充样式 
	 * @return SimpleFillSymbol
	 */
	public SimpleFillSymbol setStyle(STYLE style) {
		this.style = style;
		return this;
	}

	public LineSymbol getOutline() {
		return outline;
	}

	@Override
	public String toJson() throws Exception {
		// The outline's JSON string is parsed back into a nested object. Without an outline the
		// key is still written, as JSON null, so readers can test it with isNull.
		return new JSONObject().put("type", "SimpleFillSymbol").put("color", color).put("style", style.name())
				.put("outline", outline == null ? JSONObject.NULL : new JSONObject(outline.toJson()))
				.put("draggable", draggable).toString();
	}
}
