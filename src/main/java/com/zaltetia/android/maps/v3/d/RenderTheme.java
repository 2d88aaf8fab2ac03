/*
 * Declares render themes loaded from the class path, each a folder and a file name joined to form
 * the resource path. The folder also serves as the relative path prefix for the theme, and no
 * style menu callback is given.
 */
package com.zaltetia.android.maps.v3.d;

import org.mapsforge.map.rendertheme.XmlRenderTheme;
import org.mapsforge.map.rendertheme.XmlRenderThemeMenuCallback;

import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * Render themes bundled as class path resources.
 */
public enum RenderTheme implements XmlRenderTheme {
	/**
	 * Bundled EzMap render theme.
	 */
	EZMAPRENDERTHEME("/com/zaltetia/android/maps/v3/rendertheme/", "EzMapRenderTheme.xml");

	private final String fileName;
	private final String path;

	public static RenderTheme[] getValues() {
		// Returns a copy, so callers can change the array without touching the enum.
		return values().clone();
	}

	public static RenderTheme fromName(String name) {
		// Enum.valueOf throws IllegalArgumentException for an unknown name and
		// NullPointerException for null.
		return valueOf(RenderTheme.class, name);
	}

	private RenderTheme(String path, String fileName) {
		this.path = path;
		this.fileName = fileName;
	}

	@Override
	public XmlRenderThemeMenuCallback getMenuCallback() {
		return null;
	}

	// Resource folder of the theme
	@Override
	public String getRelativePathPrefix() {
		return this.path;
	}

	@Override
	public InputStream getRenderThemeAsStream() throws FileNotFoundException {
		// The leading slash makes the path absolute on the class path; a missing resource yields
		// null rather than an exception.
		return getClass().getResourceAsStream(this.path + this.fileName);
	}

}
