/*
 * Combines several tile stores for reading: lookups ask each added store in insertion order, and
 * writes are ignored.
 */
package com.zaltetia.android.maps.v3.f;

import org.mapsforge.core.graphics.TileBitmap;
import org.mapsforge.map.layer.cache.TileStore;
import org.mapsforge.map.layer.queue.Job;

import android.os.Environment;

import java.util.ArrayList;
import java.util.List;

public class CompositeTileStore extends TileStore {
	protected List<TileStore> stores;

	public CompositeTileStore() {
		// The base class gets the external storage directory and two nulls; the overridden lookups
		// below use only the stores list.
		super(Environment.getExternalStorageDirectory(), null, null);
		this.stores = new ArrayList<TileStore>();
	}

	public void addStore(TileStore store) {
		// Duplicates are found with equals; one null can be added, and later null entries are
		// skipped on lookup.
		if (this.stores.contains(store)) {
			throw new IllegalArgumentException("Duplicate tile store");
		}
		this.stores.add(store);
	}

	@Override
	public synchronized boolean containsKey(Job tile) {
		for (TileStore store : stores) {
			if (store != null) {
				if (store.containsKey(tile)) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public synchronized TileBitmap get(Job tile) {
		TileBitmap tileData = null;
		for (TileStore store : stores) {
			if (store != null) {
				// The first store in insertion order that returns a bitmap wins; null means no
				// store had it.
				tileData = store.get(tile);
				if (tileData != null) {
					break;
				}
			}
		}
		return tileData;
	}

	@Override
	public synchronized void put(Job tile, TileBitmap tileData) {
		// Do nothing.
	}
}
