/*
 * Reads local files and HTTP responses fully into byte arrays and turns a tile source's URL into a
 * tile bitmap. Every HTTP path opens its GET connection through openConnection with a 5 second
 * connect and 2 second read timeout. Byte readers return null on any failure and print the stack
 * trace only in debug mode; downloadTile instead lets connection IOExceptions through.
 */
package com.zaltetia.android.maps.v3.g;

import org.mapsforge.core.graphics.CorruptedInputStreamException;
import org.mapsforge.core.graphics.TileBitmap;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.layer.download.tilesource.TileSource;

import android.util.Log;

import com.zaltetia.android.maps.v3.MapViewHelper;
import com.zaltetia.android.maps.v3.layers.wmts.StyledRenderer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPInputStream;

public class IoUtils {
	private static final int CONNECT_TIMEOUT_MS = 5000;
	private static final int READ_TIMEOUT_MS = 2000;

	public static byte[] readFile(String filePath) {
		File mFile = new File(filePath);
		// A missing file is logged and returns null; an empty file gives an empty array.
		if (mFile.exists()) {
			// The stream is closed on every exit, a read error included.
			try (FileInputStream mInputStream = new FileInputStream(mFile)) {
				byte[] b = new byte[1024];
				ByteArrayOutputStream mByteArrayOutputStream = new ByteArrayOutputStream();
				int len = 0;
				// Copies 1024-byte chunks until read returns 0 or -1.
				while ((len = mInputStream.read(b, 0, 1024)) > 0) {
					mByteArrayOutputStream.write(b, 0, len);
				}
				byte[] result = mByteArrayOutputStream.toByteArray();
				mByteArrayOutputStream.close();
				return result;
			} catch (Exception e) {
				if (MapViewHelper.debug) {
					e.printStackTrace();
				}
			}
		} else {
			Log.d("IOUtils readFile", filePath + " not found.");
		}
		return null;
	}

	public static byte[] downloadBytes(String urlString, boolean zipped) {
		byte[] data = null;
		try {
			// A malformed URL string ends in the catch and returns null.
			data = downloadBytes(new URL(urlString), zipped);
		} catch (Exception e) {
			if (MapViewHelper.debug) {
				e.printStackTrace();
			}
		}
		return data;
	}

	public static byte[] downloadBytes(URL url, boolean zipped) {
		byte[] data = null;
		HttpURLConnection conn = null;
		try {
			conn = openConnection(url);
			InputStream is = conn.getInputStream();
			byte[] resultBuffer = null;
			int len = 0;
			resultBuffer = new byte[2048];
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// The zipped flag alone decides decompression; the Content-Encoding header is not
			// consulted here.
			if (zipped) {
				GZIPInputStream gzis = new GZIPInputStream(is);
				while ((len = gzis.read(resultBuffer)) > 0) {
					baos.write(resultBuffer, 0, len);
				}
				gzis.close();
			} else {
				while ((len = is.read(resultBuffer)) > 0) {
					baos.write(resultBuffer, 0, len);
				}
			}
			is.close();
			data = baos.toByteArray();
			baos.close();
		} catch (Exception e) {
			if (MapViewHelper.debug) {
				e.printStackTrace();
			}
			data = null;
		} finally {
			if (conn != null) {
				// The connection is disconnected on success and on failure.
				conn.disconnect();
			}
		}
		return data;
	}

	/**
	 * Returns null when the source gives no URL or the tile does not decode. Connection IOExceptions
	 * propagate. The stream is always closed.
	 */
	public static TileBitmap downloadTile(TileSource tileSource,
		StyledRenderer renderer) throws IOException {
		URL url = tileSource.getTileUrl(renderer.tile);
		if (url == null) {
			return null;
		}
		HttpURLConnection connection = IoUtils.openConnection(url);
		// Opening the connection or its stream happens before the try, so its IOExceptions reach
		// the caller.
		InputStream inputStream = IoUtils.getInputStream(connection);
		TileBitmap tileData = null;
		try {
			tileData = AndroidGraphicFactory.INSTANCE.createTileBitmap(inputStream,
				renderer.tile.tileSize, renderer.hasAlpha);
			// getExpiration gives the Expires header in milliseconds, or 0 when the server sends
			// none.
			long expirationTime = connection.getExpiration();
			tileData.setExpiration(expirationTime);
		} catch (CorruptedInputStreamException exception) {
			// A body that does not decode gives null instead of an exception.
			tileData = null;
		} finally {
			org.mapsforge.core.util.IOUtils.closeQuietly(inputStream);
		}
		return tileData;
	}

	public static HttpURLConnection openConnection(URL url)
		throws IOException {
		HttpURLConnection conn = null;
		// No network traffic happens yet; the connection is made when its stream is first
		// requested.
		conn = (HttpURLConnection) url.openConnection();
		conn.setDoInput(true);
		conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
		conn.setReadTimeout(READ_TIMEOUT_MS);
		conn.setRequestMethod("GET");
		return conn;
	}

	public static InputStream getInputStream(HttpURLConnection conn)
		throws IOException {
		// Comparing from the literal handles a null encoding; only the exact value gzip gets
		// decompressed.
		if ("gzip".equals(conn.getContentEncoding())) {
			return new GZIPInputStream(conn.getInputStream());
		} else {
			return conn.getInputStream();
		}
	}
}
