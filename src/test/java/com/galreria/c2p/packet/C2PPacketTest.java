/*
 * Decodes fixed hex datagrams with C2PPacket.readFrom and checks the one callback each gives: a
 * packet whose fields match the bytes, or a warning string. RX_V1_QOS, TX_V1 and hex are public
 * because C2PClientTest sends the same datagrams. Variants are built by joining RX_V0_HEADER,
 * QOS_DATA and a tail. The first byte carries the version in its high digit and the type in its
 * low one: 11 is an RX of version 1, 12 a TX of version 1, and 01 an RX of version 0.
 */
package com.galreria.c2p.packet;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galreria.c2p.RecordingListener;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;

import org.junit.jupiter.api.Test;

/**
 * Decoding of C2P datagrams through {@link C2PPacket#readFrom}. The datagrams are hex strings,
 * spaces allowed, and serve the client tests too.
 */
public class C2PPacketTest {

	/** 802.11 QoS data header: broadcast destination, source 02:AB:3C:4D:5E:6F. */
	private static final String QOS_DATA = " 8800 0000 FFFFFFFFFFFF 02AB3C4D5E6F 02AB3C4D5E6F 0000 0000";
	private static final String RX_V0_HEADER = "01 00000001 00000002 AC 06 01 00000000 00000000 0000 0000 B0 B0 9C 9C 0000 0000";

	/** RX version 1, QoS data, LLC SNAP with the GeoNet EtherType, payload 01 to 05 and a 4-byte FCS. */
	public static final String RX_V1_QOS = "11 FFFFFFFF 000001F4 B4 AC 02 0C 03 F8A432EB 075BCD15 0032 0168 B0 B5 9C 9D FFFF 8000"
			+ QOS_DATA + " AAAA03 000000 8947 0102030405 DEADBEEF";
	/** RX version 0, action frame, payload 0A 0B 0C. */
	public static final String RX_V0_ACTION = RX_V0_HEADER
			+ " D000 0000 FFFFFFFFFFFF 021122334455 FFFFFFFFFFFF 0000 0004 0001 8001 0A0B0C";
	/** TX version 1, QoS data, LLC SNAP with the WSMP EtherType, payload 2A and a 4-byte FCS. */
	public static final String TX_V1 = "12 80000000 000000C8 B4 AC 01 0C 01 F8A432EB 075BCD15 0032 0168 F6 EC F1"
			+ QOS_DATA + " AAAA03 000000 88DC 2A 00000000";

	/**
	 * SOURCE is never bound to a socket; readFrom only copies it into packets and warnings.
	 */
	private static final InetSocketAddress SOURCE = new InetSocketAddress("127.0.0.1", 7943);

	private final RecordingListener listener = new RecordingListener();

