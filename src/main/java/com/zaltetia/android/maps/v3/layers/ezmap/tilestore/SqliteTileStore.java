/*
 * Keeps map tiles in a SQLite file, with one table per zoom level named map_<zoom>, a (col, row)
 * primary key, and the encoded image stored as a blob. get and containsKey go through a one-entry
 * cache in front of loadTile. put compresses a bitmap and writes it. The constructor opens or
 * creates the database and reads its MetaInfo unless the data is marked as external origin. Every
 * public method except getMetaInfo is synchronized, so the cache and the database are shared under
 * the object's lock.
 */
package com.zaltetia.android.maps.v3.layers.ezmap.tilestore;

import org.mapsforge.core.graphics.GraphicFactory;
import org.mapsforge.core.graphics.TileBitmap;
import org.mapsforge.map.layer.cache.TileStore;
import org.mapsforge.map.layer.queue.Job;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.zaltetia.android.maps.v3.MapViewHelper;
import com.zaltetia.android.maps.v3.g.DrawableUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SqliteTileStore extends TileStore {
	private static final Logger LOG = Logger.getLogger(SqliteTileStore.class.getName());

	/**
	 * One-entry cache holding the last key and its result. A null result is cached as well, so
	 * repeating a miss does not query again until a put of that key.
	 */
	protected TileBitmap cachedTile = null;

	/**
	 * Key of the cached entry. put sets it to null after writing that key, which forces the next
	 * lookup back to the database.
	 */
	protected Job cachedKey = null;
	protected GraphicFactory tileReader = null;
	protected SQLiteDatabase database = null;
	protected MetaInfo metaInfo = null;

	public SqliteTileStore(final File file, final String name, final GraphicFactory tileReader) {
		this(file, name, tileReader, false);
	}

	public SqliteTileStore(final File file, final String name, final GraphicFactory tileReader,
			boolean externalOrigin) {
		// An empty suffix is passed to the superclass; this class's lookups and writes all go to
		// the database opened below.
		super(file, "", tileReader);

		this.tileReader = tileReader;

		String dbFile = file.getAbsolutePath();
		// Joins directory and name with exactly one separator: /data/maps and a.db give
		// /data/maps/a.db, and a path already ending in the separator, such as the root, does not
		// get a second one.
		if (dbFile.endsWith(File.separator))
			dbFile = dbFile + name;
		else
			dbFile = dbFile + File.separator + name;

		File sourceFile = new File(dbFile);
		try {
			// CREATE_IF_NECESSARY turns a missing file into a new empty database. That database
			// has no meta_info table, so metaInfo stays null.
			database = SQLiteDatabase.openDatabase(sourceFile.getAbsolutePath(), null, SQLiteDatabase.CREATE_IF_NECESSARY
					| SQLiteDatabase.NO_LOCALIZED_COLLATORS);

			if(!externalOrigin)
				metaInfo = MetaInfo.fromDatabase(database);
		} catch (Exception e) {
			LOG.log(Level.SEVERE, e.getMessage(), e);
			if (database != null && database.isOpen())
				database.close();

			// Open failures are logged with their stack trace, then rethrown as an SQLiteException
			// that carries only the message.
			throw new SQLiteException(e.getMessage());
		}
	}

	public synchronized boolean containsKey(Job tile) {
		// This fills the cache too, so a following get(tile) for the same key skips the database.
		if (!tile.equals(cachedKey)) {
			cachedTile = loadTile(tile);
			cachedKey = tile;
		}

		return cachedTile != null;
	}

	public synchronized void destroy() {
		if (database != null && database.isOpen())
			database.close();

		if (cachedTile != null)
			cachedTile.decrementRefCount();
	}

	public synchronized TileBitmap get(Job tile) {
		if (!tile.equals(cachedKey)) {
			cachedTile = loadTile(tile);
			cachedKey = tile;
		}

		return cachedTile;
	}

	public MetaInfo getMetaInfo() {
		return metaInfo;
	}

	/**
	 * 保存瓦片到数据库，如果数据库以只读方式打开，将不对数据库做任何操作
	 * @param tile
	 * @param tileImage
	 */
	public synchronized void put(Job tile, TileBitmap tileImage) {
		if (!database.isOpen() || database.isReadOnly())
			return;

		StringBuilder sb = new StringBuilder(20);

		// Zoom 12 writes to table map_12, which is created on first use.
		sb.append("map_").append(tile.tile.zoomLevel);
		final String tableName = sb.toString();
		if (DrawableUtils.tableExists(database, tableName) == false) {
			database.execSQL("create table if not exists [" + tableName
					+ "](col long, row long,data blob,primary key(col, row))");
		}

		ContentValues values = new ContentValues();
		values.put("col", Integer.valueOf(tile.tile.tileX));
		values.put("row", Integer.valueOf(tile.tile.tileY));

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			tileImage.compress(bos);
			byte[] array = bos.toByteArray();
			values.put("data", array);

			// replace inserts or overwrites, so a second put for the same col and row keeps only
			// the newest image.
			database.replace(tableName, null, values);
			if (tile.equals(cachedKey))
				cachedKey = null;
		} catch (IOException e) {
			if (MapViewHelper.debug)
				e.printStackTrace();
		}
	}

	protected TileBitmap loadTile(final Job tile) {
		if (database == null) {
			return null;
		}

		StringBuilder sb = new StringBuilder(20);
		sb.setLength(0);

		StringBuilder sbSql = new StringBuilder(100);
		sbSql.setLength(0);

		Cursor c = null;
		try {
			sb.append("map_").append(tile.tile.zoomLevel);
			final String tableName = sb.toString();

			// A zoom whose table was never created has no tiles, so null is returned without
			// running a query.
			if (false == DrawableUtils.tableExists(database, tableName))
				return null;

			sbSql.append("select data from ").append(tableName).append(" where col=").append(tile.tile.tileX)
					.append(" and row=").append(tile.tile.tileY);
			c = database.rawQuery(sbSql.toString(), null);
			if (c == null)
				return null;

			if (c.moveToFirst()) {
				int index = c.getColumnIndex("data");
				if (index == -1)
					return null;

				byte[] tileData = c.getBlob(index);
				// A null or empty blob counts as no tile. Otherwise the bytes are decoded at the
				// job's tile size and alpha setting.
				if (tileData != null && tileData.length > 0) {
					final ByteArrayInputStream bis = new ByteArrayInputStream(tileData);
					return tileReader.createTileBitmap(bis, tile.tile.tileSize, tile.hasAlpha);
				}
			}

			return null;
		} catch (Exception e) {
			// Any query or decoding error is logged without its stack trace and reported as a
			// missing tile.
			LOG.log(Level.SEVERE, e.getMessage());
			return null;
		}
		finally {
			try {
				if (c != null)
					c.close();
			} catch (Exception e) {

			}
		}
	}
}
