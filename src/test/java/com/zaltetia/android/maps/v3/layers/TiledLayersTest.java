/*
 * Tests that add tiled layers to a map at zoom 1, wait until the engine's in-memory tile cache and
 * the SQLite cache file on disk have filled, then check which tile requests reached the local
 * server. setUp builds a server offering layers a, b and c, a temp directory, the map, and an
 * observer that counts in-memory cache notifications. tearDown destroys the view and closes the
 * server. served and rows read back the recorded requests and the row counts of cache tables.
 * Where a .tmp store written by createStoreFile holds a tile, the assertions expect that tile to
 * be neither fetched nor written to the cache.
 */
package com.zaltetia.android.maps.v3.layers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zaltetia.android.maps.v3.MapTestBase;
import com.zaltetia.android.maps.v3.MapViewHelper;
import com.zaltetia.android.maps.v3.layers.ezmap.EzMapTiledLayerGeog2010;
import com.zaltetia.android.maps.v3.layers.ezmap.EzMapTiledLayerGeog2010v2;
import com.zaltetia.android.maps.v3.layers.ogc.WMTSLayer;
import com.zaltetia.android.maps.v3.layers.ogc.WMTSLayerEx;
import com.zaltetia.android.maps.v3.layers.ogc.WMTSLayerInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.core.graphics.TileBitmap;
import org.mapsforge.map.layer.cache.InMemoryTileCache;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.MapServiceServer;

/**
 * The tiled layers on a MapView at zoom 1, where the view shows all four tiles, against the
 * stand-in services.
 */
@RunWith(RobolectricTestRunner.class)
public class TiledLayersTest extends MapTestBase {
	private MapServiceServer server;
	private File dir;
	/**
	 * Incremented on each notification from the engine's tile cache. Tests wait for at least four,
	 * one per tile at zoom 1.
	 */
	private final AtomicInteger memoryPuts = new AtomicInteger();

	@Before
	public void setUp() throws Exception {
		server = new MapServiceServer("a", "b", "c");
		dir = Files.createTempDirectory("layers").toFile();
		createMap();
		map.zoomTo(1, false);
		MapViewHelper.getTileProvider(mapView).addObserver(memoryPuts::incrementAndGet);
	}

	@After
	public void tearDown() {
		mapView.onDestroy();
		server.close();
	}

	/**
	 * Joins the values of the given keys with "/" for each recorded request, so col 1, row 0, zoom
	 * 1 gives "1/0/1". A set removes repeated requests, and a missing key appends "null".
	 */
	private Set<String> served(String service, String... keys) {
		Set<String> result = new HashSet<>();
		for (Map<String, String> q : server.requests(service)) {
			StringBuilder sb = new StringBuilder();
			for (String key : keys) {
				sb.append(sb.length() > 0 ? "/" : "").append(q.get(key));
			}
			result.add(sb.toString());
		}
		return result;
	}

