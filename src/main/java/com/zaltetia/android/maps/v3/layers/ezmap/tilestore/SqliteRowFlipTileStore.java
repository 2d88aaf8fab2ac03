/*
 * Stores and reads tiles with their rows counted in EzMap's direction, the same inversion
 * EzMapRowFlipTileSource applies to URLs. Both put and loadTile convert the row before delegating.
 * Because the base get and containsKey call loadTile, they see flipped rows too, while the
 * one-entry cache stays keyed by the unflipped Job.
 */
package com.zaltetia.android.maps.v3.layers.ezmap.tilestore;

import org.mapsforge.core.graphics.GraphicFactory;
import org.mapsforge.core.graphics.TileBitmap;
import org.mapsforge.core.model.Tile;
import org.mapsforge.map.layer.queue.Job;

import java.io.File;

/**
 * 注意下载EzMap瓦片时，EzMap的row方向和mapsforge的row方向相反，需要进行row反转
 * 	对应于ezmap RowFlip EzMapRowFlipTileSource
 */
public class SqliteRowFlipTileStore extends SqliteTileStore {
    public SqliteRowFlipTileStore(final File file, final String name, final GraphicFactory tileReader) {
        this(file, name, tileReader, false);
    }

    public SqliteRowFlipTileStore(final File file, final String name, final GraphicFactory tileReader, boolean externalOrigin) {
        super(file, name, tileReader, externalOrigin);
    }

    @Override
    public synchronized void put(Job tile, TileBitmap tileImage) {
        byte zoom = tile.tile.zoomLevel;
        int row = tile.tile.tileY;
        int column = tile.tile.tileX;
        int maxRow = Tile.getMaxTileNumber(zoom);
        // The inversion is its own inverse: if getMaxTileNumber(zoom) is 15, row 4 becomes 11 and
        // row 11 becomes 4, so put and loadTile agree.
        row = maxRow - row;
        // A row above the zoom's maximum turns negative, and such a tile is dropped without
        // anything being written.
        if (row < 0 || column < 0)
            return;

        Tile curTile = new Tile(column, row, zoom, tile.tile.tileSize);
        super.put(new Job(curTile, tile.hasAlpha), tileImage);
    }

    @Override
    protected TileBitmap loadTile(final Job tile) {
        byte zoom = tile.tile.zoomLevel;
        int row = tile.tile.tileY;
        int column = tile.tile.tileX;
        int maxRow = Tile.getMaxTileNumber(zoom);
        row = maxRow - row;
        if (row < 0 || column < 0)
            return null;

        Tile curTile = new Tile(column, row, zoom, tile.tile.tileSize);
        return super.loadTile(new Job(curTile, tile.hasAlpha));
    }

}
