/*
 * Implements every client callback by adding one value to a single LinkedBlockingQueue. Callbacks
 * made on the client's thread can then be taken on the test thread in the order they came. Ready,
 * shutdown and warnings are queued as strings; packets and throwables are queued as themselves.
 */
package com.galreria.c2p;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.galreria.c2p.packet.C2PRXPacket;
import com.galreria.c2p.packet.C2PTXPacket;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Test listener that queues each callback in the order it comes: "ready", the packet,
 * "warning: " and the message, the throwable, "shutdown".
 */
public class RecordingListener implements C2PClientListener {

	/**
	 * The queue is public so tests can poll it with their own timeout or check that it is empty.
	 */
	public final BlockingQueue<Object> events = new LinkedBlockingQueue<>();

	/**
	 * Returns the next callback, waiting 5 seconds at most
	 * @return the queued event
	 */
	public Object next() throws InterruptedException {
		// poll gives null on timeout. The assertion turns that null into a test failure with a
		// message instead of a later cast or null failure.
		Object event = events.poll(5, TimeUnit.SECONDS);
		assertNotNull(event, "no callback within 5 seconds");
		return event;
	}

	@Override
	public void onReady() {
		events.add("ready");
	}

	@Override
	public void onShutdown() {
		events.add("shutdown");
	}

	@Override
	public void onRXPacket(C2PRXPacket rxPacket) {
		events.add(rxPacket);
	}

	@Override
	public void onTXPacket(C2PTXPacket txPacket) {
		events.add(txPacket);
	}

	@Override
	public void onWarning(String warningMessage) {
		events.add("warning: " + warningMessage);
	}

	@Override
	public void onError(Throwable throwable) {
		events.add(throwable);
	}

}
