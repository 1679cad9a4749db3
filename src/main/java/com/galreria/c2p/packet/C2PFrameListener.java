package com.galreria.c2p.packet;

/**
 * Interface for listening to C2P client packets
 */
public interface C2PFrameListener {

	/**
	 * Callbacks run on the reading thread, one datagram at a time. The next receive waits until
	 * they return.
	 */
	void onRXPacket(C2PRXPacket rxPacket);
	void onTXPacket(C2PTXPacket txPacket);

	void onWarning(String warningMessage);
	/**
	 * Receives IOExceptions raised while reading a packet. Truncated packets arrive through
	 * onWarning instead.
	 */
	void onError(Throwable throwable);

}
