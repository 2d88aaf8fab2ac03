/*
 * Holds a tile database's metadata: name, display name, level range, extent, srid, time and
 * version, plus the database file's size. fromDatabase fills it from the first row of the
 * meta_info table and returns null unless every expected column is present. The field defaults
 * describe a whole-world extent in degrees, and a plain new MetaInfo() carries them; TileStoreList
 * uses one for stores without metadata.
 */
package com.zaltetia.android.maps.v3.layers.ezmap.tilestore;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zaltetia.android.maps.v3.MapViewHelper;

import java.io.File;

public class MetaInfo {
	private String name = null;

	private String displayName = null;

	private int minLevel = 0;

	private int maxLevel = 20;

	/**
	 * The default extent spans -180..180 by -90..90, so TileStoreList computes an area of 360 *
	 * 180 = 64800 for it.
	 */
	private double xmin = -180;

	private double ymin = -90;

	private double xmax = 180;

	private double ymax = 90;

	private long fileSize = 0;

	private String time = null;

	private String version = null;

	/**
	 * 4326 is the EPSG code for WGS 84 longitude/latitude, which matches the degree-based default
	 * extent.
	 */
	private int srid = 4326;

	/**
	 * 根据数据库内容返回元数据对象
	 * @param database
	 * @return 返回元数据对象
	 */
	public static MetaInfo fromDatabase(final SQLiteDatabase database) {
		Cursor c = null;
		try {
			// A missing meta_info table makes rawQuery throw, and the catch below turns that into
			// null.
			c = database.rawQuery("select * from [meta_info]", null);

			// An empty table gives null; any rows after the first are ignored.
			if (!c.moveToFirst())
				return null;

			MetaInfo result = new MetaInfo();
			int index;

			index = c.getColumnIndex("name");
			// getColumnIndex returns -1 for an absent column. Each of the eleven columns read here
			// is required, so a single missing column discards the whole row.
			if (index == -1)
				return null;

			result.setName(c.getString(index));

			index = c.getColumnIndex("displayName");
			if (index == -1)
				return null;

			result.setDisplayName(c.getString(index));

			index = c.getColumnIndex("minLevel");
			if (index == -1)
				return null;

			result.setMinLevel(c.getInt(index));

			index = c.getColumnIndex("maxLevel");
			if (index == -1)
				return null;

			result.setMaxLevel(c.getInt(index));

			index = c.getColumnIndex("xmin");
			if (index == -1)
				return null;

			result.setXmin(c.getDouble(index));

			index = c.getColumnIndex("ymin");
			if (index == -1)
				return null;

			result.setYmin(c.getDouble(index));

			index = c.getColumnIndex("xmax");
			if (index == -1)
				return null;

			result.setXmax(c.getDouble(index));

			index = c.getColumnIndex("ymax");
			if (index == -1)
				return null;

			result.setYmax(c.getDouble(index));

			index = c.getColumnIndex("time");
			if (index == -1)
				return null;

			result.setTime(c.getString(index));

			index = c.getColumnIndex("version");
			if (index == -1)
				return null;

			result.setVersion(c.getString(index));

			index = c.getColumnIndex("srid");
			if (index == -1)
				return null;

			result.setSrid(c.getInt(index));
            // fileSize is not a column: it is the length of the database file on disk, which
            // File.length reports as 0 when the file cannot be found.
            result.setFileSize(new File(database.getPath()).length());
			return result;
		} catch (Exception e) {
			// Any failure yields null; the stack trace is printed only in debug mode.
			if (MapViewHelper.debug)
				e.printStackTrace();

			return null;
		} finally {
			// The cursor is closed on every path, including the early returns of null.
			if (c != null) {
				c.close();
			}
		}
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public int getMinLevel() {
		return minLevel;
	}

	public void setMinLevel(int minLevel) {
		this.minLevel = minLevel;
	}

	public int getMaxLevel() {
		return maxLevel;
	}

	public void setMaxLevel(int maxLevel) {
		this.maxLevel = maxLevel;
	}

	public double getXmin() {
		return xmin;
	}

	public void setXmin(double xmin) {
		this.xmin = xmin;
	}

	public double getYmin() {
		return ymin;
	}

	public void setYmin(double ymin) {
		this.ymin = ymin;
	}

	public double getXmax() {
		return xmax;
	}

	public void setXmax(double xmax) {
		this.xmax = xmax;
	}

	public double getYmax() {
		return ymax;
	}

	public void setYmax(double ymax) {
		this.ymax = ymax;
	}

	public long getFileSize() {
		return fileSize;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public int getSrid() {
		return srid;
	}

	public void setSrid(int srid) {
		this.srid = srid;
	}
}
