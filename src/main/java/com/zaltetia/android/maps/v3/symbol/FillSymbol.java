/*
 * Abstract Symbol base for area fills, which SimpleFillSymbol extends.
 */
package com.zaltetia.android.maps.v3.symbol;

/** 填充符号 
 */
public abstract class FillSymbol extends Symbol {
	private static final long serialVersionUID = 1L;
}
