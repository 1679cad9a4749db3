package com.galreria.c2p.packet;

import java.nio.ByteBuffer;

/**
 * Simple implementation of a 802.11 MAC frame. Supports QoS data and action frames only.
 */
public class Simple80211Frame {

	public enum FrameType {
		QOS_DATA,
		ACTION
	}

	private String destination;
	private String source;
	private FrameType frameType;

	private Simple80211Frame() {
	}

	/**
	 * Returns null for unsupported types after consuming one byte. A QoS data header consumes 26
	 * bytes and an action header 24.
	 */
	public static Simple80211Frame readFrom(ByteBuffer buffer) {
		Simple80211Frame frame = new Simple80211Frame();

		// Only the first frame-control byte is read. For example, 0x88 gives version 0, type 2,
		// subtype 8 (QoS data), and 0xD0 gives type 0, subtype 13 (action).
		int frameControl = buffer.get() & 0xFF;
		int ver = frameControl & 0x03;
		int type = (frameControl >>> 2) & 0x03;
		int subtype = (frameControl >>> 4) & 0x0F;

		byte[] source = new byte[6];
		byte[] destination = new byte[6];

		if (ver == 0 && type == 0b10 && subtype == 0b1000) {
			frame.frameType = FrameType.QOS_DATA;

			// These 3 bytes are the second frame-control byte and the 2-byte duration.
			buffer.position(buffer.position() + 3); /* flags, duration */
			buffer.get(destination, 0, destination.length);
			buffer.get(source, 0, source.length);

			frame.destination = convertAddress(destination);
			frame.source = convertAddress(source);

			buffer.position(buffer.position() + 6); /* BSSID */
			buffer.position(buffer.position() + 2); /* seq ctrl */
			buffer.position(buffer.position() + 2); /* QoS ctrl */
			return frame;
		} else if (ver == 0 && type == 0 && subtype == 13) {
			frame.frameType = FrameType.ACTION;

			buffer.position(buffer.position() + 3); /* flags, duration */
			buffer.get(destination, 0, destination.length);
			buffer.get(source, 0, source.length);

			frame.destination = convertAddress(destination);
			frame.source = convertAddress(source);

			buffer.position(buffer.position() + 6); /* BSSID */
			buffer.position(buffer.position() + 2); /* seq ctrl */
			return frame;
		}
		return null;
	}

	private static String convertAddress(byte[] address) {
		// %X formats a negative byte as unsigned, so -1 is printed as "FF".
		return String.format("%02X:%02X:%02X:%02X:%02X:%02X", address[0], address[1], address[2], address[3], address[4], address[5]);
	}

	/**
	 * Returns the source address of the frame
	 * @return source address
	 */
	public String getSource() {
		return source;
	}

	/**
	 * Returns the destination address of the frame, usually the broadcast address
	 * @return destination address
	 */
	public String getDestination() {
		return destination;
	}

	public FrameType getFrameType() {
		return frameType;
	}

	@Override
	public String toString() {
		return "Simple80211Frame{" +
				"destination='" + destination + '\'' +
				", source='" + source + '\'' +
				", frameType=" + frameType +
				'}';
	}
}
