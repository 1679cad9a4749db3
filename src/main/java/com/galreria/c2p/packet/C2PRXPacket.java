package com.galreria.c2p.packet;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Wrapper for C2P RX packet frames
 */
@SuppressWarnings("unused")
public class C2PRXPacket extends C2PPacket {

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

    private int rssiAntenna1;
    private int rssiAntenna2;
    private int noiseAntenna1;
    private int noiseAntenna2;
    private int cbrAntenna1;
    private int cbrAntenna2;

    C2PRXPacket() {
    }

	/**
	 * Fields are big-endian and follow the version/type byte. The fixed header is 31 bytes in
	 * version 0 and 33 in version 1, followed by the 802.11 frame.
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

        // The RSSI and noise bytes are signed, so 0xB0 gives -80.
        this.rssiAntenna1 = buffer.get();
        this.rssiAntenna2 = buffer.get();
        this.noiseAntenna1 = buffer.get();
        this.noiseAntenna2 = buffer.get();

        // The CBR values are unsigned 16-bit, from 0 to 65535.
        this.cbrAntenna1 = buffer.getShort() & 0xFFFF;
        this.cbrAntenna2 = buffer.getShort() & 0xFFFF;

        // This is null for frame types other than QoS data or action. In that case the LLC, action
        // frame and payload stay null, and the remaining bytes are ignored.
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
		// This stays 0 for version 0 packets, which do not carry the field.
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
     * Returns the antenna which received the frame. Bit 0: ANT1, Bit 1: ANT2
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
     * Returns the RSSI of ANT1
     * @return rssi
     */
	public int getRssiAntenna1() {
		return rssiAntenna1;
	}

    /**
     * Returns the RSSI of ANT2
     * @return rssi
     */
	public int getRssiAntenna2() {
		return rssiAntenna2;
	}

    /**
     * Returns the noise measured by ANT1
     * @return noise
     */
	public int getNoiseAntenna1() {
		return noiseAntenna1;
	}

    /**
     * Returns the noise measured by ANT2
     * @return noise
     */
	public int getNoiseAntenna2() {
		return noiseAntenna2;
	}

    /**
     * Returns the CBR of 6E interface
     * @return cbr
     */
	public int getCbrAntenna1() {
		return cbrAntenna1;
	}

    /**
     * Returns the CBR of 6F interface
     * @return cbr
     */
	public int getCbrAntenna2() {
		return cbrAntenna2;
	}

	@Override
	public String toString() {
		return "C2PRXPacket{" +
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
				", rssiAntenna1=" + rssiAntenna1 +
				", rssiAntenna2=" + rssiAntenna2 +
				", noiseAntenna1=" + noiseAntenna1 +
				", noiseAntenna2=" + noiseAntenna2 +
				", cbrAntenna1=" + cbrAntenna1 +
				", cbrAntenna2=" + cbrAntenna2 +
				", simple80211Frame=" + simple80211Frame +
				", simpleLLCFrame=" + simpleLLCFrame +
				", simpleActionFrame=" + simpleActionFrame +
				", payload=" + Arrays.toString(payload) +
				'}';
	}
}
