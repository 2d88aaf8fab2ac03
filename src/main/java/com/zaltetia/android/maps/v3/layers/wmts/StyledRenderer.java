/*
 * A mapsforge tile Job that also carries a TileStore and a TileSource, both readable through
 * getters. Equality and hashing combine both with the Job's own, so two jobs for the same tile but
 * with different stores or sources are unequal.
 */
package com.zaltetia.android.maps.v3.layers.wmts;

import org.mapsforge.core.model.Tile;
import org.mapsforge.map.layer.cache.TileStore;
import org.mapsforge.map.layer.download.tilesource.TileSource;
import org.mapsforge.map.layer.queue.Job;

public class StyledRenderer extends Job {

    protected TileStore style = null;
    protected TileSource labelStyle = null;
	
	public StyledRenderer(Tile tile, TileStore style, TileSource labelStyle, boolean hasAlpha) {
		super(tile, hasAlpha);
		this.style = style;
		this.labelStyle = labelStyle;
	}
    
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (!super.equals(obj)) {
            return false;
        } else if (!(obj instanceof StyledRenderer)) {
            return false;
        }

        StyledRenderer renderer = (StyledRenderer) obj;

        // A null style equals only a null style, so equality stays symmetric and matches hashCode.
        if ((this.style != null) ? !this.style.equals(renderer.style) : renderer.style != null) {
            return false;
        }
        if ((this.labelStyle != null) ? !this.labelStyle.equals(renderer.labelStyle) : renderer.labelStyle != null) {
            return false;
        }

        return true;
    }

    /**
     * Returns the Job key unchanged, so the key ignores style and labelStyle.
     */
    public String getKey() {
        return super.getKey();
    }

    public int hashCode() {
        int hash = 337;
        // The hash is 337 times the Job hash plus the hash of each non-null style, where a null
        // adds 0; the starting value of 337 is overwritten.
        hash = 337 * super.hashCode() + ((this.style != null) ? this.style.hashCode() : 0) + ((this.labelStyle != null) ? this.labelStyle.hashCode() : 0);
        return hash;
    }

	public TileStore getStyle() {
		return style;
	}

	public TileSource getLabelStyle() {
		return labelStyle;
	}
}
