package com.zaltetia.android.maps.v3.layers.wmts;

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

/**
 * Renders a dynamic layer by decoding tiles on a background thread and drawing the most recently
 * decoded bitmap.
 */
public class DynamicLayerRenderer extends a.a.b.d.a_2 implements a.a.b.e.a.c {

	protected DynamicLayer dynamicLayer;
	private ThreadPoolExecutor executor;
	private Future<?> pendingTask;
	private BitmapHolder bitmapHolder;
	private Matrix matrix;

	public DynamicLayerRenderer(DynamicLayer layer) {
		this.dynamicLayer = layer;
		// A single worker thread, so render tasks run one at a time in the order they were
		// submitted.
		executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(1);
		bitmapHolder = new BitmapHolder();
		matrix = new Matrix();
	}

	@Override
	public void a(a.a.a.c.a_2 _tile, byte level, a.a.a.a.c state, a.a.a.c.f origin)
	{
		state.b();
		// A new task is queued only when level or origin differ from those of the held bitmap. The
		// holder starts with a null origin, so the first draw always submits.
		if (bitmapHolder.level != level || bitmapHolder.origin == null
				|| !bitmapHolder.origin.equals(origin))
		{
			// The previous task is cancelled with interruption. purge then removes cancelled tasks
			// that are still queued, so a task that never started never runs.
			if (pendingTask != null)
				pendingTask.cancel(true);

			executor.purge();

			// create rendering task and run it on the background executor
			RenderTask task = new RenderTask(level, _tile, origin);
			pendingTask = executor.submit(task);

			matrix.reset();
			matrix.setTranslate(0, 0);
			matrix.setScale(0, 0);
		}

		// Until the new task finishes, the held bitmap may still belong to the previous level or
		// origin.
		Canvas origCanvas = a.a.b.a.a.c.a(state);

		if (bitmapHolder.getBitmap() != null)
			origCanvas.drawBitmap(bitmapHolder.getBitmap(), matrix, null);

	}

	/**
	 * holds the latest rendered bitmap with the level and origin it was rendered for
	 */
	class BitmapHolder
	{
		Bitmap bitmap;
		byte level;
		a.a.a.c.f origin;

		public void update(byte level,
				Bitmap bitmap, a.a.a.c.f origin)
		{
			// Synchronized because update runs on the worker thread while getBitmap is read on the
			// drawing thread.
			synchronized (this)
			{

				// The replaced bitmap is recycled, so any reference obtained earlier from
				// getBitmap becomes unusable.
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
		a.a.a.c.a_2 _tile;
		byte level;
		a.a.a.c.f origin;

		public RenderTask(byte level, a.a.a.c.a_2 tile, a.a.a.c.f origin)
		{
			this._tile = tile;
			this.level = level;
			this.origin = origin;
		}

		@Override
		public void run()
		{
			try
			{
				if (dynamicLayer != null)
				{
					a.a.b.e.d tilingScheme = LayerAccess
							.getLayerEngine(
									dynamicLayer)
							.a().a_7;
					byte[] rawTile = LayerAccess
							.renderTile(
									dynamicLayer,
									tilingScheme.a().b,
									tilingScheme.a()
											.a_6, _tile.d_3,
									_tile.c_3, _tile.b,
									_tile.a_6);
					// A null tile leaves bitmap, level and origin unchanged, so the next draw with
					// the same level and origin submits again.
					if (rawTile != null)
					{
						Bitmap tile = BitmapFactory.decodeByteArray(
								rawTile, 0, rawTile.length);
						bitmapHolder.update(level, tile, origin);
					}
				}
				
			}
			catch (Exception ex)
			{
				// Any failure leaves the held bitmap as it was. The stack trace prints only when
				// debug is on.
				if (MapViewHelper.debug)
					ex.printStackTrace();
			}
		}
	}

	@Override
	public void b() {
		// Stops the executor from accepting new tasks; a task that is already running may still
		// complete.
		executor.shutdown();
		super.b();
	}
	
	@Override
	public synchronized void a(a.a.b.e.a_2 listener) {
		super.a(listener);
	}
	
	@Override
	protected void c() {
		super.c();
	}

	@Override
	public void a_() {
		d();
	}

	@Override
	public boolean a(a.a.a.c.c clickPoint, a.a.a.c.f mapPoint, a.a.a.c.f screenPoint) {
		// The layer's result is returned; the base handler runs only when no layer is set.
		if (dynamicLayer != null)
		{
			return dynamicLayer.onLongPress(new GeoPoint(clickPoint.b, clickPoint.a_6), 
					                 new PointF((float) screenPoint.a_6, (float) screenPoint.b));
		}
		else
		{
			return super.a(clickPoint, mapPoint, screenPoint);
		}
	}

	@Override
	public boolean b(a.a.a.c.c clickPoint, a.a.a.c.f mapPoint, a.a.a.c.f screenPoint) {
		if (dynamicLayer != null)
		{
			return dynamicLayer.onSingleTap(new GeoPoint(clickPoint.b, clickPoint.a_6), 
					                 new PointF((float) screenPoint.a_6, (float) screenPoint.b));
		}
		else
		{
			return super.b(clickPoint, mapPoint, screenPoint);
		}
	}
}
