/*
 * Exercises the helpers around the WMTS layer: capabilities parsing, the linear degree projection,
 * drawable and SQLite utilities, file and HTTP input, and the bundled render theme and version
 * text. Tests that touch the network start a local MapServiceServer in try-with-resources, so it
 * stops even when an assertion fails, and then read back the requests it recorded. Robolectric
 * supplies the Android resources, SQLite and graphics classes.
 * AndroidGraphicFactory.createInstance runs before any tile is decoded or any render theme is
 * built.
 */
package com.zaltetia.android.maps.v3.layers.wmts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;

import com.zaltetia.android.maps.v3.c.MercatorProjection;
import com.zaltetia.android.maps.v3.c.SpatialTransform;
import com.zaltetia.android.maps.v3.d.RenderTheme;
import com.zaltetia.android.maps.v3.e.NullTileSource;
import com.zaltetia.android.maps.v3.f.CompositeTileStore;
import com.zaltetia.android.maps.v3.g.DrawableUtils;
import com.zaltetia.android.maps.v3.g.IoUtils;
import com.zaltetia.android.maps.v3.geometry.Envelope;
import com.zaltetia.android.maps.v3.layers.ezmap.tilesource.EzMapTileSource;
import com.zaltetia.android.maps.v3.version.Version;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.core.model.Tile;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.model.DisplayModel;
import org.mapsforge.map.rendertheme.ExternalRenderTheme;
import org.mapsforge.map.rendertheme.InternalRenderTheme;
import org.mapsforge.map.rendertheme.rule.RenderThemeHandler;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.MapServiceServer;

