/*
 * Robolectric tests for the geometry and symbol classes. They cover Envelope growth, the WKT text
 * of the Geo geometries checked by the JTS reader, validity and emptiness, conversion from JTS
 * geometries, and the JSON and clone output of the symbols. They run under Robolectric because
 * Bitmap, Color and Paint are Android classes, and the picture and text symbols measure through
 * them.
 */
package com.zaltetia.android.maps.v3.geometry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.io.WKTReader;
import com.zaltetia.android.maps.v3.graphics.BitmapDescriptor;
import com.zaltetia.android.maps.v3.graphics.Circle;
import com.zaltetia.android.maps.v3.symbol.PictureMarkerSymbol;
import com.zaltetia.android.maps.v3.symbol.SimpleFillSymbol;
import com.zaltetia.android.maps.v3.symbol.SimpleLineSymbol;
import com.zaltetia.android.maps.v3.symbol.SimpleMarkerSymbol;
import com.zaltetia.android.maps.v3.symbol.TextSymbol;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GeometryAndSymbolsTest {

	@Test
	public void envelopesGrowOnlyByNonEmptyEnvelopes() {
		// A copy of an empty envelope stays empty, and expanding by null changes nothing.
		Envelope envelope = new Envelope(new Envelope());
		assertTrue(envelope.isEmpty());
		envelope.expandToInclude(null);
		assertTrue(envelope.isEmpty());
		// Corners are accepted in either order, so (5,6,1,2) becomes x 1..5 and y 2..6. Then
		// (-1,3,2,9) lowers xmin to -1, keeps ymin at 2 and raises ymax to 9.
		envelope.expandToInclude(new Envelope(5, 6, 1, 2));
		assertEquals(1, envelope.getxMin(), 0);
		assertEquals(6, envelope.getyMax(), 0);
		envelope.expandToInclude(new Envelope(-1, 3, 2, 9));
		assertEquals(-1, envelope.getxMin(), 0);
		assertEquals(2, envelope.getyMin(), 0);
		assertEquals(9, envelope.getyMax(), 0);
		assertTrue(new Envelope((Envelope) null).isEmpty());
	}

	@Test
	public void geometriesWriteWktThatJtsReads() throws Exception {
		// Three open points; rings and polygons close them by repeating the first one.
		Coordinate[] open = { new Coordinate(0, 0), new Coordinate(4, 0), new Coordinate(4, 3) };
		// Coordinates are printed as doubles, so -2 appears as -2.0.
		assertEquals("POINT (1.5 -2.0)", new GeoPoint(1.5, -2).toString());
		assertEquals("LINESTRING (0.0 0.0, 4.0 0.0, 4.0 3.0)", new GeoLineString(open).toString());
		assertEquals("LINEARRING (0.0 0.0, 4.0 0.0, 4.0 3.0, 0.0 0.0)", new GeoLinearRing(open).toString());
		GeoPolygon polygon = new GeoPolygon(new GeoLinearRing(open));
		assertEquals("POLYGON ((0.0 0.0, 4.0 0.0, 4.0 3.0, 0.0 0.0))", polygon.toString());
		// The polygon's coordinates are the three given points without the closing repeat, and the
		// collection adds the point's one coordinate for 4.
		assertEquals(3, polygon.getCoordinates().length);
		assertEquals("LINESTRING EMPTY", new GeoLineString(new Coordinate[0]).toString());
		GeometryCollection collection = new GeometryCollection(new Geometry[] { new GeoPoint(1, 1), polygon });
		assertEquals("GEOMETRYCOLLECTION (POINT (1.0 1.0), POLYGON ((0.0 0.0, 4.0 0.0, 4.0 3.0, 0.0 0.0)))",
				collection.toString());
		assertEquals(4, collection.getCoordinates().length);
		assertEquals(2, collection.getNumGeometries());

		WKTReader reader = new WKTReader();
		// JTS reads the polygon as the 4 by 3 right triangle, with area 6.
		assertEquals(6, reader.read(polygon.toString()).getArea(), 1e-9);
		// The circle polygon starts at the centre plus the radius on x, (3, 1). Its area is within
		// 0.1 of pi times 2 squared.
		String circle = new GeoCircle(new Coordinate(1, 1), 2).toString();
		assertTrue(circle.startsWith("POLYGON ((3.0 1.0, "));
		assertEquals(Math.PI * 4, reader.read(circle).getArea(), 0.1);
	}

	@Test
	public void validityAndEmptinessFollowTheCoordinates() {
		// A NaN or infinite coordinate makes a geometry invalid. A line with no coordinates is
		// empty, but a circle is not.
		assertTrue(new GeoPoint(1, 2).isValid());
		assertFalse(new GeoPoint(Double.NaN, 2).isValid());
		assertFalse(new GeoLineString(new Coordinate[] { new Coordinate(0, Double.POSITIVE_INFINITY) }).isValid());
		assertTrue(new GeoLineString(new Coordinate[0]).isEmpty());
		assertFalse(new GeoCircle(new Coordinate(0, 0), 1).isEmpty());
		// A 3-4-5 triangle gives distance 5.
		assertEquals(5, new Coordinate(0, 0).distance(new Coordinate(3, 4)), 0);
	}

	@Test
	public void jtsGeometriesBecomeLibraryGeometries() throws Exception {
		WKTReader reader = new WKTReader();
		// Each JTS type maps to its own class. An exterior ring becomes a GeoLinearRing, and a
		// buffered point becomes a GeoPolygon.
		assertEquals("POINT (1.0 2.0)", Geometry.fromJTSGeometry(reader.read("POINT (1 2)")).toString());
		assertEquals("LINESTRING (0.0 0.0, 1.0 1.0)",
				Geometry.fromJTSGeometry(reader.read("LINESTRING (0 0, 1 1)")).toString());
		Geometry polygon = Geometry.fromJTSGeometry(reader.read("POLYGON ((0 0, 2 0, 2 2, 0 0))"));
		assertTrue(polygon instanceof GeoPolygon);
		assertEquals("POLYGON ((0.0 0.0, 2.0 0.0, 2.0 2.0, 0.0 0.0))", polygon.toString());
		Geometry ring = Geometry.fromJTSGeometry(((com.vividsolutions.jts.geom.Polygon) reader
				.read("POLYGON ((0 0, 2 0, 2 2, 0 0))")).getExteriorRing());
		assertTrue(ring instanceof GeoLinearRing);
		Geometry buffered = Geometry.fromJTSGeometry(new GeometryFactory().createPoint(
				new com.vividsolutions.jts.geom.Coordinate(0, 0)).buffer(1));
		assertTrue(buffered instanceof GeoPolygon);
		// A multipoint becomes a collection whose parts are read by index, and null gives null.
		Geometry multi = Geometry.fromJTSGeometry(reader.read("MULTIPOINT ((1 1), (2 2))"));
		assertEquals(2, multi.getNumGeometries());
		assertEquals("POINT (2.0 2.0)", multi.getGeometryN(1).toString());
		assertNull(Geometry.fromJTSGeometry(null));
	}

	@Test
	public void symbolsWriteTheirFieldsAsJsonAndClone() throws Exception {
		// The NULL style is written by name, and clone keeps both style and width.
		SimpleLineSymbol line = new SimpleLineSymbol(Color.BLUE, 2.5f).setStyle(SimpleLineSymbol.STYLE.NULL);
		JSONObject json = new JSONObject(line.toJson());
		assertEquals("SimpleLineSymbol", json.getString("type"));
		assertEquals(Color.BLUE, json.getInt("color"));
		assertEquals(2.5, json.getDouble("width"), 0);
		assertEquals("NULL", json.getString("style"));
		SimpleLineSymbol copy = (SimpleLineSymbol) line.clone();
		assertEquals(SimpleLineSymbol.STYLE.NULL, copy.getStyle());
		assertEquals(2.5f, copy.getWidth(), 0);

		// The outline nests as an object, and without one the key holds JSON null.
		json = new JSONObject(new SimpleFillSymbol(Color.RED, line).toJson());
		assertEquals(Color.BLUE, json.getJSONObject("outline").getInt("color"));
		assertTrue(new JSONObject(new SimpleFillSymbol(Color.RED).toJson()).isNull("outline"));

		SimpleMarkerSymbol marker = new SimpleMarkerSymbol(Color.GREEN, 12, SimpleMarkerSymbol.STYLE.DIAMOND);
		// The test expects anchor V 2 to be written as 1, and the width 12 to come from the size.
		marker.setAnchor(0.5f, 2f);
		json = new JSONObject(marker.toJson());
		assertEquals("DIAMOND", json.getString("style"));
		assertEquals(12, json.getDouble("width"), 0);
		assertEquals(1, json.getDouble("anchorV"), 0);
		SimpleMarkerSymbol markerCopy = (SimpleMarkerSymbol) marker.clone();
		assertEquals(12, markerCopy.getHeight(), 0);
		assertEquals(0.5f, markerCopy.getAnchorU(), 0);

		// A 20 by 10 bitmap gives height 10 in the JSON.
		PictureMarkerSymbol picture = new PictureMarkerSymbol(
				new BitmapDescriptor(Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888)));
		assertEquals(10, new JSONObject(picture.toJson()).getDouble("height"), 0);

		// The text height equals the size 14. The width is measured by Paint, so only its sign is
		// checked.
		TextSymbol text = new TextSymbol("label", Color.BLACK, 14, Color.WHITE);
		json = new JSONObject(text.toJson());
		assertEquals("label", json.getString("text"));
		assertEquals(14, json.getDouble("size"), 0);
		assertEquals(14, text.getHeight(), 0);
		assertTrue(text.getWidth() > 0);

		// Circle(point, radius 3, fill yellow, outline black, width 2) is expected to build a
		// SimpleFillSymbol and a GeoCircle. The graphic's text is the geometry's WKT.
		Circle circle = new Circle(new GeoPoint(1, 2), 3, Color.YELLOW, Color.BLACK, 2);
		SimpleFillSymbol fill = (SimpleFillSymbol) circle.getSymbol();
		assertEquals(Color.YELLOW, fill.getColor());
		assertEquals(Color.BLACK, fill.getOutline().getColor());
		assertEquals(2, fill.getOutline().getWidth(), 0);
		assertEquals(3, ((GeoCircle) circle.getGeometry()).getRadius(), 0);
		assertEquals(circle.getGeometry().toString(), circle.toString());
	}
}
