/*
 * A mapsforge tile Job that adds nothing of its own and only passes its tile and alpha flag on to
 * Job.
 */
package com.zaltetia.android.maps.v3.layers.wmts;

import org.mapsforge.core.model.Tile;
import org.mapsforge.map.layer.queue.Job;

public class SimpleRenderer extends Job {

	public SimpleRenderer(Tile tile, boolean hasAlpha) {
		super(tile, hasAlpha);
	}

}
