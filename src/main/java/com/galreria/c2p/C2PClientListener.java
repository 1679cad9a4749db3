package com.galreria.c2p;

import com.galreria.c2p.packet.C2PFrameListener;

/**
 * Interface for listening to C2P client packets
 */
public interface C2PClientListener extends C2PFrameListener {

	/**
	 * onReady is called after the port is bound and before the first receive. onShutdown is called
	 * when the loop ends, unless sourceHost failed to resolve.
	 */
	void onReady();
	void onShutdown();

	@Override
	void onError(Throwable throwable);

}
