/*
 * Keeps SQLite tile stores ordered by the area of their metadata extent, smallest first, and
 * rejects a store that is already present. Only the SqliteTileStore overload of addStore inserts
 * anything.
 */
package com.zaltetia.android.maps.v3.layers.ezmap.tilestore;

import org.mapsforge.map.layer.cache.TileStore;

import com.zaltetia.android.maps.v3.f.CompositeTileStore;

import java.util.Iterator;

public class TileStoreList extends CompositeTileStore {
	@Override
	public void addStore(TileStore tileStore) {

	}

	public void addStore(SqliteTileStore tileStore) {
		if (stores.contains(tileStore)) {
			throw new IllegalArgumentException("Duplicate tile store");
		} else {
			MetaInfo metaInfo = tileStore.getMetaInfo();
			// A store without metadata (external origin, no meta_info) spans MetaInfo's default
			// extent, the whole world.
			if (metaInfo == null)
				metaInfo = new MetaInfo();
			double thisPercent = Math.abs((metaInfo.getXmax() - metaInfo.getXmin())
					* (metaInfo.getYmax() - metaInfo.getYmin()));
			double percent = 0.0;
			int i = 0;
			Iterator iterator = this.stores.iterator();

			while (iterator.hasNext()) {
				TileStore store = (TileStore) iterator.next();
				metaInfo = ((SqliteTileStore) store).getMetaInfo();
				if (metaInfo == null)
					metaInfo = new MetaInfo();
				percent = Math.abs((metaInfo.getXmax() - metaInfo.getXmin())
						* (metaInfo.getYmax() - metaInfo.getYmin()));

				// The new store goes before the first store with a strictly larger area. Inserting
				// area 50 into areas 20, 100 gives 20, 50, 100, and a store with an equal area
				// goes after the existing one.
				if (thisPercent < percent) {
					this.stores.add(this.stores.indexOf(store), tileStore);
					break;
				}

				++i;
			}

			// i reaches the size only when no larger store was found, so in that case the store is
			// appended at the end.
			if (i >= this.stores.size()) {
				this.stores.add(tileStore);
			}
		}
	}
}
