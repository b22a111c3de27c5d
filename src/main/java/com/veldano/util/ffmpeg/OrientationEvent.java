/*
 * Holds one orientation change: a timestamp and orientation fixed at construction, plus a
 * duration, width and height that may be set later. Events order by timestamp alone, so sorting a
 * list puts them in time order, and toString joins all five values between fixed separator
 * strings.
 */
package com.veldano.util.ffmpeg;

public class OrientationEvent implements Comparable<OrientationEvent>{

	private final double timestamp;

	private final int orientation;

	/**
	 * Neither constructor sets this, so it reads 0.0 until setDuration is called.
	 */
	private double duration;

	private int width;

	private int height;

	public OrientationEvent(double timestamp, int orientation) {
		this.timestamp = timestamp;
		this.orientation = orientation;
	}

	public OrientationEvent(double timestamp, int orientation, int width, int height) {
		this.timestamp = timestamp;
		this.orientation = orientation;
		setWidth(width);
		setHeight(height);
	}

	public double getTimestamp() {
		return timestamp;
	}

	public int getOrientation() {
		return orientation;
	}

	public double getDuration() {
		return duration;
	}

	public void setDuration(double duration) {
		this.duration = duration;
	}

	/**
	 * Compares timestamps only, so 1.5 against 2.0 gives -1, while two events at the same time but
	 * with different orientations give 0.
	 */
	@Override
	public int compareTo(OrientationEvent other) {
		if (timestamp > other.getTimestamp()) {
			return 1;
		} else if (timestamp < other.getTimestamp()) {
			return -1;
		}
		return 0;
	}

	/**
	 * @return the height
	 */
	public int getHeight() {
		return height;
	}

	/**
	 * @param height the height to set
	 */
	public void setHeight(int height) {
		this.height = height;
	}

	/**
	 * @return the width
	 */
	public int getWidth() {
		return width;
	}

	/**
	 * @param width the width to set
	 */
	public void setWidth(int width) {
		this.width = width;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(DecodingProvider.decode(""));
		sb.append(timestamp);
		sb.append(DecodingProvider.decode(""));
		sb.append(orientation);
		sb.append(DecodingProvider.decode(""));
		sb.append(duration);
		sb.append(DecodingProvider.decode(""));
		sb.append(width);
		sb.append(DecodingProvider.decode(""));
		sb.append(height);
		sb.append(DecodingProvider.decode(""));
		return sb.toString();
	}

}
