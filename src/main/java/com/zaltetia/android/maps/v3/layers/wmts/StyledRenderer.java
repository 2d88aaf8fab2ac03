package com.zaltetia.android.maps.v3.layers.wmts;

import a.a.a.c.i;

/**
 * A base renderer plus a style and a label style, both of which take part in equality and hashing.
 */
public class StyledRenderer extends a.a.b.d.f.a_2 {

    protected a.a.b.d.a.g style = null;
    protected a.a.b.d.c.a.e labelStyle = null;
	
	public StyledRenderer(i this_source, a.a.b.d.a.g style, a.a.b.d.c.a.e labelStyle, boolean hitTestEnabled) {
		super(this_source, hitTestEnabled);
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

        if ((this.style != null) && (!this.style.equals(renderer.style))) {
            return false;
        }
        if ((this.labelStyle != null) && (!this.labelStyle.equals(renderer.labelStyle))) {
            return false;
        }

        return true;
    }

    public String a() {
        return super.a();
    }

    public int hashCode() {
        int hash = 337;
        // Combines 337 times the base hash with both style hashes; a null style adds 0.
        hash = 337 * super.hashCode() + ((this.style != null) ? this.style.hashCode() : 0) + ((this.labelStyle != null) ? this.labelStyle.hashCode() : 0);
        return hash;
    }

	public a.a.b.d.a.g getStyle() {
		return style;
	}

	public a.a.b.d.c.a.e getLabelStyle() {
		return labelStyle;
	}
}