@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {

	@Test
	public void capabilitiesAreParsedFromTheService() throws Exception {
		try (MapServiceServer server = new MapServiceServer("a", "b", "c")) {
			WmtsCapabilities capabilities = WmtsCapabilities.fromUrl(server.url("/wmts"));
			assertEquals("1.0.0", capabilities.version);
			// The server lists layers a, b, c in that order, so this expects the parsed layer map
			// to keep document order.
			assertArrayEquals(new String[] { "a", "b", "c" }, capabilities.layers.keySet().toArray());
			WmtsCapabilities.Layer b = capabilities.layers.get("b");
			assertEquals("b-style", b.defaultStyle.identifier);
			assertEquals("image/png", b.formats.get(0));
			assertEquals("grid", b.tileMatrixSetLinks.get(0).tileMatrixSet);
			WmtsCapabilities.TileMatrix matrix = capabilities.tileMatrixSets.get("grid").tileMatrices.get(0);
			// The server sends TopLeftCorner "90 -180" under EPSG:4326, yet x is expected as -180
			// and y as 90. The parser swaps the axes for that CRS, while the EPSG:32650 corner
			// below keeps its order.
			assertEquals(-180, matrix.topLeftCorner.getX(), 0);
			assertEquals(90, matrix.topLeftCorner.getY(), 0);
			assertEquals(2, matrix.matrixWidth);
			String dump = capabilities.dump();
			// Dump lines end in CRLF, and each matched entry must include that terminator.
			assertTrue(dump.contains("layer.identifier : c\r\n"));
			assertTrue(dump.contains("tileMatrixSet.SupportedCRS : EPSG:4326\r\n"));

			// An extra query parameter on the capabilities URL still yields a parsed document.
			assertEquals("1.0.0", WmtsCapabilities.fromUrl(server.url("/wmts?key=k")).version);
			assertNull(WmtsCapabilities.fromUrl(null));
			// A null URL and a 404 reply both give null. Truncated XML gives a document with no
			// layers, and an empty string gives null.
			assertNull(WmtsCapabilities.fromUrl(server.url("/missing/")));
			assertTrue(new WmtsCapabilities.CapabilitiesParser().parse("<Capabilities><Layer>").layers.isEmpty());
			assertNull(new WmtsCapabilities.CapabilitiesParser().parse(""));
		}

		WmtsCapabilities parsed = new WmtsCapabilities.CapabilitiesParser().parse("<Capabilities><Contents><Layer>"
				+ "<ows:Identifier>roads</ows:Identifier><Style><ows:Identifier>s</ows:Identifier></Style>"
				+ "<Format>image/png</Format>"
				+ "<Dimension><ows:Identifier>time</ows:Identifier><Value>2026</Value></Dimension>"
				+ "<TileMatrixSetLink><TileMatrixSet>utm</TileMatrixSet><TileMatrixSetLimits>"
				+ "<TileMatrixLimits><TileMatrix>0</TileMatrix><MinTileRow>0</MinTileRow><MaxTileRow>1</MaxTileRow>"
				+ "<MinTileCol>0</MinTileCol><MaxTileCol>2</MaxTileCol></TileMatrixLimits>"
				+ "<TileMatrixLimits><TileMatrix>1</TileMatrix><MinTileRow>1</MinTileRow><MaxTileRow>3</MaxTileRow>"
				+ "<MinTileCol>0</MinTileCol><MaxTileCol>5</MaxTileCol></TileMatrixLimits>"
				+ "</TileMatrixSetLimits></TileMatrixSetLink></Layer>"
				+ "<TileMatrixSet><ows:Identifier>utm</ows:Identifier><ows:SupportedCRS>EPSG:32650</ows:SupportedCRS>"
				+ "<TileMatrix><ows:Identifier>0</ows:Identifier><TopLeftCorner>500000 4500000</TopLeftCorner>"
				+ "</TileMatrix></TileMatrixSet></Contents></Capabilities>");
		WmtsCapabilities.Layer roads = parsed.layers.get("roads");
		// Limits are keyed by their TileMatrix identifier, so the two TileMatrixLimits entries
		// land under "0" and "1".
		Map<String, WmtsCapabilities.TileMatrixSetLimits> limits = roads.tileMatrixSetLinks.get(0).limits;
		assertEquals(2, limits.get("0").maxTileCol);
		assertEquals(1, limits.get("1").minTileRow);
		assertEquals(5, limits.get("1").maxTileCol);
		WmtsCapabilities.TileMatrix projected = parsed.tileMatrixSets.get("utm").tileMatrices.get(0);
		assertEquals(500000, projected.topLeftCorner.getX(), 0);
		assertEquals(4500000, projected.topLeftCorner.getY(), 0);
	}

	@Test
	public void mercatorProjectionIsLinearInDegreesAndChecksRanges() {
		MercatorProjection projection = new MercatorProjection();
		// The projection is linear in degrees: (90 + 180) / 360 × 1024 = 768, and latitude 0 sits
		// at half of 256, which is 128.
		assertEquals(768, projection.longitudeToPixelX(90, 1024L), 0);
		assertEquals(128, projection.latitudeToPixelY(0, 256L), 0);
		// Map size is tile size × 2^zoom: 256 × 8 = 2048.
		assertEquals(2048, projection.getMapSize((byte) 3, 256));
		assertEquals(90, projection.pixelXToLongitude(768, 1024L), 1e-12);
		// Pixel y equal to the map size is the bottom edge, -90. Likewise y 128 of 1024 gives 90 −
		// 128/1024 × 180 = 67.5.
		assertEquals(-90, projection.pixelYToLatitude(256, 256L), 1e-12);
		LatLong back = projection.pixelToLatLong(512, 128, 1024L);
		assertEquals(0, back.longitude, 1e-12);
		assertEquals(67.5, back.latitude, 1e-12);
		// (0,0) falls at pixel (512,512) on a 1024 map, and subtracting the origin (12,2) gives
		// (500,510).
		Point pixel = projection.latLongToPixelOffset(new LatLong(0, 0), 1024L, new Point(12, 2));
		assertEquals(500, pixel.x, 0);
		assertEquals(510, pixel.y, 0);
		// Pixel 1024 lies on the right edge of a 1024-pixel map (zoom 2, tile 256). Expecting tile
		// 3 rather than 4 shows that the edge is clamped to the last tile.
		assertEquals(3, projection.pixelToTileX(1024, (byte) 2, 256));
		// At the equator one pixel covers the equator length divided by the map size.
		assertEquals(projection.getEquatorLength() / 256, projection.getGroundResolution(0, 256L), 1e-9);
		assertEquals(8, projection.zoomToScale((byte) 3), 0);
		// At zoom 1 the map is 512 pixels, so (0,0) is pixel 256. Tile x 1 also starts at 256,
		// giving offset 0.
		Point tilePixel = projection.latLongToTilePixel(new LatLong(0, 0), new Tile(1, 1, (byte) 1, 256));
		assertEquals(0, tilePixel.x, 0);

		// Each case must throw IllegalArgumentException: a pixel below 0, a pixel past a 256 map,
		// a negative zoom, a scale below 1, and pixel 300 at scale 1, where the map is 256.
		for (Runnable outOfRange : new Runnable[] { () -> projection.pixelXToLongitude(-1, 256L),
				() -> projection.pixelYToLatitude(257, 256L), () -> projection.getMapSize((byte) -1, 256),
				() -> projection.getMapSize(0.5, 256), () -> projection.pixelXToLongitude(300, 1.0, 256) }) {
			try {
				outOfRange.run();
				fail();
			} catch (IllegalArgumentException expected) {
			}
		}

		SpatialTransform transform = new SpatialTransform(1, 6378137, new Envelope(-180, -90, 180, 90));
		// Equator length is 2π times the radius passed as the second argument.
		assertEquals(2 * Math.PI * 6378137, transform.getEquatorLength(), 1e-6);
		assertEquals(-90, transform.getMinLatitude(), 0);
	}

	@Test
	public void drawableUtilsComputeAndLoad() throws Exception {
		// A value that is already a power of two is returned unchanged. normalize maps into [0,1]
		// and clamps inputs outside the range, so 12 gives 1 and −2 gives 0.
		assertEquals(8, DrawableUtils.nextPowerOfTwo(5));
		assertEquals(256, DrawableUtils.nextPowerOfTwo(256));
		assertEquals(0.5f, DrawableUtils.normalize(5, 0, 10), 0);
		assertEquals(1f, DrawableUtils.normalize(12f, 0f, 10f), 0);
		assertEquals(0f, DrawableUtils.normalize(-2f, 0f, 10f), 0);

		// The box is centred on longitude 10 and latitude 20 with 0.01 degrees per pixel. Half of
		// 200 pixels gives 10 − 1 = 9, and half of 100 pixels gives 20 + 0.5 = 20.5.
		BoundingBox box = DrawableUtils.getBoundingBox(10, 20, 0.01, 200, 100);
		assertEquals(9, box.minLongitude, 1e-12);
		assertEquals(20.5, box.maxLatitude, 1e-12);

		// create(null) opens an in-memory database, so the table lasts only until close. After
		// close, tableExists reports false even for the table just created.
		SQLiteDatabase db = SQLiteDatabase.create(null);
		db.execSQL("create table map_3(col long)");
		assertTrue(DrawableUtils.tableExists(db, "map_3"));
		assertFalse(DrawableUtils.tableExists(db, "map_4"));
		assertFalse(DrawableUtils.tableExists(db, ""));
		db.close();
		assertFalse(DrawableUtils.tableExists(db, "map_3"));

		android.content.res.Resources resources = RuntimeEnvironment.getApplication().getResources();
		// Assets load from a classpath path. A missing nine-patch gives null rather than throwing.
		Drawable marker = DrawableUtils.loadBitmapDrawable(resources, "/assets/marker_default.png");
		assertEquals(24, marker.getIntrinsicWidth());
		DrawableUtils.loadNinePatch(resources, "/assets/infowindow_bg.9.png");
		assertNull(DrawableUtils.loadNinePatch(resources, "/assets/missing.9.png"));

		// A null or missing theme file falls back to OSMARENDER. An existing file, here an empty
		// temp file, is wrapped as an ExternalRenderTheme without being parsed at this point.
		assertSame(InternalRenderTheme.OSMARENDER, DrawableUtils.loadRenderTheme(null));
		assertSame(InternalRenderTheme.OSMARENDER, DrawableUtils.loadRenderTheme(new File("/missing.xml")));
		File theme = File.createTempFile("theme", ".xml");
		assertTrue(DrawableUtils.loadRenderTheme(theme) instanceof ExternalRenderTheme);
	}

	@Test
	public void ioUtilsReadAndDownload() throws Exception {
		File file = File.createTempFile("data", ".bin");
		byte[] data = new byte[3000];
		// A nonzero final byte makes any read that drops the tail fail the comparison.
		data[2999] = 7;
		Files.write(file.toPath(), data);
		assertArrayEquals(data, IoUtils.readFile(file.getPath()));
		assertNull(IoUtils.readFile(file.getPath() + ".missing"));

		try (MapServiceServer server = new MapServiceServer("a")) {
			String capabilities = server.url("/wmts?SERVICE=WMTS&REQUEST=GetCapabilities");
			byte[] plain = IoUtils.downloadBytes(capabilities, false);
			assertTrue(new String(plain, "UTF-8").contains("<ows:Identifier>a</ows:Identifier>"));
			// With the gzip flag set, the gzipped reply decodes to the same bytes as the plain
			// one. Setting the flag on a plain reply gives null, and so does a malformed URL.
			assertArrayEquals(plain, IoUtils.downloadBytes(capabilities + "&gzip=true", true));
			assertNull(IoUtils.downloadBytes(capabilities, true));
			assertNull(IoUtils.downloadBytes("no url", false));

			AndroidGraphicFactory.createInstance(RuntimeEnvironment.getApplication());
			StyledRenderer job = new StyledRenderer(new Tile(1, 2, (byte) 3, 256), null, null, false);
			// The two jobs share a tile but differ in store, and neither equals the other in
			// either direction.
			StyledRenderer styled = new StyledRenderer(job.tile, new CompositeTileStore(), null, false);
			assertFalse(job.equals(styled) || styled.equals(job));
			EzMapTileSource source = new EzMapTileSource(server.url(""), (byte) 0, (byte) 9, false);
			assertEquals(256, IoUtils.downloadTile(source, job).getWidth());
			Map<String, String> q = server.requests(MapServiceServer.EZMAP).get(0);
			// The EzMap request carries the tile's x, y and zoom as col, row and zoom, so Tile(1,
			// 2, 3) shows up as "1/2/3".
			assertEquals("1/2/3", q.get("col") + "/" + q.get("row") + "/" + q.get("zoom"));
			// Appending gzip=true makes the server compress the tile. The download must still
			// decode it to a 256-pixel bitmap.
			assertEquals(256, IoUtils.downloadTile(new EzMapTileSource(server.url(""), (byte) 0, (byte) 9, false) {
				@Override
				public URL getTileUrl(Tile tile) throws MalformedURLException {
					return new URL(super.getTileUrl(tile) + "&gzip=true");
				}
			}, job).getWidth());
			assertNull(IoUtils.downloadTile(new NullTileSource(), job));
		}
	}

	@Test
	public void bundledRenderThemeLoadsAndVersionIsListed() throws Exception {
		AndroidGraphicFactory.createInstance(RuntimeEnvironment.getApplication());
		// Building the bundled theme needs the graphic factory created just above.
		assertNotNull(RenderThemeHandler.getRenderTheme(AndroidGraphicFactory.INSTANCE, new DisplayModel(),
				RenderTheme.EZMAPRENDERTHEME));
		assertSame(RenderTheme.EZMAPRENDERTHEME, RenderTheme.fromName("EZMAPRENDERTHEME"));

		assertEquals("3.1.0.2", Version.getVersion());
		// With true, the release info holds only the current release. With false, every release is
		// listed, the current one marked, and releases are separated by three CRLFs.
		assertTrue(Version.getReleaseInfo(true).startsWith("3.1.0.2 beta\r\n"));
		String all = Version.getReleaseInfo(false);
		assertTrue(all.startsWith("3.1.0.2 beta(*当前版本*)\r\n[1]"));
		assertTrue(all.contains("\r\n\r\n\r\n3.1.0.1 beta\r\n"));
	}
}
