/*
 * Downloads a WMTS GetCapabilities document and turns it into an in-memory model of layers and
 * tile matrix sets. fromUrl builds the request URL, fetches and decodes the bytes, and hands the
 * text to CapabilitiesParser. CapabilitiesParser walks the XML with one pull parser that all its
 * methods share. Each parseX method starts at the current start tag and consumes events up to its
 * own end tag. It returns an object, or null when a required identifier is missing, and the caller
 * resumes right after that element. Layers and tile matrix sets end up keyed by identifier in the
 * two maps, and dump renders them as text.
 */
package com.zaltetia.android.maps.v3.layers.wmts;

import com.zaltetia.android.maps.v3.MapViewHelper;
import com.zaltetia.android.maps.v3.g.IoUtils;
import com.zaltetia.android.maps.v3.g.MapConstants;
import com.zaltetia.android.maps.v3.geometry.Envelope;
import com.zaltetia.android.maps.v3.geometry.GeoPoint;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class WmtsCapabilities {
	/**
	 * Layers keyed by identifier, in document order. A later layer with the same identifier
	 * replaces the value but keeps the first one's position.
	 */
	LinkedHashMap<String, Layer> layers = new LinkedHashMap<String, Layer>();
	/**
	 * Tile matrix sets keyed by identifier. Because this is a HashMap, dump lists them in no fixed
	 * order.
	 */
	Map<String, TileMatrixSet> tileMatrixSets = new HashMap<String, TileMatrixSet>();
	/**
	 * Taken from the Capabilities version attribute, or "1.0.0" when that attribute is absent. It
	 * stays null until a Capabilities element is seen.
	 */
	String version;
	/**
	 * Package-private, so outside this package an instance comes only from fromUrl.
	 */
	WmtsCapabilities() {
	}
	
	/**
	 * Returns null when url is null, when the download yields no bytes, or when decoding or
	 * parsing fails. Exceptions are swallowed and printed only when MapViewHelper.debug is set.
	 */
	public static WmtsCapabilities fromUrl(String url) {
		WmtsCapabilities ret = null;
		if (url != null) {
			// A url "base" becomes "base?SERVICE=WMTS&REQUEST=GetCapabilities", and "base?key=k"
			// becomes "base?key=k&SERVICE=WMTS&REQUEST=GetCapabilities".
			if (!url.endsWith("?") && !url.endsWith("&")) {
				url += url.contains("?") ? "&" : "?";
			}
			url += "SERVICE=WMTS&REQUEST=GetCapabilities";
			byte[] rawData = IoUtils.downloadBytes(url, false);
			if (rawData != null) { 
				try {
					// The bytes are decoded with MapConstants.CHARSET_UTF8 whatever encoding the
					// XML prolog declares, because the parser receives a String and not a byte
					// stream.
					String result = new String(rawData, MapConstants.CHARSET_UTF8);
					CapabilitiesParser parser = new CapabilitiesParser();
					// parse also returns null for empty text or malformed XML, so ret stays null
					// in those cases too.
					ret = parser.parse(result);
				} catch (Exception e) {
					if (MapViewHelper.debug) {
						e.printStackTrace();
					}
				}
			}
		}
		return ret;
	}
	
	/**
	 * Builds a listing with CRLF line ends. It holds the version, each layer's identifier, styles
	 * and formats, then each tile matrix set with its matrices' scale, corner, tile size and
	 * matrix size. Bounding boxes and tile matrix set links are not printed.
	 */
	public String dump() {
		StringBuilder result = new StringBuilder();
		result.append("++++++WMTS capabilites++++++ \r\n");
		result.append("version: " + version + "\r\n");
		result.append("begin dump layers========>\r\n");
		for (String key : layers.keySet()) {
			result.append("layer.identifier : " + layers.get(key).identifier + "\r\n");
			for (Style style : layers.get(key).styles) {
				result.append("layer.style.identifier: " + style.identifier + "    ");
				result.append("layer.style.isDefault : " + style.isDefault + "\r\n");
			}
			for (String format : layers.get(key).formats) {
				result.append("layer.format.identifier: " + format + "\r\n");
			}
		}
		result.append("end dump layers========>\r\n");
		result.append("begin dump tileMatrixSets========>\r\n");
		for (String key : tileMatrixSets.keySet()) {
			result.append("tileMatrixSet.identifier : " + tileMatrixSets.get(key).identifier + "\r\n");
			result.append("tileMatrixSet.SupportedCRS : " + tileMatrixSets.get(key).supportedCRS + "\r\n");
			for (TileMatrix matrix : tileMatrixSets.get(key).tileMatrices) {
				result.append("tileMatrix.identifier : " + matrix.identifier + "\r\n");
				result.append("tileMatrix.scaleDenominator : " + matrix.scaleDenominator + "\r\n");
				result.append("tileMatrix.topLeftCorner : " + matrix.topLeftCorner.toString() + "\r\n");
				result.append("tileMatrix.tileWidth : " + matrix.tileWidth + "    tileMatrix.tileHeight : " + matrix.tileHeight + "\r\n");
				result.append("tileMatrix.matrixWidth : " + matrix.matrixWidth + "    tileMatrix.matrixHeight : " + matrix.matrixHeight + "\r\n");
			}
		}
		result.append("end dump tileMatrixSets========>\r\n");		
		return result.toString();
	}
	/**
	 * One matrix of a tile matrix set: its scale denominator, its top-left corner with the axes as
	 * parseTileMatrix leaves them, its tile size and its matrix size in tiles.
	 */
	static class TileMatrix {
		String identifier;
		double scaleDenominator;
		GeoPoint topLeftCorner;
		int tileWidth, tileHeight, matrixWidth, matrixHeight;		
	}
	
	static class TileMatrixSet {
		String identifier;
		Envelope boundingBox;
		String supportedCRS;
		List<TileMatrix> tileMatrices;
		public TileMatrixSet() {
			tileMatrices = new LinkedList<TileMatrix>();
		}		
	}
	
	/**
	 * The limits of one TileMatrixLimits entry; tileMatrixSet holds the identifier of the TileMatrix
	 * it bounds.
	 */
	static class TileMatrixSetLimits {
		String tileMatrixSet;
		int minTileRow, maxTileRow, minTileCol, maxTileCol;			
	}
	
	/**
	 * A layer's reference to a tile matrix set by identifier, with optional per-matrix limits
	 * keyed by TileMatrix identifier.
	 */
	static class TileMatrixSetLink {
		String tileMatrixSet;
		Map<String, TileMatrixSetLimits> limits;
		public TileMatrixSetLink() {
			limits = new HashMap<String, TileMatrixSetLimits>();			
		}		
	}

	/**
	 * A layer as read by parseLayer. handleStartElement stores it only when an identifier was
	 * found.
	 */
	static class Layer {
		String identifier;
		Envelope wgs84BoundingBox;
		List<Envelope> boundingBoxes;
		List<Style> styles;
		List<String> formats;
		List<TileMatrixSetLink> tileMatrixSetLinks;
		Style defaultStyle;
		public Layer() {
			boundingBoxes = new ArrayList<Envelope>();
			styles = new ArrayList<Style>();
			formats = new ArrayList<String>();
			tileMatrixSetLinks = new ArrayList<TileMatrixSetLink>();
		}		
		
		// the first style marked as default, otherwise the first style
		Style getDefaultStyle() {
			if (defaultStyle == null) {
				// Computed once and cached. A layer without styles has none.
				if (styles.isEmpty())
					return null;
				// Starts from the first style and moves to the first one marked default, if any.
				// For example, styles a, b (default), c (default) give b, and a, b with no default
				// give a.
				defaultStyle = styles.get(0);
				for (Style style : styles) {
					if (style.isDefault) {
						defaultStyle = style;
						break;
					}
				}
			}
			return defaultStyle;
		}
	}
	
	static class Style {
		String identifier;
		boolean isDefault;
	}	

	/**
	 * Holds the state its methods share: the pull parser, the model being filled and the last
	 * element name. Each parse call replaces all of it, so one instance can serve calls one after
	 * another but not at the same time.
	 */
	static class CapabilitiesParser {
		WmtsCapabilities capabilities;
		XmlPullParser parser;
		String elementName;
	
		/**
		 * Runs the top-level event loop and sends start tags to handleStartElement. The nested
		 * parsers advance the same parser, so after one returns, next() continues after the
		 * element it consumed. Null or empty text gives null, and any exception throws away the
		 * partial model and gives null.
		 */
		WmtsCapabilities parse(String result) {
			if (result != null && result.length() > 0) {
				try {
					parser = new KXmlParser();
					StringReader sr = new StringReader(result);
					parser.setInput(sr);
					int eventType = parser.getEventType();
					capabilities = new WmtsCapabilities();
					do {
						switch (eventType) {
						case XmlPullParser.START_DOCUMENT:
							break;
						case XmlPullParser.START_TAG:
							handleStartElement();
							break;
						case XmlPullParser.END_TAG:
							handleEndElement();
							break;
						}
	
						eventType = parser.next();
					} while (eventType != XmlPullParser.END_DOCUMENT);
	
					finish();
				} catch (Exception e) {
					if (MapViewHelper.debug) {
						e.printStackTrace();
					}
					return null;
				}
				return capabilities;
			}
			return null;
		}
	
		void handleStartElement() throws XmlPullParserException, IOException {
			// Capabilities and Layer are matched by exact name, while tile matrix sets are matched
			// by suffix. Elements inside a Layer never reach this method because parseLayer
			// consumes them, including the TileMatrixSet inside a TileMatrixSetLink.
			elementName = parser.getName();
			if ("Capabilities".equals(elementName)) {
				capabilities.version = parser.getAttributeValue(parser.getNamespace(), "version");
				if (capabilities.version == null) {
					capabilities.version = "1.0.0";
				}
			} else if ("Layer".equals(elementName)) {
				Layer layer = parseLayer();
				if (layer != null && layer.identifier != null) {
					capabilities.layers.put(layer.identifier, layer);
				}
			} else if (elementName.endsWith("TileMatrixSet")) {
				TileMatrixSet tileMatrixSet = parseTileMatrixSet();
				if (tileMatrixSet != null) {
					// A repeated identifier replaces the earlier set.
					capabilities.tileMatrixSets.put(tileMatrixSet.identifier, tileMatrixSet);
				}
			}
		}
	
		void handleEndElement() throws XmlPullParserException {
			
		}
	
		void finish() {
		}
		
		/**
		 * Called with the parser on the Layer start tag; it reads children until the first Layer
		 * end tag and leaves the parser there. Names are matched by suffix, so prefixed forms such
		 * as ows:Identifier also match. The test order matters: InfoFormat must stay ahead of
		 * Format, since the Format test would also match it. Returns null when no direct
		 * Identifier was found or the document ends first.
		 */
		Layer parseLayer() throws XmlPullParserException, IOException {
			// The depth of the Layer element: its own Identifier is a direct child.
			int depth = parser.getDepth();
			Layer layer = null;
			Style style = null;
			String format = null;
			TileMatrixSetLink tileMatrixSetLink = null;
			layer = new Layer();
			int eventType = parser.getEventType();
			do {
				elementName = parser.getName();
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					// Style and TileMatrixSetLink children are read by their own parsers, and only
					// a direct Identifier child names the layer, so the Identifier of a Dimension
					// never overwrites it.
					if (elementName.endsWith("Identifier") && parser.getDepth() == depth + 1) {
						// nextText moves the parser to this element's end tag, so the loop's
						// next() resumes after it. The same holds for every nextText call below.
						layer.identifier = parser.nextText();
					} else if (elementName.endsWith("WGS84BoundingBox")) {
						// bounding boxes are not parsed
					} else if (elementName.endsWith("BoundingBox")) {
						// bounding boxes are not parsed
					} else if (elementName.endsWith("Style")) {
						style = parseStyle();
						if (style != null) {
							layer.styles.add(style);
						}
					} else if (elementName.endsWith("InfoFormat")) {
						// feature info formats are not tile formats
					} else if (elementName.endsWith("Format")) {
						// Each Format element adds one entry, duplicates included.
						format = parser.nextText();
						if (format != null) {
							layer.formats.add(format);
						}
					} else if (elementName.endsWith("TileMatrixSetLink")) {
						tileMatrixSetLink = parseTileMatrixSetLink();
						if (tileMatrixSetLink != null) {
							layer.tileMatrixSetLinks.add(tileMatrixSetLink);
						}
					}
					break;
				case XmlPullParser.END_TAG:
					if ("Layer".equals(elementName)) {
						if (layer.identifier != null) {
							// Fills the defaultStyle cache before the layer is handed back.
							layer.getDefaultStyle();
							return layer;
						} else {
							return null;
						}
					}
					break;
				}
				eventType = parser.next();
			} while (eventType != XmlPullParser.END_DOCUMENT);
			return null;
		}
		
		Style parseStyle() throws XmlPullParserException, IOException {
			Style style = new Style();
			int eventType = parser.getEventType();
			do {
				elementName = parser.getName();
				switch (eventType) {
				case XmlPullParser.START_TAG:
					if (elementName.endsWith("Style")) {
						// Boolean.parseBoolean gives true only for the text "true" in any case. A
						// missing attribute or any other value gives false.
						style.isDefault = Boolean.parseBoolean(parser.getAttributeValue(parser.getNamespace(), "isDefault"));
					} else if (elementName.endsWith("Identifier")) {
						// Takes the text of any element ending in Identifier, so a later one
						// overwrites an earlier one.
						style.identifier = parser.nextText();
					}
					break;
				case XmlPullParser.END_TAG:
					// Only an exact Style end tag ends the style, and a style without an
					// identifier is dropped.
					if ("Style".equals(elementName)) {
						if (style.identifier != null) {
							return style;
						} else {
							return null;
						}
					}						
					break;
				}
				eventType = parser.next();
			} while (eventType != XmlPullParser.END_DOCUMENT);
			return null;
		}
		
		/**
		 * Called on the TileMatrixSetLink start tag. The text of the element ending in
		 * TileMatrixSet names the linked set, and a link without one returns null. A
		 * TileMatrixSetLimits container matches no branch, so only its TileMatrixLimits children
		 * are read.
		 */
		TileMatrixSetLink parseTileMatrixSetLink() throws XmlPullParserException, IOException {
			TileMatrixSetLink tileMatrixSetLink = new TileMatrixSetLink();
			int eventType = parser.getEventType();
			TileMatrixSetLimits tileMatrixSetLimits = null;
			do { 
				elementName = parser.getName();
				switch (eventType) {
				case XmlPullParser.START_TAG:
					if (elementName.endsWith("TileMatrixSetLink")) {
						// the link element itself carries no value
					} else if (elementName.endsWith("TileMatrixSet")) {
						tileMatrixSetLink.tileMatrixSet = parser.nextText();
					} else if (elementName.endsWith("TileMatrixLimits")) {
						tileMatrixSetLimits = parseTileMatrixSetLimits();
						if (tileMatrixSetLimits != null) {
							// Limits are keyed by the TileMatrix they bound; a repeated name
							// replaces the earlier entry.
							tileMatrixSetLink.limits.put(tileMatrixSetLimits.tileMatrixSet, tileMatrixSetLimits);
						}
					}
					break;
				case XmlPullParser.END_TAG:
					if ("TileMatrixSetLink".equals(elementName)) {
						if (tileMatrixSetLink.tileMatrixSet != null) {
							return tileMatrixSetLink;
						} else {
							return null;
						}
					}
					break;
				}	
				eventType = parser.next();
			} while (eventType != XmlPullParser.END_DOCUMENT);
			return null;
		}

		/**
		 * Called on a TileMatrixLimits start tag; it returns the limits only if a TileMatrix name
		 * is set at the end tag. Integer.parseInt rejects surrounding whitespace, so a value
		 * written as " 3" counts as a failure. Limits that are absent stay 0.
		 */
		TileMatrixSetLimits parseTileMatrixSetLimits() throws XmlPullParserException, IOException {
			TileMatrixSetLimits tileMatrixSetLimits = new TileMatrixSetLimits();	
			int eventType = parser.getEventType();
			do { 
				elementName = parser.getName();
				switch (eventType) {
				case XmlPullParser.START_TAG:
					if (elementName.endsWith("TileMatrixLimits")) {
						// the limits element itself carries no value
					} else if (elementName.endsWith("TileMatrix")) {
						tileMatrixSetLimits.tileMatrixSet = parser.nextText();
					} else if (elementName.endsWith("MinTileRow")) {
						// A number that fails to parse clears tileMatrixSet, so the limits entry
						// is dropped at its end tag; a TileMatrix element after it sets the
						// name again.
						try {
							tileMatrixSetLimits.minTileRow = Integer.parseInt(parser.nextText());
						} catch (Exception e) {
							tileMatrixSetLimits.tileMatrixSet = null;
						}
					} else if (elementName.endsWith("MaxTileRow")) {
						try {
							tileMatrixSetLimits.maxTileRow = Integer.parseInt(parser.nextText());
						} catch (Exception e) {
							tileMatrixSetLimits.tileMatrixSet = null;
						}
					} else if (elementName.endsWith("MinTileCol")) {
						try {
							tileMatrixSetLimits.minTileCol = Integer.parseInt(parser.nextText());
						} catch (Exception e) {
							tileMatrixSetLimits.tileMatrixSet = null;
						}
					} else if (elementName.endsWith("MaxTileCol")) {
						try {
							tileMatrixSetLimits.maxTileCol = Integer.parseInt(parser.nextText());
						} catch (Exception e) {
							tileMatrixSetLimits.tileMatrixSet = null;
						}
					}
					break;
				case XmlPullParser.END_TAG:
					if ("TileMatrixLimits".equals(elementName)) {
						if (tileMatrixSetLimits.tileMatrixSet != null) {
							return tileMatrixSetLimits;
						} else {
							return null;
						}
					}
					break;
				}	
				eventType = parser.next();
			} while (eventType != XmlPullParser.END_DOCUMENT);
			return null;
		}
	
		/**
		 * Called on a start tag whose name ends in TileMatrixSet. The set's own Identifier is read
		 * here, while parseTileMatrix consumes each TileMatrix child together with its
		 * identifiers. The set is kept only when it has both an identifier and a SupportedCRS.
		 */
		TileMatrixSet parseTileMatrixSet() throws XmlPullParserException, IOException {
			TileMatrixSet tileMatrixSet = new TileMatrixSet();
			int eventType = parser.getEventType();
			do { 
				elementName = parser.getName();
				switch (eventType) {
				case XmlPullParser.START_TAG:
					if (elementName.endsWith("Identifier")) {
						tileMatrixSet.identifier = parser.nextText();
					} else if (elementName.endsWith("SupportedCRS")) {
						tileMatrixSet.supportedCRS = parser.nextText();
					} else if (elementName.endsWith("BoundingBox")) {
						// bounding boxes are not parsed
					} else if (elementName.endsWith("TileMatrix")) {
						TileMatrix tileMatrix = parseTileMatrix();
						if (tileMatrix != null) {
							tileMatrixSet.tileMatrices.add(tileMatrix);
						}
					}
					break;
				case XmlPullParser.END_TAG:
					if ("TileMatrixSet".equals(elementName)) {
						if (tileMatrixSet.identifier != null && tileMatrixSet.supportedCRS != null) {
							return tileMatrixSet;
						} else {
							return null;
						}
					}
					break;
				}	
				eventType = parser.next();
			} while (eventType != XmlPullParser.END_DOCUMENT);
			return null;
		}
		
		/**
		 * Called on a TileMatrix start tag. A value that fails to parse clears the identifier,
		 * which drops the matrix at its end tag unless a later Identifier element sets it again.
		 * Values that are absent stay 0, and the corner stays null.
		 */
		TileMatrix parseTileMatrix() throws XmlPullParserException, IOException {
			TileMatrix tileMatrix	= new TileMatrix();	
			int eventType = parser.getEventType();
			do { 
				elementName = parser.getName();
				switch (eventType) {
				case XmlPullParser.START_TAG:
					if (elementName.endsWith("Style")) {
						// style elements are skipped
					} else if (elementName.endsWith("Identifier")) {
						tileMatrix.identifier = parser.nextText();
					} else if (elementName.endsWith("ScaleDenominator")) {
						try {
							tileMatrix.scaleDenominator = Double.parseDouble(parser.nextText());
						} catch (Exception e) {
							tileMatrix.identifier = null;
						}
					} else if (elementName.endsWith("TopLeftCorner")) {
						try {
							// Splits on single spaces, so two spaces between the values leave an
							// empty string in xy[1]. That fails to parse and drops the matrix, and
							// so does a text with fewer than two values.
							String[] xy = parser.nextText().trim().split(" ");
							double first = Double.parseDouble(xy[0]);
							double second = Double.parseDouble(xy[1]);
							// A pair of degrees in latitude, longitude order is turned to longitude,
							// latitude: the value with the larger magnitude goes first. Projected
							// corners, in metres, stay in the order written.
							if (Math.abs(first) < Math.abs(second) && Math.abs(first) <= 90 && Math.abs(second) <= 180) {
								double tmp = first;
								first = second;
								second = tmp;
							}
							tileMatrix.topLeftCorner = new GeoPoint(first, second);
						} catch (Exception e) {
							tileMatrix.identifier = null;
						}
					} else if (elementName.endsWith("TileWidth")) {
						try {
							tileMatrix.tileWidth = Integer.parseInt(parser.nextText());
						} catch (Exception e) {
							tileMatrix.identifier = null;
						}
					} else if (elementName.endsWith("TileHeight")) {
						try {
							tileMatrix.tileHeight = Integer.parseInt(parser.nextText());
						} catch (Exception e) {
							tileMatrix.identifier = null;
						}
					} else if (elementName.endsWith("MatrixWidth")) {
						try {
							tileMatrix.matrixWidth = Integer.parseInt(parser.nextText());
						} catch (Exception e) {
							tileMatrix.identifier = null;
						}
					} else if (elementName.endsWith("MatrixHeight")) {
						try {
							tileMatrix.matrixHeight = Integer.parseInt(parser.nextText());
						} catch (Exception e) {
							tileMatrix.identifier = null;
						}
					}
					break;
				case XmlPullParser.END_TAG:
					if ("TileMatrix".equals(elementName)) {
						if (tileMatrix.identifier != null) {
							return tileMatrix;
						} else {
							return null;
						}
					}
					break;
				}	
				eventType = parser.next();
			} while (eventType != XmlPullParser.END_DOCUMENT);
			return null;
		}
	}
}
