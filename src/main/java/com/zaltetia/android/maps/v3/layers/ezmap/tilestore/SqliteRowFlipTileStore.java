package com.zaltetia.android.maps.v3.layers.ezmap.tilestore;

import a.a.a.a.l;
import a.a.a.a.u;
import a.a.a.c.i;

import java.io.File;

/**
 * 注意下载EzMap瓦片时，EzMap的row方向和mapsforge的row方向相反，需要进行row反转
 * 	对应于ezmap RowFlip EzMapRowFlipTileSource
 */
public class SqliteRowFlipTileStore extends SqliteTileStore {
    public SqliteRowFlipTileStore(final File file, final String name, final l tileReader) {
        this(file, name, tileReader, false);
    }

    public SqliteRowFlipTileStore(final File file, final String name, final l tileReader, boolean externalOrigin) {
        super(file, name, tileReader, externalOrigin);
    }

    @Override
    public synchronized void a(a.a.b.d.f.a_2 tile, u tileImage) {
        // Rows are mirrored exactly as in EzMapRowFlipTileSource, so stored rows follow EzMap
        // numbering. Saving and loading must both flip, or tiles land in the wrong row.
        byte zoom = tile.a_6.a_7;
        int row = tile.a_6.c;
        int column = tile.a_6.b_3;
        int MaxRow = i.a(zoom);
        row = MaxRow - row;
        // Rows outside the flip range are never stored.
        if (row < 0 || column < 0)
            return;

        i curTile = new i(column, row, zoom, tile.a_6.a_6);
        super.a(new a.a.b.d.f.a_2(curTile, tile.a), tileImage);
    }

    @Override
    protected u loadTile(final a.a.b.d.f.a_2 _tile) {
        byte zoom = _tile.a_6.a_7;
        int row = _tile.a_6.c;
        int column = _tile.a_6.b_3;
        int MaxRow = i.a(zoom);
        // The same flip as in saving, so a tile saved under a key is found again under that key.
        row = MaxRow - row;
        // A negative row after the flip reads as a missing tile.
        if (row < 0 || column < 0)
            return null;

        i curTile = new i(column, row, zoom, _tile.a_6.a_6);
        return super.loadTile(new a.a.b.d.f.a_2(curTile, _tile.a));
    }

}
