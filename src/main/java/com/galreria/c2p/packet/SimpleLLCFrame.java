package com.galreria.c2p.packet;

import java.nio.ByteBuffer;

/**
 * Simple implementation of a LLC frame. Supports only on frames that are preceded by
 * a LLC SNAP header.
 */
public class SimpleLLCFrame {

	public static final int GEONET_ETHERTYPE = 0x8947;
	public static final int WSMP_ETHERTYPE = 0x88DC;

	private int etherType;

	private SimpleLLCFrame() {
	}

	/**
	 * A SNAP header consumes 8 bytes: DSAP, SSAP, control, 3-byte OUI and a 2-byte EtherType. Any
	 * other header returns null after consuming 2 bytes.
	 */
	public static SimpleLLCFrame readFrom(ByteBuffer buffer) {
		int dsap = buffer.get() & 0xFF;
		int ssap = buffer.get() & 0xFF;

		if (dsap == 0xAA && ssap == 0xAA) {
			buffer.position(buffer.position() + 1); // control
			buffer.position(buffer.position() + 3); // OUI
		} else {
			return null;
		}

		SimpleLLCFrame llcFrame = new SimpleLLCFrame();
		// The EtherType is read unsigned, so bytes 0x89 0x47 give 0x8947, which matches
		// GEONET_ETHERTYPE.
		llcFrame.etherType = buffer.getShort() & 0xFFFF;
		return llcFrame;
	}

	public int getEtherType() {
		return etherType;
	}

	public boolean isGeonet() {
		return etherType == GEONET_ETHERTYPE;
	}

	public boolean isWsmp() {
		return etherType == WSMP_ETHERTYPE;
	}

	@Override
	public String toString() {
		return "SimpleLLCFrame{" +
				"etherType=" + etherType +
				'}';
	}

}
