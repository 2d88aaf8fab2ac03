/*
 * Text marker symbol whose width is the measured width of its text at the given size, and whose
 * height is the size itself. Its JSON adds the text, colours and size to the shared marker keys.
 */
package com.zaltetia.android.maps.v3.symbol;

import android.graphics.Paint;

/** 文本符号，宽高取自文字在 size 字号下的尺寸 
 */
public class TextSymbol extends MarkerSymbol {
	private static final long serialVersionUID = 1L;

	private String text;
	private int color;
	private float size;
	/**文字背景（描边）颜色*/
	private int bgColor;

	public TextSymbol(String text, int color, float size, int bgColor) {
		this.text = text;
		this.color = color;
		this.size = size;
		this.bgColor = bgColor;
		// A new Paint at this text size measures the string's advance width in pixels. The height
		// is simply the size, not the font's ascent plus descent.
		Paint paint = new Paint();
		paint.setTextSize(size);
		setWidth(paint.measureText(text));
		setHeight(size);
	}

	public String getText() {
		return text;
	}

	public int getColor() {
		return color;
	}

	public float getSize() {
		return size;
	}

	public int getBgColor() {
		return bgColor;
	}

	@Override
	public String toJson() throws Exception {
		return MarkerJson.of(this, "TextSymbol").put("text", text).put("color", color).put("size", (double) size)
				.put("bgColor", bgColor).toString();
	}
}
