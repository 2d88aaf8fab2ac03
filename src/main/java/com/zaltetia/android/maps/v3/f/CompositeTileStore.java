package com.zaltetia.android.maps.v3.f;

import a.a.a.a.u;
import a.a.b.d.a.g;
import a.a.b.d.f.a_2;

import android.os.Environment;

import java.util.ArrayList;
import java.util.List;

/**
 * Read-only chain of stores, queried in insertion order; the first store that answers wins.
 */
public class CompositeTileStore extends g {
	protected List<g> stores;

	public CompositeTileStore() {
		super(Environment.getExternalStorageDirectory(), null, null);
		this.stores = new ArrayList<g>();
	}

	public void addStore(g store) {
		// Duplicates are detected with equals. A single null entry can be added; the lookups skip
		// it.
		if (this.stores.contains(store)) {
			throw new IllegalArgumentException("Duplicate tile store");
		}
		this.stores.add(store);
	}

	@Override
	public synchronized boolean a_6(a_2 tile) {
		for (g store : stores) {
			if (store != null) {
				if (store.a_6(tile)) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public synchronized u a(a_2 tile) {
		u tileData = null;
		for (g store : stores) {
			if (store != null) {
				tileData = store.a(tile);
				if (tileData != null) {
					break;
				}
			}
		}
		return tileData;
	}

	/**
	 * Writes are discarded; tiles enter only through the member stores.
	 */
	@Override
	public synchronized void a(a_2 tile, u tileData) {
		// Do nothing.
	}
}
