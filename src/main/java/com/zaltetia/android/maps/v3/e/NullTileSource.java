package com.zaltetia.android.maps.v3.e;

import a.a.a.c.i;
import a.a.b.d.c.a.e;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Source with no tiles: every URL is null and every number is zero. IoUtils.downloadTile returns
 * null for a null URL.
 */
public class NullTileSource implements e {

	@Override
	public long a_6() {
		return 0;
	}

	@Override
	public int a_7() {
		return 0;
	}

	@Override
	public URL a(i tile) throws MalformedURLException {
		return null;
	}

	@Override
	public byte a_8() {
		return 0;
	}

	@Override
	public byte b() {
		return 0;
	}

	@Override
	public boolean a() {
		return false;
	}

}
