package com.zaltetia.android.maps.v3.symbol;

import com.zaltetia.android.maps.v3.MapViewHelper;

import java.io.Serializable;

/** 符号基类 
 */
public abstract class Symbol implements Serializable, Cloneable {
	private static final long serialVersionUID = 1L;

	/**是否能拖动*/
	protected boolean draggable;

	/** 是否能拖动 
	 * @return draggable，true：可拖动  ，false：不可拖动 
	 */
	public boolean isDraggable() {
		return draggable;
	}


	/**设置是否能拖动 
	 * @param draggable true：可拖动  ，false：不可拖动
	 * @return Symbol
	 */
	public Symbol setDraggable(boolean draggable) {
		this.draggable = draggable;
		return this;
	}
	
	/** 数据转换成Json字符串 
	 * @return 数据Json格式字符串
	 * @throws Exception
	 */
	public abstract String toJson() throws Exception;
	
	/** 数据拷贝 
	 * @return 拷贝的符号，失败时为null
	 */
	@Override
	public Object clone() {
		try {
			// Symbol implements Cloneable, so Object.clone does not throw here, but the checked
			// exception must still be caught.
			Symbol symbol = (Symbol)super.clone();
			symbol.draggable = draggable;
			return symbol;
		} catch (CloneNotSupportedException e) {
			// The trace is printed only in debug mode; otherwise the failure is silent and the
			// caller gets null.
			if(MapViewHelper.debug)
				e.printStackTrace();//内部错误调试信息
		}
		return null;
	}
}