	/**
	 * Opens the file read-only, counts the table's rows, and closes both cursor and database so
	 * the layer's own writes are not held open.
	 */
	private static int rows(File db, String table) {
		SQLiteDatabase database = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY);
		Cursor c = database.rawQuery("select count(*) from " + table, null);
		c.moveToFirst();
		int n = c.getInt(0);
		c.close();
		database.close();
		return n;
	}


	@Test
	public void geog2010FetchesRowFlippedTilesCachesThemAndReadsTmpStores() throws Exception {
		// the .tmp store holds the tile the engine calls (0, 0): EzMap row 1 at zoom 1
		createStoreFile(dir, "local.tmp", -180, -90, 180, 90, 1, 0, 1);
		map.addLayer(new EzMapTiledLayerGeog2010(server.url(""), "tiles.cache", dir.getPath()));
		// Four tiles reach memory but only three rows reach the file, since the fourth comes from
		// the .tmp store.
		waitUntil(() -> memoryPuts.get() >= 4
				&& rows(new File(dir, "tiles.cache"), "map_1") == 3);

		// The missing combination 0/1/1 is the tile the .tmp store holds.
		assertEquals(new HashSet<>(java.util.Arrays.asList("1/1/1", "0/0/1", "1/0/1")),
				served(MapServiceServer.EZMAP, "col", "row", "zoom"));
		assertEquals(3, server.count(MapServiceServer.EZMAP));
	}

	@SuppressWarnings("unchecked")
	@Test
	@Config(qualifiers = "xhdpi")
	public void tilesFillTheEngineTileSizeOnHighDensityScreens() throws Exception {
		map.addLayer(new EzMapTiledLayerGeog2010(server.url(""), "tiles.cache", dir.getPath()));
		waitUntil(() -> memoryPuts.get() >= 4);
		// xhdpi doubles the engine tile size to 512 pixels, and each cached bitmap must match it.
		int tileSize = MapViewHelper.getSurfaceView(mapView).getModel().displayModel.getTileSize();
		assertEquals(512, tileSize);
		InMemoryTileCache cache = MapViewHelper.getTileProvider(mapView);
		// lruCache is private, so it is read by reflection. The cache is locked while its values
		// are iterated so no put changes the map meanwhile.
		Field tiles = InMemoryTileCache.class.getDeclaredField("lruCache");
		tiles.setAccessible(true);
		synchronized (cache) {
			for (TileBitmap tile : ((Map<?, TileBitmap>) tiles.get(cache)).values()) {
				assertEquals(tileSize, tile.getWidth());
			}
		}
	}

	@Test
	public void geog2010v2IgnoresTmpStores() throws Exception {
		createStoreFile(dir, "local.tmp", -180, -90, 180, 90, 1, 0, 1);
		// A null cache name makes the layer name its file from the absolute hash code of the base
		// URL plus ".cache", computed below. All four tiles are fetched although a .tmp store
		// exists.
		map.addLayer(new EzMapTiledLayerGeog2010v2(server.url(""), null, dir.getPath()));
		waitUntil(() -> server.count(MapServiceServer.EZMAP) == 4 && memoryPuts.get() >= 4);
		String cacheName = Math.abs(server.url("").hashCode()) + ".cache";
		waitUntil(() -> rows(new File(dir, cacheName), "map_1") == 4);
	}

	@Test
	public void wmtsLayerRequestsTilesOfItsLayerInfoAndCachesThem() throws Exception {
		// The last three arguments are zoom 1, column 1 and row 1, the tile that must not be
		// requested below.
		createStoreFile(dir, "local.tmp", -180, -90, 180, 90, 1, 1, 1);
		WMTSLayerInfo info = new WMTSLayerInfo().setLayerName("b").setStyle("s").setFormat("image/png")
				.setTileMatrixSet("grid");
		map.addLayer(new WMTSLayer(server.url("/wmts"), info, "wmts.cache", dir.getPath()));
		waitUntil(() -> memoryPuts.get() >= 4
				&& rows(new File(dir, "wmts.cache"), "map_1") == 3);

		assertEquals(3, server.count(MapServiceServer.GET_TILE));
		assertFalse(served(MapServiceServer.GET_TILE, "tilecol", "tilerow").contains("1/1"));
		Map<String, String> q = server.requests(MapServiceServer.GET_TILE).get(0);
		assertEquals("WMTS", q.get("service"));
		assertEquals("1.0.0", q.get("version"));
		assertEquals("b", q.get("layer"));
		assertEquals("s", q.get("style"));
		assertEquals("image/png", q.get("format"));
		assertEquals("grid", q.get("tilematrixset"));
		// The tile matrix equals the zoom level, 1.
		assertEquals("1", q.get("tilematrix"));
	}

	@Test
	public void wmtsLayerExComposesTilesFromTheFirstCapabilitiesLayers() throws Exception {
		// Without visible layers set, the assertions expect one capabilities read and eight
		// GetTile requests: four tiles for each of layers a and b, combined into four cache rows.
		map.addLayer(new WMTSLayerEx(server.url("/wmts"), "ex.cache", dir.getPath()));
		waitUntil(() -> memoryPuts.get() >= 4 && rows(new File(dir, "ex.cache"), "map_1") == 4);

		assertEquals(1, server.count(MapServiceServer.CAPABILITIES));
		assertEquals(8, server.count(MapServiceServer.GET_TILE));
		assertEquals(new HashSet<>(java.util.Arrays.asList("a/a-style/grid", "b/b-style/grid")),
				served(MapServiceServer.GET_TILE, "layer", "style", "tilematrixset"));
	}

	@Test
	public void wmtsLayerExRequestsOnlyTheLayersSet() throws Exception {
		WMTSLayerEx layer = new WMTSLayerEx(server.url("/wmts"), "ex.cache", dir.getPath());
		// "missing" is not offered by the server, so only c is requested, once per tile.
		layer.setVisibleLayers(new String[] { "c", "missing" });
		map.addLayer(layer);
		waitUntil(() -> memoryPuts.get() >= 4 && rows(new File(dir, "ex.cache"), "map_1") == 4);

		assertEquals(4, server.count(MapServiceServer.GET_TILE));
		assertEquals(java.util.Collections.singleton("c"), served(MapServiceServer.GET_TILE, "layer"));
		assertTrue(layer.getMaxLevel() > 1);
	}
}
