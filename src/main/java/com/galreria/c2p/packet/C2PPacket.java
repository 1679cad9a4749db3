package com.galreria.c2p.packet;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Generic C2P packet used within C2P Client
 */
public abstract class C2PPacket {

	/* Generics */
	protected byte[] rawContents;
	protected InetSocketAddress sourceAddress;

	/* C2P */
	protected long tstSec;
	protected long tstMsec;
	protected int version;

	/* 802.11 */
	/* llc (snap) */
	protected Simple80211Frame simple80211Frame;
	protected SimpleLLCFrame simpleLLCFrame;
	protected SimpleActionFrame simpleActionFrame;
	protected byte[] payload;

	C2PPacket() {
	}

	/**
	 * Returns the timestamp of the frame in seconds
	 * @return timestamp in seconds
	 */
	public long getTstSec() {
		return tstSec;
	}

	/**
	 * Returns the timestamp of the frame in milliseconds
	 * @return timestamp in milliseconds
	 */
	public long getTstMsec() {
		return tstMsec;
	}

	/**
	 * Returns the version of this packet
	 * @return version
	 */
	public int getVersion() {
		return version;
	}

	/**
	 * Returns the OBU's IP address and port that this data packet originated from
	 * @return {@link InetSocketAddress} containing the address and port
	 */
	public InetSocketAddress getSourceAddress() {
		return sourceAddress;
	}

	/**
	 * Returns a simple 802.11 MAC frame
	 * @return 802.11 frame
	 */
	public Simple80211Frame getSimple80211Frame() {
		return simple80211Frame;
	}

	/**
	 * Returns true if the frame has a simple 802.11 MAC frame
	 * @return true if frame available
	 */
	public boolean hasSimple80211Frame() {
		return simple80211Frame != null;
	}

	/**
	 * Returns a simple LLC frame
	 * @return LLC frame
	 */
	public SimpleLLCFrame getSimpleLLCFrame() {
		return simpleLLCFrame;
	}

	/**
	 * Returns true if the frame has a simple LLC frame
	 * @return true if frame available
	 */
	public boolean hasSimpleLLCFrame() {
		return simpleLLCFrame != null;
	}

	/**
	 * Returns a simple 802.11 Action frame
	 * @return 802.11 Action frame
	 */
	public SimpleActionFrame getSimpleActionFrame() {
		return simpleActionFrame;
	}

	/**
	 * Returns true if the frame has a simple 802.11 Action frame
	 * @return true if frame available
	 */
	public boolean hasSimpleActionFrame() {
		return simpleActionFrame != null;
	}

	/**
	 * Returns the payload following the LLC or Action frame, or null, if not present
	 * @return payload byte array or null
	 */
	public byte[] getPayload() {
		return payload != null ? Arrays.copyOf(payload, payload.length) : null;
	}

	/**
	 * Returns true if payload is present
	 * @return true if payload available
	 */
	public boolean hasPayload() {
		return payload != null;
	}

	/**
	 * Returns the raw contents of the packet
	 * @return raw contents or null, if not available
	 */
	public byte[] getRawContents() {
		return rawContents != null ? Arrays.copyOf(rawContents, rawContents.length) : null;
	}

	/**
	 * The version is the high nibble of the first byte. Version 1 adds two one-byte fields after
	 * the primary channel.
	 */
	private static boolean isSupportedVersion(int version) {
		return version == 0 || version == 1;
	}

	/**
	 * Parses one datagram and makes exactly one callback: onRXPacket, onTXPacket, onWarning or
	 * onError. The buffer must be flipped with position 0.
	 */
	public static void readFrom(InetSocketAddress sourceAddress, ByteBuffer buffer, C2PFrameListener listener) {
		// This copies bytes 0 to limit as the raw contents. If position were not 0, the copy would
		// underflow.
		byte[] raw = new byte[buffer.limit()];
		buffer.get(raw, 0, raw.length);
		// Rewinding puts the position back to 0, so parsing starts again at the version/type byte.
		buffer.rewind();

		if (!buffer.hasRemaining()) {
			listener.onWarning("Empty C2P packet from " + sourceAddress);
			return;
		}

		// The byte is signed, but the 0x0F mask drops the sign extension. For example, 0x12 gives
		// version 1 and type 2 (TX), and 0xF1 gives version 15, which is rejected.
		int versionAndType = buffer.get();
		int version = (versionAndType >> 4) & 0x0F;
		if (isSupportedVersion(version)) {
			int typeByte = versionAndType & 0x0F;
			if (typeByte == 1) {
				C2PRXPacket rxPacket = new C2PRXPacket();
				rxPacket.version = version;
				rxPacket.rawContents = raw;
				rxPacket.sourceAddress = sourceAddress;

				try {
					// Header fields are set before parsing. If parsing fails, the packet is
					// discarded and never delivered.
					rxPacket.readFromBuffer(buffer, version);
				} catch (IOException e) {
					listener.onError(e);
					return;
				} catch (BufferUnderflowException | IllegalArgumentException e) {
					listener.onWarning("Truncated C2P RX packet from " + sourceAddress);
					return;
				}
				listener.onRXPacket(rxPacket);
			} else if (typeByte == 2) {
				C2PTXPacket txPacket = new C2PTXPacket();
				txPacket.version = version;
				txPacket.rawContents = raw;
				txPacket.sourceAddress = sourceAddress;

				try {
					txPacket.readFromBuffer(buffer, version);
				} catch (IOException e) {
					listener.onError(e);
					return;
				} catch (BufferUnderflowException | IllegalArgumentException e) {
					listener.onWarning("Truncated C2P TX packet from " + sourceAddress);
					return;
				}
				listener.onTXPacket(txPacket);
			} else {
				listener.onWarning("Unknown C2P packet type: " + typeByte);
			}
		} else {
			listener.onWarning("Unknown C2P packet version: " + version);
		}
	}

}
