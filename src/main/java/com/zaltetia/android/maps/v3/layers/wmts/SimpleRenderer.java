package com.zaltetia.android.maps.v3.layers.wmts;

import a.a.a.c.i;

/**
 * Adds nothing to its base class; both constructor arguments pass straight through.
 */
public class SimpleRenderer extends a.a.b.d.f.a_2 {

	public SimpleRenderer(i this_source, boolean hitTestEnabled) {
		super(this_source, hitTestEnabled);
	}

}
