package com.zaltetia.android.maps.v3.symbol;

/** 线符号 
 */
public abstract class LineSymbol extends Symbol {
	private static final long serialVersionUID = 1L;

	/**颜色*/
	int color;
	/**线宽*/
	float width;

	/** 获取颜色 
	 * @return 颜色值
	 */
	public int getColor() {
		return color;
	}

	/** 获取线宽 
	 * @return 线宽
	 */
	public float getWidth() {
		return width;
	}
}
