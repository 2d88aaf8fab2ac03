package com.zaltetia.android.maps.v3.geometry;

/**
 * 矩形范围（MBR）。A new Envelope() is empty until it takes a point or another envelope.
 */
public class Envelope {
	private double xMin = Double.NaN;
	private double yMin = Double.NaN;
	private double xMax = Double.NaN;
	private double yMax = Double.NaN;

	public Envelope() {
	}

	public Envelope(double xMin, double yMin, double xMax, double yMax) {
		this.xMin = Math.min(xMin, xMax);
		this.yMin = Math.min(yMin, yMax);
		this.xMax = Math.max(xMin, xMax);
		this.yMax = Math.max(yMin, yMax);
	}

	/**
	 * Copies other; a null other gives an empty envelope.
	 */
	public Envelope(Envelope other) {
		expandToInclude(other);
	}

	public boolean isEmpty() {
		return Double.isNaN(xMin);
	}

	/**
	 * Grows this envelope to cover other; a null or empty other changes nothing.
	 */
	public void expandToInclude(Envelope other) {
		if (other == null || other.isEmpty()) {
			return;
		}
		if (isEmpty()) {
			xMin = other.xMin;
			yMin = other.yMin;
			xMax = other.xMax;
			yMax = other.yMax;
		} else {
			xMin = Math.min(xMin, other.xMin);
			yMin = Math.min(yMin, other.yMin);
			xMax = Math.max(xMax, other.xMax);
			yMax = Math.max(yMax, other.yMax);
		}
	}

	public double getxMin() {
		return xMin;
	}

	public double getyMin() {
		return yMin;
	}

	public double getxMax() {
		return xMax;
	}

	public double getyMax() {
		return yMax;
	}
}
