package com.zaltetia.android.maps.v3.symbol;

/** Marker符号 
 */
public abstract class MarkerSymbol extends Symbol {
	/**
	 * Changing this value makes MarkerSymbol data serialized under the old value fail to
	 * deserialize.
	 */
	private static final long serialVersionUID = 1L;

	/**旋转角度：沿z轴的旋转角度*/
	float angle;
	/**水平方向占整个图标的值*/
	float anchorU;
	/**垂直方向占整个图标的值*/
	float anchorV;
	/**图标宽度*/
	float width;
	/**图标高度*/
	float height;
	/**用于控制在X轴上整图标在X上的偏移值*/
	float offsetX;
	/**用于控制在Y轴上整图标在Y上的偏移值*/
	float offsetY;
	/**标记面是否与地图面平行，默认否，即与当前视图垂直*/
	boolean flat = false;
	/**
	 * Defaults differ: flat starts false, perspective starts true.
	 */
	boolean perspective = true;
	
	/** 获取旋转角度：沿z轴的旋转角度
	 *  @return 旋转角度
	 */
	public float getAngle() {
		return angle;
	}

	/** 获取图标占横轴的放缩比例 
	 */
	public float getAnchorU() {
		return anchorU;
	}

	/** 获取图标占纵轴的放缩比例 
	 */
	public float getAnchorV() {
		return anchorV;
	}

	/** 获得图标宽度 
	 * @return 标记符号的宽度
	 */
	public float getWidth() {
		return width;
	}

	/** 获得图标高度 
	 * @return 标记符合的高度
	 */
	public float getHeight() {
		return height;
	}

	/** 获取在X轴上整图标在X上的偏移值 
	 * @return X上的偏移值
	 */
	public float getOffsetX() {
		return offsetX;
	}

	/** 获取在Y轴上整图标在Y上的偏移值 
	 * @return Y上的偏移值
	 */
	public float getOffsetY() {
		return offsetY;
	}

	/** 标记面是否与地图面平行，默认否，即与当前视图垂直 
	 * @return true：平行，false：垂直
	 */
	public boolean isFlat() {
		return flat;
	}

	/**X,Y透视,默认:true 
	 * @return true：透视，false：不透视
	 */
	public boolean isPerspective() {
		return perspective;
	}
	
	/**设置旋转角度：沿z轴的旋转角度 
	 * @param angle
	 * @return MarkerSymbol
	 */
	public MarkerSymbol setAngle(float angle){
		this.angle = angle;
		
		return this;
	}
	
	/** 设置图标显示的区域大小数值，取值限制在0到1之间。
	 * @param anchorU, 水平方向占整个图标的值
	 * @param anchorV, 垂直方向占整个图标的值
	 * @return MarkerSymbol
	 */
	public MarkerSymbol setAnchor(float anchorU,float anchorV){
		// Each anchor is clamped to 0..1, e.g. (-0.2, 1.5) is stored as (0, 1). NaN fails both
		// comparisons and is stored as given.
		if(anchorU < 0)
			anchorU = 0;
		if(anchorU > 1)
			anchorU = 1;
		if(anchorV < 0)
			anchorV = 0;
		if(anchorV > 1)
			anchorV = 1;
		this.anchorU = anchorU;
		this.anchorV = anchorV;
		
		return this;
	}
	
	/** 设置图标的宽度 
	 * @param width 标记符号的宽度
	 */
	protected void setWidth(float width){
		this.width = width;
	}
	
	/** 设置图标的高度 
	 * @param height 标记符合的高度
	 */
	protected void setHeight(float height){
		this.height = height;
	}
	
	/** 设置在X轴上整图标在X上的偏移值 
	 * @param offset X上的偏移值
	 * @return MarkerSymbol
	 */
	public MarkerSymbol setOffsetX(float offset){
		offsetX = offset;
		return this;
	}
	
	/** 设置在Y轴上整图标在Y上的偏移值
	 * @param offset Y上的偏移值
	 * @return MarkerSymbol
	 */
	public MarkerSymbol setOffsetY(float offset){
		offsetY = offset;
		return this;
	}
	
	/** 标记面是否与地图面平行，默认否，即与当前视图垂直
	 * @param flat true：平行，false：垂直
	 * @return MarkerSymbol
	 */
	public MarkerSymbol setFlat(boolean flat){
		this.flat = flat;
		return this;
	}
	
	/**X,Y透视,默认:true 
	 * @param perspective true：透视，false：不透视
	 * @return MarkerSymbol
	 */
	public MarkerSymbol setPerspective(boolean perspective){
		this.perspective = perspective;
		return this;
	}
	
	@Override
	public Object clone() {
		// Symbol.clone returns null when cloning fails; pass that null on instead of writing
		// fields into it.
		MarkerSymbol copySymbol = (MarkerSymbol)super.clone();
		if(copySymbol==null)
			return null;
		copySymbol.width = width;
		copySymbol.height = height;
		copySymbol.angle = angle;
		copySymbol.anchorU = anchorU;
		copySymbol.anchorV = anchorV;
		copySymbol.offsetX = offsetX;
		copySymbol.offsetY = offsetY;
		copySymbol.flat = flat;
		copySymbol.perspective = perspective;
		return copySymbol;
	}
}
