/*
 * Holds the action, latitude and longitude of a search request, which are set through the setters
 * before packData is called.
 */
package com.alibaba.mobileim.channel.itf.mimsc;

import com.alibaba.mobileim.channel.itf.ItfPacker;

/**
 * Fuzzy contact search request; send-only, encoded natively from the search type and position.
 */
public class ImReqSearchLatentContact implements ItfPacker {
	/**
	 * All three fields stay 0 until their setters run.
	 */
	private int action_;
	private double latitude_;
	private double longitude_;

	public ImReqSearchLatentContact() {
	}

	public void setAction(int action) {
		this.action_ = action;
	}

	public void setLatitude(double latitude) {
		this.latitude_ = latitude;
	}

	public void setLongitude(double longitude) {
		this.longitude_ = longitude;
	}

	/**
	 * Ignores data and always returns 0.
	 */
	@Override
	public int unpackData(byte[] data) {
		return 0;
	}

	/**
	 * Implemented in native code; the library that defines it must be loaded before the call, or
	 * the JVM throws UnsatisfiedLinkError.
	 */
	@Override
	public native byte[] packData();
}
