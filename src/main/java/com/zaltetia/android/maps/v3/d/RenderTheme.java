package com.zaltetia.android.maps.v3.d;

import a.a.b.g.e;
import a.a.b.g.f;

import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * Render themes bundled as class path resources.
 */
public enum RenderTheme implements e {
	/**
	 * Bundled EzMap render theme.
	 */
	EZMAPRENDERTHEME("/com/zaltetia/android/maps/v3/rendertheme/", "EzMapRenderTheme.xml");

	private final String fileName;
	private final String path;

	public static RenderTheme[] getValues() {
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
	public f a_6() {
		return null;
	}

	// Resource folder of the theme
	@Override
	public String a_7() {
		return this.path;
	}

	@Override
	public InputStream a() throws FileNotFoundException {
		// path must end with '/'. A missing resource yields null rather than
		// FileNotFoundException.
		return getClass().getResourceAsStream(this.path + this.fileName);
	}

}
