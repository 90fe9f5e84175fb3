package com.quaritra.inogeni;

/**
 * The device types the updater serves. A constant's name is the type that InogeniDevice reports
 * and that an update package's [Hardware] Device Type must contain.
 */
public enum InogeniDeviceType {
	// Has an EDID.
	DVI2USB3(0x0001),
	// Has no EDID.
	SDI2USB3(0x0002);

	public final int vendorId = 0x2997;
	public final int productId;

	InogeniDeviceType(int productId) {
		this.productId = productId;
	}
}
