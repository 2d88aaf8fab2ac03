/*
 * Draws one image of a whole dynamic layer over the map, with the image rendered off the UI
 * thread. When draw sees a level or origin other than those of the held image, it cancels any
 * pending render and queues a RenderTask on a one-thread executor. The task asks
 * LayerAccess.renderTile for encoded bytes covering the bounding box, decodes them, stores the
 * result in the BitmapHolder, then requests a redraw. Until then draw keeps painting the last held
 * image, shifted and scaled toward the current view. The task writing the holder and draw reading
 * it share the holder's lock, and taps and long presses are passed on to the DynamicLayer.
 */
package com.zaltetia.android.maps.v3.layers.wmts;

import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.Dimension;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.model.DisplayModel;
import org.mapsforge.map.model.common.Observer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;

import com.zaltetia.android.maps.v3.geometry.GeoPoint;
import com.zaltetia.android.maps.v3.MapViewHelper;
import com.zaltetia.android.maps.v3.layers.DynamicLayer;
import com.zaltetia.android.maps.v3.layers.LayerAccess;

import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;

public class DynamicLayerRenderer extends Layer implements Observer {

	protected DynamicLayer dynamicLayer;
	private ThreadPoolExecutor executor;
	private Future<?> pendingTask;
	private BitmapHolder bitmapHolder;
	private Matrix matrix;

	public DynamicLayerRenderer(DynamicLayer layer) {
		this.dynamicLayer = layer;
		// One worker thread, so renders run one at a time in submission order; the cast works
		// because newFixedThreadPool returns a ThreadPoolExecutor, which purge needs.
		executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(1);
		bitmapHolder = new BitmapHolder();
		matrix = new Matrix();
	}

	@Override
	public void draw(BoundingBox boundingBox, byte level, org.mapsforge.core.graphics.Canvas canvas, Point origin)
	{
		canvas.resetClip();
		if (bitmapHolder.level != level || bitmapHolder.origin == null
				|| !bitmapHolder.origin.equals(origin))
		{
			// cancel(true) interrupts a running render or stops a queued one; purge then drops
			// cancelled tasks from the queue so the newest request runs next.
			if (pendingTask != null)
				pendingTask.cancel(true);

			executor.purge();

			// create rendering task and run it on the background executor; the image is requested
			// at the pixel size of the canvas that boundingBox covers
			RenderTask task = new RenderTask(level, boundingBox, origin, canvas.getDimension());
			pendingTask = executor.submit(task);
		}

		Canvas origCanvas = AndroidGraphicFactory.getCanvas(canvas);

		// The held bitmap is placed over the map, moved from the level and origin it was requested for,
		// a clamped bitmap centred in the canvas as it was requested.
		synchronized (bitmapHolder)
		{
			Bitmap bitmap = bitmapHolder.getBitmap();
			if (bitmap != null)
			{
				// Example: an image held for level 12 and drawn at level 13 gives 2^(13-12) = 2;
				// at the same level the scale is 1 and only the translation applies.
				float scale = (float) Math.pow(2, level - bitmapHolder.level);
				matrix.setTranslate((float) (bitmapHolder.origin.x - origin.x / scale) + (canvas.getWidth() - bitmap.getWidth()) / 2f,
						(float) (bitmapHolder.origin.y - origin.y / scale) + (canvas.getHeight() - bitmap.getHeight()) / 2f);
				matrix.postScale(scale, scale);
				origCanvas.drawBitmap(bitmap, matrix, null);
			}
		}

	}

	/**
	 * holds the latest rendered bitmap with the level and origin it was rendered for
	 */
	class BitmapHolder
	{
		Bitmap bitmap;
		byte level;
		Point origin;

		public void update(byte level,
				Bitmap bitmap, Point origin)
		{
			synchronized (this)
			{

				// The old bitmap is recycled under the same lock that draw holds while drawing, so
				// draw never paints a recycled bitmap.
				if (this.bitmap != null)
					this.bitmap.recycle();
				this.bitmap = bitmap;
				this.level = level;
				this.origin = origin;
			}
		}

		public Bitmap getBitmap()
		{
			synchronized (this)
			{
				return bitmap;
			}
		}
	}

	/**
	 * create bitmap from byte[] in a separate thread
	 */
	class RenderTask implements Runnable
	{
		BoundingBox boundingBox;
		byte level;
		Point origin;
		Dimension size;

		public RenderTask(byte level, BoundingBox boundingBox, Point origin,
				Dimension size)
		{
			this.boundingBox = boundingBox;
			this.level = level;
			this.origin = origin;
			this.size = size;
		}

		@Override
		public void run()
		{
			try
			{
				if (dynamicLayer != null)
				{
					byte[] rawTile = LayerAccess
							.renderTile(
									dynamicLayer,
									size.width,
									size.height, boundingBox.minLongitude,
									boundingBox.minLatitude, boundingBox.maxLongitude,
									boundingBox.maxLatitude);
					// A null result keeps the previous image; if decoding fails, decodeByteArray
					// gives null, which replaces the held image, and draw then paints nothing.
					if (rawTile != null)
					{
						Bitmap tile = BitmapFactory.decodeByteArray(
								rawTile, 0, rawTile.length);
						bitmapHolder.update(level, tile, origin);
						// The redraw brings draw back; if the view has not moved since the
						// request, level and origin now match the holder and no new task is
						// queued.
						onChange();
					}
				}
				
			}
			catch (Exception ex)
			{
				if (MapViewHelper.debug)
					ex.printStackTrace();
			}
		}
	}

	@Override
	public void onDestroy() {
		// shutdown refuses new tasks but lets a queued or running render finish.
		executor.shutdown();
		super.onDestroy();
	}
	
	@Override
	public synchronized void setDisplayModel(DisplayModel displayModel) {
		super.setDisplayModel(displayModel);
	}
	
	@Override
	protected void onRemove() {
		super.onRemove();
	}

	@Override
	public void onChange() {
		requestRedraw();
	}

	@Override
	public boolean onLongPress(LatLong clickPoint, Point mapPoint, Point screenPoint) {
		if (dynamicLayer != null)
		{
			// GeoPoint takes longitude first, then latitude.
			return dynamicLayer.onLongPress(new GeoPoint(clickPoint.longitude, clickPoint.latitude), 
					                 new PointF((float) screenPoint.x, (float) screenPoint.y));
		}
		else
		{
			return super.onLongPress(clickPoint, mapPoint, screenPoint);
		}
	}

	@Override
	public boolean onTap(LatLong clickPoint, Point mapPoint, Point screenPoint) {
		if (dynamicLayer != null)
		{
			return dynamicLayer.onSingleTap(new GeoPoint(clickPoint.longitude, clickPoint.latitude), 
					                 new PointF((float) screenPoint.x, (float) screenPoint.y));
		}
		else
		{
			return super.onTap(clickPoint, mapPoint, screenPoint);
		}
	}
}
