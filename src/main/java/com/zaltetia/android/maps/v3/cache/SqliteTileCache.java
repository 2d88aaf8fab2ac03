package com.zaltetia.android.maps.v3.cache;

import a.a.a.a.l;
import a.a.a.a.u;
import a.a.b.d.a.f;
import a.a.b.d.f.a_2;
import a.a.b.e.a.c;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;

import com.zaltetia.android.maps.v3.MapViewHelper;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.util.Set;
import java.util.logging.Logger;

public class SqliteTileCache implements f {
	private static final Logger logger = Logger.getLogger(SqliteTileCache.class.getName());
	
	private SQLiteDatabase database = null;
	
	private final String tableName = "tiles";
	private final String tileColumn = "tile";

	private final a.a.b.e.a.a_2 listeners;

	private int capacity;
	private l tileFactory;
	private boolean reuseTiles;

	/**
	 * SQLiteDatabase.create(null) opens an in-memory database. Nothing survives a_7 or the
	 * process.
	 */
	public SqliteTileCache(int capacity, l tileFactory, boolean reuseTiles) {
		this.tileFactory = tileFactory;
		this.reuseTiles = reuseTiles;
		this.capacity = capacity;
		this.listeners = new a.a.b.e.a.a_2();
		database =   SQLiteDatabase.create(null);
		if(database != null){
			// Each slot of capacity allows 256*256*4+12 = 262,156 bytes. For example, a capacity
			// of 100 caps the database at 26,215,600 bytes.
			database.setMaximumSize(capacity * (256 * 256 * 4 +12));
			// The primary key on (x,y,z) allows one row per tile coordinate, so replace overwrites
			// an existing row rather than adding one.
			String sql = "CREATE TABLE [" + this.tableName
			+ "] (x integer,y integer,z integer,tile blob,"
			+ "PRIMARY KEY (x,y,z)" + ")";
			database.execSQL(sql);
		}
		
	}

	@Override
	public void a(c listener) {
		this.listeners.a(listener);
	}

	@Override
	public void b(c listener) {
		this.listeners.b(listener);
	}

	@Override
	public boolean a_6(a_2 arg0) {
		// Returns false when the database is missing or was closed by a_7.
		if(database != null && database.isOpen()){
			StringBuilder sql = new StringBuilder();
			sql.append("select count(*) from [");
			sql.append(tableName);
			sql.append("] where x=");
			sql.append(arg0.a_6.b_3);
			sql.append(" and y=");
			sql.append(arg0.a_6.c);
			sql.append(" and z=");
			sql.append(arg0.a_6.a_7);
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
	public void a_7() {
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
	public u a(a_2 arg0) {
		if(database != null && database.isOpen()){
			StringBuilder sql = new StringBuilder();
			sql.append("select ").append(this.tileColumn).append(" from [");
			sql.append(tableName);
			sql.append("] where x=");
			sql.append(arg0.a_6.b_3);
			sql.append(" and y=");
			sql.append(arg0.a_6.c);
			sql.append(" and z=");
			sql.append(arg0.a_6.a_7);
			Cursor cursor = database.rawQuery(sql.toString(), null);
			// Returns null when no row matches. It also returns null below when the tile factory
			// throws, and the cursor is closed in finally.
			if(cursor == null || cursor.getCount() <=0)
				return null;
			else{
				try{
					cursor.moveToFirst();
					byte[] bs = cursor.getBlob(0);
					ByteArrayInputStream bais = new ByteArrayInputStream(bs);
					return this.tileFactory.a(bais, arg0.a_6.a_6, this.reuseTiles);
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
	public int a_8() {
		return this.capacity;
	}

	@Override
	public int b_3() {
		// Reports the same value as a_8: the capacity given to the constructor.
		return this.a_8();
	}

	@Override
	public u b(a_2 arg0) {
		return this.a(arg0);
	}

	@Override
	public void b() {
		if(this.database != null && this.database.isOpen()){
			database.execSQL("delete from ["+this.tableName+"]");
		}
	}

	@Override
	public void a(a_2 arg0, u arg1) {
		if (arg0 == null || arg1 == null)
			return;
		if(this.database != null && this.database.isOpen()){
			try{				
				ContentValues cv = new ContentValues();
				Bitmap bmp = a.a.b.a.a.c.a(arg1);
				if(bmp != null){
					// The buffer is sized from getByteCount, so the blob holds the bitmap's raw
					// pixel bytes without compression.
					ByteBuffer bb = ByteBuffer.allocate(bmp.getByteCount());
					bmp.copyPixelsToBuffer(bb);
					cv.put(this.tileColumn, bb.array());
					database.replace(this.tableName, null, cv);
				}
				else{
					// When no bitmap is obtained, nothing is stored and the tile is passed to a()
					// instead.
					arg1.a();
				}
			}
			catch(Exception ex){
				if(MapViewHelper.debug)
					ex.printStackTrace();
			}
		}
	}

	@Override
	public void a(Set<a_2> arg0) {
	}

	@Override
	public Set<a_2> a() {
		// Returns null rather than a set, so callers must check before use.
		return null;
	}

}
