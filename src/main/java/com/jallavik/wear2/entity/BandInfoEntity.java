package com.jallavik.wear2.entity;

import java.io.Serializable;

/**
 * The band bound in the companion app, as it serializes it to Wear/band_info.ser.
 */
public class BandInfoEntity implements Serializable {

	private static final long serialVersionUID = 1L;

	private String address;

	public BandInfoEntity(String address) {
		this.address = address;
	}

	public String getAddress() {
		return address;
	}
}
