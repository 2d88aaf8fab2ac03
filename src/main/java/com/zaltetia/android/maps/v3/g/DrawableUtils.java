/*
 * Static helpers used around the map: loading nine-patch and bitmap drawables from class path
 * resources, picking a render theme with a built-in fallback, and reading the screen density.
 * Others do arithmetic, rounding up to a power of two, building a bounding box around a center,
 * clamping into a 0..1 range, and checking that an SQLite table exists. Failures are turned into
 * null, false, 1.0 or the fallback theme instead of thrown, with stack traces printed only when
 * MapViewHelper.debug is set.
 */
package com.zaltetia.android.maps.v3.g;

import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.map.rendertheme.ExternalRenderTheme;
import org.mapsforge.map.rendertheme.InternalRenderTheme;
import org.mapsforge.map.rendertheme.XmlRenderTheme;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.zaltetia.android.maps.v3.MapViewHelper;

import java.io.File;
import java.io.InputStream;

public class DrawableUtils {
	/**
	 * Returns null when the resource is missing or does not decode, when the bitmap has no valid
	 * nine-patch chunk, or when reading throws.
	 */
	public static Drawable loadNinePatch(Resources resources,
		String resourcePath) {
		Drawable dr = null;
		try {
			InputStream is = DrawableUtils.class
				.getResourceAsStream(resourcePath);
			Bitmap btp = BitmapFactory.decodeStream(is);
			is.close();
			byte[] chunk = btp.getNinePatchChunk();
			// Only a bitmap with a valid nine-patch chunk yields a drawable; otherwise dr stays
			// null.
			if (chunk != null && NinePatch.isNinePatchChunk(chunk) == true) {
				dr = new NinePatchDrawable(resources, btp, chunk, new Rect(),
					null);
				if (dr == null) {
					return null;
				}
			}

		} catch (Exception e) {
			if (MapViewHelper.debug) {
				e.printStackTrace();
			}
			dr = null;
		}
		return dr;
	}

	public static int nextPowerOfTwo(int value) {
		// Zero and negative inputs are treated as 1, so the result is 1.
		if (value <= 0) {
			value = 1;
		}
		// Example: 100 gives log2 6.64, truncated to 6; 64 differs from 100, so the result is 2 <<
		// 6 = 128.
		int exponent = (int) (Math.log(value) / Math.log(2.0));
		// 1 << exponent equals 2^exponent, so a value that is already a power of two, 1 included,
		// is returned as is.
		return (1 << exponent) == value ? value : (2 << exponent);
	}

	public static boolean tableExists(SQLiteDatabase db, String tableName) {
		if (db != null && db.isOpen() && tableName != null
			&& tableName.length() > 0) {
			Cursor cursor = null;
			boolean isExist = false;
			try {
				StringBuilder sb = new StringBuilder(50);
				sb.append("select * from sqlite_master where type='table'");
				sb.append(" and ");
				sb.append("name=?");
				// The name is bound as a query parameter against sqlite_master, and any row means
				// the table exists.
				cursor = db.rawQuery(sb.toString(), new String[] { tableName });
				if (cursor != null && cursor.getCount() > 0) {
					isExist = true;
				}
			} catch (Exception ex) {
				// Any query error counts as absent; the cursor is still closed in finally.
				isExist = false;
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			return isExist;
		}
		return false;
	}

	public static BoundingBox getBoundingBox(double longitude,
		double latitude, double degreesPerPixel, int width, int height) {
		// degreesPerPixel multiplies a pixel count into degrees.
		// Example: width 200 at 0.01 gives a half-width of 1.0. The result is not clamped to ±90
		// or ±180.
		double halfWidth = width * degreesPerPixel / 2;
		double halfHeight = height * degreesPerPixel / 2;
		double minLatitude = latitude - halfHeight;
		double maxLatitude = latitude + halfHeight;
		double minLongitude = longitude - halfWidth;
		double maxLongitude = longitude + halfWidth;
		// BoundingBox takes minimum latitude, minimum longitude, maximum latitude, maximum
		// longitude in that order.
		return new BoundingBox(minLatitude, minLongitude, maxLatitude,
			maxLongitude);
	}

	// Returns a value between 0 and 1
	public static float normalize(float value, float min, float max) {
		// Float.compare ranks NaN above every value, so a NaN input is clamped to max and gives 1.
		if (Float.compare(value, min) < 0) {
			value = min;
		} else if (Float.compare(value, max) > 0) {
			value = max;
		}
		// Example: 15 between 10 and 20 gives 0.5, and 25 is clamped to 20, giving 1; when min
		// equals max the result is NaN.
		return (value - min) / (max - min);
	}

	// Returns a value between 0 and 1
	public static float normalize(int value, int min, int max) {
		if (value < min) {
			value = min;
		} else if (value > max) {
			value = max;
		}
		// The float cast makes the division fractional, e.g. 3 in 0..4 gives 0.75 instead of 0.
		return (float) (value - min) / (max - min);
	}

	public static Drawable loadBitmapDrawable(Resources resources,
		String resourcePath) {
		Drawable dr = null;
		InputStream is = null;
		try {
			is = DrawableUtils.class.getResourceAsStream(resourcePath);
			dr = new BitmapDrawable(resources, is);
		} catch (Exception e) {
			if (MapViewHelper.debug) {
				e.printStackTrace();
			}
			dr = null;
		} finally {
			try {
				if (is != null) {
					// The stream is closed even when decoding throws, and errors from closing are
					// ignored.
					is.close();
				}
			} catch (Exception e) {
			}
		}
		return dr;
	}

	/**
	 * Get screen density
	 */
	public static float getScreenDensity(Context mContext) {
		try {
			if (mContext == null) {
				// Without a context, or after any failure below, the density is 1.0.
				return 1.0f;
			}
			WindowManager manager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
			DisplayMetrics outMetrics = new DisplayMetrics();
			// The density comes from the default display of the window manager.
			manager.getDefaultDisplay().getMetrics(outMetrics);
			return outMetrics.density;
		} catch (Exception e) {
			if (MapViewHelper.debug) {
				e.printStackTrace();
			}
		}
		return 1.0f;
	}

	/**
	 * Load render theme from a file, falling back to the built-in OSMARENDER theme
	 */
	public static XmlRenderTheme loadRenderTheme(File renderThemeFile) {
		XmlRenderTheme renderTheme = null;
		try {
			if (renderThemeFile != null) {
				// A constructor failure is swallowed and leaves renderTheme null, selecting the
				// fallback below.
				renderTheme = new ExternalRenderTheme(renderThemeFile);
			}
		} catch (Exception e) {
			// Falls back to the built-in theme below
		}
		if (renderTheme == null) {
			renderTheme = InternalRenderTheme.OSMARENDER;
		}
		return renderTheme;
	}
}
