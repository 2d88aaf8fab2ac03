/*
 * Writes the marker fields shared by the marker symbols into a new JSON object under the given
 * type, with the numbers as doubles. It returns the open JSONObject, not a string, so each marker
 * symbol can chain its own keys before calling toString.
 */
package com.zaltetia.android.maps.v3.symbol;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The MarkerSymbol fields every marker symbol writes into its JSON.
 */
final class MarkerJson {
	private MarkerJson() {
	}

	static JSONObject of(MarkerSymbol symbol, String type) throws JSONException {
		return new JSONObject().put("type", type).put("width", (double) symbol.width)
				.put("height", (double) symbol.height).put("angle", (double) symbol.angle)
				.put("anchorU", (double) symbol.anchorU).put("anchorV", (double) symbol.anchorV)
				.put("offsetX", (double) symbol.offsetX).put("offsetY", (double) symbol.offsetY)
				.put("flat", symbol.flat).put("perspective", symbol.perspective)
				.put("draggable", symbol.draggable);
	}
}
