package com.zaltetia.android.maps.v3.cache;

import org.mapsforge.core.graphics.GraphicFactory;
import org.mapsforge.core.graphics.TileBitmap;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.layer.cache.TileCache;
import org.mapsforge.map.layer.queue.Job;
import org.mapsforge.map.model.common.Observable;
import org.mapsforge.map.model.common.Observer;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;

import com.zaltetia.android.maps.v3.MapViewHelper;
import com.zaltetia.android.maps.v3.g.MapConstants;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Set;
import java.util.logging.Logger;

public class SqliteTileCache implements TileCache {
	private static final Logger logger = Logger.getLogger(SqliteTileCache.class.getName());
	
	private SQLiteDatabase database = null;
	
	private final String tableName = "tiles";
	private final String tileColumn = "tile";

	private final Observable listeners;

	private int capacity;
	private GraphicFactory tileFactory;
	private boolean reuseTiles;

	/**
	 * SQLiteDatabase.create(null) opens an in-memory database. Nothing survives destroy or the
	 * process.
	 */
	public SqliteTileCache(int capacity, GraphicFactory tileFactory, boolean reuseTiles) {
		this.tileFactory = tileFactory;
		this.reuseTiles = reuseTiles;
		this.capacity = capacity;
		this.listeners = new Observable();
		database =   SQLiteDatabase.create(null);
		if(database != null){
			// Each slot of capacity allows 256*256*4+12 = 262,156 bytes. For example, a capacity
			// of 100 caps the database at 26,215,600 bytes.
			database.setMaximumSize(capacity * (MapConstants.TILE_SIZE * MapConstants.TILE_SIZE * 4 +12));
			// The primary key on (x,y,z) allows one row per tile coordinate, so replace overwrites
			// an existing row rather than adding one.
			String sql = "CREATE TABLE [" + this.tableName
			+ "] (x integer,y integer,z integer,tile blob,"
			+ "PRIMARY KEY (x,y,z)" + ")";
			database.execSQL(sql);
		}
		
	}

	@Override
	public void addObserver(Observer listener) {
		this.listeners.addObserver(listener);
	}

	@Override
	public void removeObserver(Observer listener) {
		this.listeners.removeObserver(listener);
	}

	@Override
	public boolean containsKey(Job key) {
		// Returns false when the database is missing or was closed by destroy.
		if(database != null && database.isOpen()){
			StringBuilder sql = new StringBuilder();
			sql.append("select count(*) from [");
			sql.append(tableName);
			sql.append("] where x=");
			sql.append(key.tile.tileX);
			sql.append(" and y=");
			sql.append(key.tile.tileY);
			sql.append(" and z=");
			sql.append(key.tile.zoomLevel);
			Cursor result = database.rawQuery(sql.toString(),null);
			if(result !=null){
					// count(*) always yields one row, so the counted value decides
					if(result.moveToFirst() && result.getInt(0) > 0){
						result.close();
						return true;
					}
					result.close();
			}			
		}
		return false;
	}

	@Override
	public void destroy() {
		try {
			if (database != null && database.isOpen()) {
				database.close();
			}
		} catch (Exception e) {
			if(MapViewHelper.debug)
				e.printStackTrace();
		}
	}

	@Override
	public TileBitmap get(Job key) {
		if(database != null && database.isOpen()){
			StringBuilder sql = new StringBuilder();
			sql.append("select ").append(this.tileColumn).append(" from [");
			sql.append(tableName);
			sql.append("] where x=");
			sql.append(key.tile.tileX);
			sql.append(" and y=");
			sql.append(key.tile.tileY);
			sql.append(" and z=");
			sql.append(key.tile.zoomLevel);
			Cursor cursor = database.rawQuery(sql.toString(), null);
			// Returns null, with the cursor closed, when no row matches. It also returns null below
			// when the tile factory throws, and the cursor is closed in finally.
			if(cursor == null || cursor.getCount() <=0){
				if(cursor != null)
					cursor.close();
				return null;
			}
			else{
				try{
					cursor.moveToFirst();
					byte[] bs = cursor.getBlob(0);
					ByteArrayInputStream bais = new ByteArrayInputStream(bs);
					return this.tileFactory.createTileBitmap(bais, key.tile.tileSize, this.reuseTiles);
				}
				catch(Exception ex){
					if(MapViewHelper.debug)
						ex.printStackTrace();
				}
				finally{
					cursor.close();
				}
			}
		}
		return null;
	}

	@Override
	public int getCapacity() {
		return this.capacity;
	}

	@Override
	public int getCapacityFirstLevel() {
		// Reports the same value as getCapacity: the capacity given to the constructor.
		return this.getCapacity();
	}

	@Override
	public TileBitmap getImmediately(Job key) {
		return this.get(key);
	}

	@Override
	public void purge() {
		if(this.database != null && this.database.isOpen()){
			database.execSQL("delete from ["+this.tableName+"]");
		}
	}

	@Override
	public void put(Job key, TileBitmap bitmap) {
		if (key == null || bitmap == null)
			return;
		if(this.database != null && this.database.isOpen()){
			try{				
				ContentValues cv = new ContentValues();
				Bitmap bmp = AndroidGraphicFactory.getBitmap(bitmap);
				if(bmp != null){
					// The blob holds the compressed image under the tile's x, y, z, so get can find
					// and decode it.
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					bitmap.compress(bos);
					cv.put("x", key.tile.tileX);
					cv.put("y", key.tile.tileY);
					cv.put("z", key.tile.zoomLevel);
					cv.put(this.tileColumn, bos.toByteArray());
					database.replace(this.tableName, null, cv);
				}
				else{
					// When no bitmap is obtained, nothing is stored and the tile is released with
					// decrementRefCount instead.
					bitmap.decrementRefCount();
				}
			}
			catch(Exception ex){
				if(MapViewHelper.debug)
					ex.printStackTrace();
			}
		}
	}

	@Override
	public void setWorkingSet(Set<Job> workingSet) {
	}

	public Set<Job> getWorkingSet() {
		// Returns null rather than a set, so callers must check before use.
		return null;
	}

}
