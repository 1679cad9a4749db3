package com.galreria.c2p.packet;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Wrapper for C2P TX packet frames
 */
@SuppressWarnings("unused")
public class C2PTXPacket extends C2PPacket {

    /* C2P */
    private int primaryChannel;
    private int secondaryChannel;
    private int usedInterface;
    private int dataRate;
    private int antenna;

    private long latitude;
    private long longitude;

    private int speed;
    private int heading;

    private int transmissionPower;

    private int tssiAntenna1;
    private int tssiAntenna2;

    C2PTXPacket() {
    }

	/**
	 * Fields are big-endian and follow the version/type byte. The fixed header is 26 bytes in
	 * version 0 and 28 in version 1, followed by the 802.11 frame.
	 */
	public void readFromBuffer(ByteBuffer buffer, int version) throws IOException {
        this.tstSec = buffer.getInt();
        // This widens the value as unsigned 32-bit, so bytes FF FF FF FF give 4294967295, not -1.
        this.tstSec &= 0xFFFFFFFFL;
        this.tstMsec = buffer.getInt();
        this.tstMsec &= 0xFFFFFFFFL;

        this.primaryChannel = buffer.get() & 0xFF;
        if (version == 1) {
            this.secondaryChannel = buffer.get() & 0xFF;
            this.usedInterface = buffer.get() & 0xFF;
        }
        this.dataRate = buffer.get() & 0xFF;
        this.antenna = buffer.get() & 0xFF;

        // Latitude and longitude stay signed; getInt sign-extends into the long.
        this.latitude = buffer.getInt();
        this.longitude = buffer.getInt();

        this.speed = buffer.getShort() & 0xFFFF;
        this.heading = buffer.getShort() & 0xFFFF;

        // Transmission power and the two TSSI bytes are signed, so 0xF6 gives -10.
        this.transmissionPower = buffer.get();

        this.tssiAntenna1 = buffer.get();
        this.tssiAntenna2 = buffer.get();

        // This is null for frame types other than QoS data or action. In that case the LLC, action
        // frame and payload stay null.
        this.simple80211Frame = Simple80211Frame.readFrom(buffer);
        if (simple80211Frame != null && simple80211Frame.getFrameType() == Simple80211Frame.FrameType.QOS_DATA) {
            this.simpleLLCFrame = SimpleLLCFrame.readFrom(buffer);
            if (this.simpleLLCFrame != null) {
                int remaining = buffer.remaining();
                // The last 4 bytes are left out of the payload. With 20 bytes remaining the
                // payload is 16 bytes, and with 4 or fewer it stays null.
                if (remaining > 4) {
                    this.payload = new byte[remaining - 4];
                    buffer.get(this.payload, 0, this.payload.length);
                }
            }
        } else if (simple80211Frame != null && simple80211Frame.getFrameType() == Simple80211Frame.FrameType.ACTION) {
            // SimpleActionFrame.readFrom never returns null. The payload takes every remaining
            // byte without the 4-byte trim and can be an empty array.
            this.simpleActionFrame = SimpleActionFrame.readFrom(buffer);
            if (simpleActionFrame != null) {
                int remaining = buffer.remaining();
                this.payload = new byte[remaining];
                buffer.get(this.payload, 0, this.payload.length);
            }
        }
	}

    /**
     * Returns the primary channel of this frame
     * @return primary channel
     */
	public int getChannel() {
		return primaryChannel;
	}

    /**
     * Returns the primary channel of this frame
     * @return primary channel
     */
	public int getPrimaryChannel() {
		return primaryChannel;
	}

    /**
     * Returns the secondary channel of this frame
     * @return secondary channel
     */
	public int getSecondaryChannel() {
		// This stays 0 for version 0 packets.
		return secondaryChannel;
	}

    /**
     * Returns used interface, bit 0 = 6E, bit 1 = 6F
     * @return used interface bitmask
     */
	public int getUsedInterface() {
		return usedInterface;
	}

    /**
     * Returns the data rate of this frame
     * @return data rate
     */
	public int getDataRate() {
		return dataRate;
	}

    /**
     * Returns the antenna used for the frame. Bit 0: ANT1, Bit 1: ANT2
     * @return antenna bitmask
     */
	public int getAntenna() {
		return antenna;
	}

    /**
     * Returns the latitude of the OBU
     * @return latitude
     */
	public long getLatitude() {
		return latitude;
	}

    /**
     * Returns the longitude of the OBU
     * @return longitude
     */
	public long getLongitude() {
		return longitude;
	}

    /**
     * Returns the speed of the OBU
     * @return speed
     */
	public int getSpeed() {
		return speed;
	}

    /**
     * Returns the heading of the OBU
     * @return heading
     */
	public int getHeading() {
		return heading;
	}

    /**
     * Returns the transmission power
     * @return transmission power
     */
	public int getTransmissionPower() {
		return transmissionPower;
	}

    /**
     * Returns the TSSI of antenna 1
     * @return tssi
     */
	public int getTssiAntenna1() {
		return tssiAntenna1;
	}

    /**
     * Returns the TSSI of antenna 2
     * @return tssi
     */
	public int getTssiAntenna2() {
		return tssiAntenna2;
	}

	@Override
	public String toString() {
		return "C2PTXPacket{" +
				"version=" + version +
				", sourceAddress=" + sourceAddress +
				", tstSec=" + tstSec +
				", tstMsec=" + tstMsec +
				", primaryChannel=" + primaryChannel +
				", secondaryChannel=" + secondaryChannel +
				", dataRate=" + dataRate +
				", antenna=" + antenna +
				", latitude=" + latitude +
				", longitude=" + longitude +
				", speed=" + speed +
				", heading=" + heading +
				", transmissionPower=" + transmissionPower +
				", tssiAntenna1=" + tssiAntenna1 +
				", tssiAntenna2=" + tssiAntenna2 +
				", simple80211Frame=" + simple80211Frame +
				", simpleLLCFrame=" + simpleLLCFrame +
				", simpleActionFrame=" + simpleActionFrame +
				", payload=" + Arrays.toString(payload) +
				'}';
	}
}
