/*
 * Tests of tile stores, caches and sources called directly, without a map. SqliteTileStore and its
 * row-flipped variant are tested as they write, persist and read tiles. Metadata is read from .tmp
 * files made by createStoreFile. TileStoreList asks its stores in order of area, and
 * SqliteTileCache keeps tiles until purged. The tile sources are checked for the URLs they build.
 * setUp creates the graphic factory that every bitmap here needs and a fresh temp directory.
 */
package com.zaltetia.android.maps.v3.layers.ezmap.tilestore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;

import com.zaltetia.android.maps.v3.MapTestBase;
import com.zaltetia.android.maps.v3.cache.SqliteTileCache;
import com.zaltetia.android.maps.v3.e.NullTileSource;
import com.zaltetia.android.maps.v3.f.CompositeTileStore;
import com.zaltetia.android.maps.v3.layers.ezmap.tilesource.EzMapRowFlipTileSource;
import com.zaltetia.android.maps.v3.layers.ezmap.tilesource.EzMapSimpleTileSource;
import com.zaltetia.android.maps.v3.layers.ezmap.tilesource.EzMapTileSource;
import com.zaltetia.android.maps.v3.layers.ogc.WMTSLayerInfo;
import com.zaltetia.android.maps.v3.layers.ogc.WMTSTileUrlBuilder;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.core.graphics.TileBitmap;
import org.mapsforge.core.model.Tile;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.layer.queue.Job;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TileStoresTest extends MapTestBase {
	private File dir;

	@Before
	public void setUp() throws Exception {
		AndroidGraphicFactory.createInstance(RuntimeEnvironment.getApplication());
		dir = Files.createTempDirectory("stores").toFile();
	}

	/**
	 * A 256-pixel tile job at column x, row y and the given zoom.
	 */
	private static Job job(int x, int y, int zoom) {
		return new Job(new Tile(x, y, (byte) zoom, 256), false);
	}

	/**
	 * Blank opaque 256-pixel bitmap, used only as a value to store.
	 */
	private static TileBitmap tile() {
		return AndroidGraphicFactory.INSTANCE.createTileBitmap(256, false);
	}

	@Test
	public void sqliteTileStoreSavesPerZoomTableAndLoads() {
		SqliteTileStore store = new SqliteTileStore(dir, "tiles.cache", AndroidGraphicFactory.INSTANCE, true);
		// A newly created store file has no metadata.
		assertNull(store.getMetaInfo());
		store.put(job(3, 5, 4), tile());
		store.put(job(1, 1, 2), tile());
		assertTrue(store.containsKey(job(3, 5, 4)));
		assertEquals(256, store.get(job(1, 1, 2)).getWidth());
		// (5, 3) misses, so column and row are not swapped. Zoom 7 misses because no tile was
		// stored at that zoom.
		assertNull(store.get(job(5, 3, 4)));
		assertNull(store.get(job(3, 5, 7)));
		// After destroy a put is dropped and a get returns null. The reopened store below confirms
		// (4, 4, 4) never reached the file.
		store.destroy();
		store.put(job(4, 4, 4), tile());
		assertNull(store.get(job(3, 5, 4)));

		SqliteTileStore reopened = new SqliteTileStore(dir, "tiles.cache", AndroidGraphicFactory.INSTANCE, true);
		assertTrue(reopened.containsKey(job(3, 5, 4)));
		assertFalse(reopened.containsKey(job(4, 4, 4)));
		// Swapping in a read-only handle makes the put fail. The failure does not reach the test,
		// and the get returns null.
		reopened.database.close();
		reopened.database = SQLiteDatabase.openDatabase(new File(dir, "tiles.cache").getPath(), null,
				SQLiteDatabase.OPEN_READONLY);
		reopened.put(job(6, 6, 4), tile());
		assertNull(reopened.get(job(6, 6, 4)));
	}

	@Test
	public void sqliteTileStoreReadsItsMetaInfo() throws Exception {
		// Extent 100, 20 to 110, 30 with one tile at zoom 3, column 1, row 2, read back by get
		// below.
		createStoreFile(dir, "area.tmp", 100, 20, 110, 30, 3, 1, 2);
		// A directory path ending in a separator still finds the file.
		SqliteTileStore store = new SqliteTileStore(new File(dir.getPath() + File.separator), "area.tmp",
				AndroidGraphicFactory.INSTANCE);
		MetaInfo info = store.getMetaInfo();
		assertEquals("area.tmp", info.getName());
		assertEquals(100, info.getXmin(), 0);
		assertEquals(30, info.getYmax(), 0);
		assertEquals(4326, info.getSrid());
		assertEquals(new File(dir, "area.tmp").length(), info.getFileSize());
		assertNotNull(store.get(job(1, 2, 3)));
		// A store over a file that does not exist reports no metadata.
		assertNull(new SqliteTileStore(dir, "empty.tmp", AndroidGraphicFactory.INSTANCE).getMetaInfo());
	}

	@Test
	public void rowFlipStoreMirrorsRows() {
		// At zoom 2 there are four rows, so row 1 is stored as 4 - 1 - 1 = 2. A plain store over
		// the same file sees it at (2, 2) and not at (2, 1).
		SqliteRowFlipTileStore flip = new SqliteRowFlipTileStore(dir, "flip.cache", AndroidGraphicFactory.INSTANCE, true);
		flip.put(job(2, 1, 2), tile());
		assertTrue(flip.containsKey(job(2, 1, 2)));
		SqliteTileStore plain = new SqliteTileStore(dir, "flip.cache", AndroidGraphicFactory.INSTANCE, true);
		assertTrue(plain.containsKey(job(2, 2, 2)));
		assertFalse(plain.containsKey(job(2, 1, 2)));
	}

	@Test
	public void storeListOrdersByAreaAndAnswersFromTheFirstStore() throws Exception {
		// Areas are 6, 2 and 4, so the list orders them small, middle, large. Large and small hold
		// tile (0, 0) at zoom 1, and middle holds (1, 1).
		createStoreFile(dir, "large.tmp", 0, 0, 3, 2, 1, 0, 0);
		createStoreFile(dir, "small.tmp", 0, 0, 1, 2, 1, 0, 0);
		createStoreFile(dir, "middle.tmp", 0, 0, 2, 2, 1, 1, 1);
		TileStoreList list = new TileStoreList();
		// without metadata a store spans the whole world, so it is asked last
		SqliteTileStore unknown = new SqliteTileStore(dir, "large.tmp", AndroidGraphicFactory.INSTANCE, true);
		list.addStore(unknown);
		SqliteTileStore large = new SqliteTileStore(dir, "large.tmp", AndroidGraphicFactory.INSTANCE);
		SqliteTileStore small = new SqliteTileStore(dir, "small.tmp", AndroidGraphicFactory.INSTANCE);
		SqliteTileStore middle = new SqliteTileStore(dir, "middle.tmp", AndroidGraphicFactory.INSTANCE);
		list.addStore(large);
		list.addStore(small);
		list.addStore(middle);
		try {
			// Adding a store that is already in the list throws IllegalArgumentException.
			list.addStore(small);
			fail();
		} catch (IllegalArgumentException expected) {
		}

		// the smallest area is asked first and answers; the others are not asked
		assertNotNull(list.get(job(0, 0, 1)));
		// cachedKey records the key a store was last asked for, so null shows a store was never
		// asked.
		assertEquals(job(0, 0, 1), small.cachedKey);
		assertNull(middle.cachedKey);
		assertNull(large.cachedKey);
		// small misses (1, 1), then middle answers, so large and unknown stay unasked.
		assertTrue(list.containsKey(job(1, 1, 1)));
		assertEquals(job(1, 1, 1), middle.cachedKey);
		assertNull(large.cachedKey);
		assertNull(unknown.cachedKey);
		// No store holds (1, 0), and a put through the list does not make it readable.
		assertFalse(list.containsKey(job(1, 0, 1)));
		list.put(job(1, 0, 1), tile());
		assertNull(list.get(job(1, 0, 1)));

		CompositeTileStore composite = new CompositeTileStore();
		// A null store in the composite is tolerated, and the lookup still reaches middle.
		composite.addStore(null);
		composite.addStore(middle);
		assertTrue(composite.containsKey(job(1, 1, 1)));
		assertNotNull(composite.get(job(1, 1, 1)));
	}

	@Test
	public void sqliteTileCacheKeepsTilesUntilPurged() throws Exception {
		SqliteTileCache cache = new SqliteTileCache(10, AndroidGraphicFactory.INSTANCE, false);
		assertEquals(10, cache.getCapacityFirstLevel());
		cache.put(job(7, 8, 5), tile());
		// A null key is accepted without throwing.
		cache.put(null, tile());
		assertTrue(cache.containsKey(job(7, 8, 5)));
		assertFalse(cache.containsKey(job(8, 7, 5)));
		assertEquals(256, cache.getImmediately(job(7, 8, 5)).getWidth());
		assertNull(cache.get(job(7, 8, 6)));
		// a miss closes its cursor
		List<Cursor> cursors = new ArrayList<>();
		// An in-memory database with the cache's tiles schema, whose cursor factory records each
		// cursor so its closing can be checked.
		SQLiteDatabase tracked = SQLiteDatabase.create((db, driver, table, query) -> {
			Cursor cursor = new SQLiteCursor(driver, table, query);
			cursors.add(cursor);
			return cursor;
		});
		tracked.execSQL("create table tiles(x integer, y integer, z integer, tile blob, primary key(x, y, z))");
		// The private database field is swapped for the tracked one for a single miss, then
		// restored.
		Field database = SqliteTileCache.class.getDeclaredField("database");
		database.setAccessible(true);
		SQLiteDatabase own = (SQLiteDatabase) database.get(cache);
		database.set(cache, tracked);
		assertNull(cache.get(job(7, 8, 6)));
		assertTrue(cursors.get(0).isClosed());
		database.set(cache, own);
		// purge removes stored tiles. A tile put afterwards is gone once destroy runs.
		cache.purge();
		assertFalse(cache.containsKey(job(7, 8, 5)));
		cache.put(job(7, 8, 5), tile());
		cache.destroy();
		assertFalse(cache.containsKey(job(7, 8, 5)));
		assertNull(cache.get(job(7, 8, 5)));
	}

	@Test
	public void tileSourcesBuildTheServiceUrls() throws Exception {
		Tile tile = new Tile(3, 5, (byte) 4, 256);
		String ezmap = "http://h/EzMap?Service=getImage&Type=RGB&Col=3&Row=%d&Zoom=4&V=0.3";
		// The plain source puts the tile's row straight into Row, here 5.
		EzMapTileSource source = new EzMapTileSource("http://h", (byte) 2, (byte) 18, true);
		assertEquals(String.format(ezmap, 5), source.getTileUrl(tile).toString());
		assertTrue(source.hasAlpha());
		assertEquals(18, source.getZoomLevelMax());
		// A null base URL yields no URL rather than an error.
		assertNull(new EzMapTileSource(null, (byte) 0, (byte) 1, false).getTileUrl(tile));

		EzMapRowFlipTileSource flip = new EzMapRowFlipTileSource("http://h", (byte) 0, (byte) 18, false);
		// Zoom 4 has 16 rows, so row 5 is sent as 16 - 1 - 5 = 10.
		assertEquals(String.format(ezmap, 10), flip.getTileUrl(tile).toString());

		EzMapSimpleTileSource simple = new EzMapSimpleTileSource("http://h", (byte) 2, (byte) 9);
		assertEquals(String.format(ezmap, 5), simple.getTileUrl(tile).toString());
		assertFalse(simple.hasAlpha());
		assertEquals(2, simple.getZoomLevelMin());

		WMTSTileUrlBuilder wmts = new WMTSTileUrlBuilder("http://h/wmts?", (byte) 0, (byte) 9, false,
				new WMTSLayerInfo().setLayerName("l").setStyle("s").setFormat("f").setTileMatrixSet("m"));
		// Parameters follow the "?" in a fixed order, with TileMatrix set to the zoom, 4.
		assertEquals("http://h/wmts?service=WMTS&request=GetTile&version=1.0.0&layer=l&style=s&format=f"
				+ "&TileMatrixSet=m&TileCol=3&TileRow=5&TileMatrix=4", wmts.getTileUrl(tile).toString());
		// When the base URL already has a query, "&" joins the WMTS parameters to it.
		assertTrue(new WMTSTileUrlBuilder("http://h/wmts?key=k", (byte) 0, (byte) 9, false, new WMTSLayerInfo())
				.getTileUrl(tile).toString().startsWith("http://h/wmts?key=k&service=WMTS&"));

		NullTileSource none = new NullTileSource();
		// NullTileSource gives no URL and a maximum zoom of 0.
		assertNull(none.getTileUrl(tile));
		assertEquals(0, none.getZoomLevelMax());
	}
}