	/**
	 * Returns the bytes that a hex string gives, spaces left out
	 * @param hex hex digits, two a byte
	 * @return bytes
	 */
	public static byte[] hex(String hex) {
		// All whitespace is removed first. An odd digit count drops the last digit, because length
		// / 2 rounds down, and a non-hex pair throws NumberFormatException.
		String digits = hex.replaceAll("\\s", "");
		byte[] bytes = new byte[digits.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			// parseInt gives 0 to 255, and the cast wraps the top half: B0 is 176, which becomes
			// the byte -80.
			bytes[i] = (byte) Integer.parseInt(digits.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}

	private Object decode(String datagram) {
		// poll below does not wait, so this relies on readFrom calling the listener before it
		// returns.
		C2PPacket.readFrom(SOURCE, ByteBuffer.wrap(hex(datagram)), listener);
		Object event = listener.events.poll();
		assertTrue(listener.events.isEmpty(), "exactly one callback");
		return event;
	}

	@Test
	void decodesRxVersion1QosDataAndVersion0ActionFrame() {
		C2PRXPacket rx = (C2PRXPacket) decode(RX_V1_QOS);
		assertEquals(1, rx.getVersion());
		assertEquals(SOURCE, rx.getSourceAddress());
		// The raw contents are the whole datagram, header included.
		assertArrayEquals(hex(RX_V1_QOS), rx.getRawContents());
		// FFFFFFFF yields 4294967295, so the seconds field is read as an unsigned 32-bit value
		// into a long.
		assertEquals(4294967295L, rx.getTstSec());
		assertEquals(500, rx.getTstMsec());
		assertEquals(180, rx.getPrimaryChannel());
		assertEquals(172, rx.getSecondaryChannel());
		assertEquals(2, rx.getUsedInterface());
		assertEquals(12, rx.getDataRate());
		assertEquals(3, rx.getAntenna());
		// F8A432EB is read as a signed int, -123456789, while 075BCD15 is 123456789.
		assertEquals(-123456789, rx.getLatitude());
		assertEquals(123456789, rx.getLongitude());
		assertEquals(50, rx.getSpeed());
		assertEquals(360, rx.getHeading());
		assertEquals(-80, rx.getRssiAntenna1());
		assertEquals(-75, rx.getRssiAntenna2());
		assertEquals(-100, rx.getNoiseAntenna1());
		assertEquals(-99, rx.getNoiseAntenna2());
		// The CBR fields FFFF and 8000 are unsigned, giving 65535 and 32768.
		assertEquals(65535, rx.getCbrAntenna1());
		assertEquals(32768, rx.getCbrAntenna2());
		assertEquals(Simple80211Frame.FrameType.QOS_DATA, rx.getSimple80211Frame().getFrameType());
		assertEquals("FF:FF:FF:FF:FF:FF", rx.getSimple80211Frame().getDestination());
		assertEquals("02:AB:3C:4D:5E:6F", rx.getSimple80211Frame().getSource());
		assertTrue(rx.getSimpleLLCFrame().isGeonet());
		assertFalse(rx.hasSimpleActionFrame());
		// The payload stops before the trailing DEADBEEF, so the last 4 bytes are left out as the
		// FCS.
		assertArrayEquals(new byte[] {1, 2, 3, 4, 5}, rx.getPayload());

		C2PRXPacket v0 = (C2PRXPacket) decode(RX_V0_ACTION);
		assertEquals(0, v0.getVersion());
		assertEquals(172, v0.getPrimaryChannel());
		// The version 0 header has no secondary channel or interface byte; AC 06 01 are the
		// primary channel, data rate and antenna, so the secondary channel reads 0.
		assertEquals(0, v0.getSecondaryChannel());
		assertEquals(6, v0.getDataRate());
		assertEquals(1, v0.getAntenna());
		assertEquals(-80, v0.getRssiAntenna2());
		assertEquals(Simple80211Frame.FrameType.ACTION, v0.getSimple80211Frame().getFrameType());
		assertEquals("02:11:22:33:44:55", v0.getSimple80211Frame().getSource());
		assertFalse(v0.hasSimpleLLCFrame());
		// After the action frame's 24-byte header, 0004, 0001 and 8001 are read as action1,
		// action2 and mgmtId, which gives 4, 1 and 32769.
		assertEquals(4, v0.getSimpleActionFrame().getAction1());
		assertEquals(1, v0.getSimpleActionFrame().getAction2());
		assertEquals(32769, v0.getSimpleActionFrame().getMgmtId());
		assertArrayEquals(new byte[] {10, 11, 12}, v0.getPayload());
	}

	@Test
	void decodesTx() {
		C2PTXPacket tx = (C2PTXPacket) decode(TX_V1);
		assertEquals(1, tx.getVersion());
		// 80000000 is 2147483648, just past the int range, which is why the seconds field is a
		// long.
		assertEquals(2147483648L, tx.getTstSec());
		assertEquals(200, tx.getTstMsec());
		assertEquals(180, tx.getPrimaryChannel());
		assertEquals(172, tx.getSecondaryChannel());
		assertEquals(1, tx.getUsedInterface());
		assertEquals(12, tx.getDataRate());
		assertEquals(1, tx.getAntenna());
		assertEquals(-123456789, tx.getLatitude());
		assertEquals(123456789, tx.getLongitude());
		assertEquals(50, tx.getSpeed());
		assertEquals(360, tx.getHeading());
		// The bytes F6, EC and F1 give the signed values -10, -20 and -15.
		assertEquals(-10, tx.getTransmissionPower());
		assertEquals(-20, tx.getTssiAntenna1());
		assertEquals(-15, tx.getTssiAntenna2());
		assertEquals("02:AB:3C:4D:5E:6F", tx.getSimple80211Frame().getSource());
		assertTrue(tx.getSimpleLLCFrame().isWsmp());
		assertArrayEquals(new byte[] {42}, tx.getPayload());
	}

	@Test
	void framesOtherThanQosDataWithSnapOrActionCarryNoPayload() {
		// With only 08 FFFF after the header, the packet still arrives, with no 802.11 frame and
		// no payload, and no warning. A cut QoS header after a version 1 header gives a truncation
		// warning instead, as the last test shows.
		C2PRXPacket data = (C2PRXPacket) decode(RX_V0_HEADER + " 08 FFFF");
		assertFalse(data.hasSimple80211Frame());
		assertFalse(data.hasPayload());

		// E0E0 03 in place of AAAA03 is not SNAP, so no LLC frame is set and no payload is kept.
		C2PRXPacket notSnap = (C2PRXPacket) decode(RX_V0_HEADER + QOS_DATA + " E0E0 03 0102030405");
		assertFalse(notSnap.hasSimpleLLCFrame());
		assertFalse(notSnap.hasPayload());

		// When only the 4-byte FCS follows the SNAP header, the packet has no payload at all,
		// rather than an empty one.
		C2PRXPacket fcsOnly = (C2PRXPacket) decode(RX_V0_HEADER + QOS_DATA + " AAAA03 000000 8947 DEADBEEF");
		assertTrue(fcsOnly.getSimpleLLCFrame().isGeonet());
		assertFalse(fcsOnly.hasPayload());
	}

	@Test
	void badDatagramsGiveOneWarningAndNoPacket() {
		assertEquals("warning: Empty C2P packet from " + SOURCE, decode(""));
		// The version is checked before the type, so 21 is rejected for version 2 without its type
		// being examined.
		assertEquals("warning: Unknown C2P packet version: 2", decode("21 00"));
		assertEquals("warning: Unknown C2P packet type: 3", decode("13 00"));
		// cut in the 802.11 header, after a whole version 1 RX header
		assertEquals("warning: Truncated C2P RX packet from " + SOURCE,
				decode("11 FFFFFFFF 000001F4 B4 AC 02 0C 03 F8A432EB 075BCD15 0032 0168 B0 B5 9C 9D FFFF 8000 8800"));
		// 02 is a TX of version 0, and it ends inside the TX header after the seconds field.
		assertEquals("warning: Truncated C2P TX packet from " + SOURCE, decode("02 00000064"));
	}

}
