/*
 * Lists output image formats; toString returns each constant's stored display name.
 */
package com.tutk.IOTC;

public enum OutputImageFormat {
    I420("I420"),
	NV21("NV21"),
	JPEG("JPEG");
	
	private OutputImageFormat(String friendlyName) {
		this.friendlyName = friendlyName;
	}
	private String friendlyName;
	
	public String toString() {
		return friendlyName;
	}
}
