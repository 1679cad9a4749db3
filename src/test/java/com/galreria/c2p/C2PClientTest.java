/*
 * Runs a real C2PClient on a free UDP port and feeds it hex datagrams from short-lived loopback
 * sockets. RecordingListener collects the client's callbacks, which arrive on another thread, and
 * the test thread takes them from its queue in order. Source checks compare the address of the
 * sending socket with getSourceAddress. Most tests end by asserting that the queue is empty, so an
 * extra or duplicate callback fails the test.
 */
package com.galreria.c2p;

import static com.galreria.c2p.packet.C2PPacketTest.RX_V1_QOS;
import static com.galreria.c2p.packet.C2PPacketTest.TX_V1;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galreria.c2p.packet.C2PPacketTest;
import com.galreria.c2p.packet.C2PRXPacket;
import com.galreria.c2p.packet.C2PTXPacket;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * The read loops of {@link C2PClient} and {@link C2PSimpleClient}, fed over loopback.
 */
class C2PClientTest {

	private final RecordingListener listener = new RecordingListener();

	/**
	 * Binding to port 0 lets the system pick an unused port; the socket is closed again and only
	 * the number is kept for the client.
	 */
	private static int freePort() throws IOException {
		try (DatagramSocket socket = new DatagramSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/** Sends the datagram to 127.0.0.1 from a socket bound to the given address and returns that socket's address. */
	private static SocketAddress send(String from, int port, String datagram) throws IOException {
		try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getByName(from))) {
			byte[] bytes = C2PPacketTest.hex(datagram);
			socket.send(new DatagramPacket(bytes, bytes.length, InetAddress.getByName("127.0.0.1"), port));
			return socket.getLocalSocketAddress();
		}
	}

	@Test
	void clientDeliversPacketsUntilStopped() throws Exception {
		int port = freePort();
		C2PClient client = new C2PClient(port);
		client.addListener(listener);
		client.start();
		assertEquals("ready", listener.next());

		SocketAddress rxSender = send("127.0.0.1", port, RX_V1_QOS);
		C2PRXPacket rx = (C2PRXPacket) listener.next();
		assertEquals(rxSender, rx.getSourceAddress());
		// The RSSI byte B0 is 176 unsigned, which reads as the signed value -80.
		assertEquals(-80, rx.getRssiAntenna1());
		SocketAddress txSender = send("127.0.0.1", port, TX_V1);
		C2PTXPacket tx = (C2PTXPacket) listener.next();
		assertEquals(txSender, tx.getSourceAddress());
		// The power byte F6 is read as the signed value -10.
		assertEquals(-10, tx.getTransmissionPower());

		client.stopAndWait(5000);
		assertEquals("shutdown", listener.next());
		// A stopped client starts again; start on a running client ends its loop first.
		client.start();
		assertEquals("ready", listener.next());
		client.start();
		assertEquals("shutdown", listener.next());
		assertEquals("ready", listener.next());
		client.stop();
		assertEquals("shutdown", listener.next());
		assertTrue(listener.events.isEmpty());
	}

	@Test
	void clientWithSourceHostIgnoresOtherHosts() throws Exception {
		int port = freePort();
		C2PClient client = new C2PClient("127.0.0.2", C2PClient.DEFAULT_BUFFER_SIZE, port);
		client.addListener(listener);
		client.start();
		assertEquals("ready", listener.next());

		send("127.0.0.1", port, RX_V1_QOS);
		send("127.0.0.1", port, TX_V1);
		SocketAddress accepted = send("127.0.0.2", port, RX_V1_QOS);
		assertEquals(accepted, ((C2PRXPacket) listener.next()).getSourceAddress());

		client.stopAndWait(5000);
		assertEquals("shutdown", listener.next());
		assertTrue(listener.events.isEmpty());
	}

	@Test
	void unresolvableSourceHostGivesOnlyOnError() throws Exception {
		// The .invalid top-level domain is reserved and never resolves. The failure comes through
		// onError instead of being thrown from start.
		C2PClient client = new C2PClient("obu.invalid", C2PClient.DEFAULT_BUFFER_SIZE, freePort());
		client.addListener(listener);
		client.start();
		assertInstanceOf(UnknownHostException.class, listener.next());
		client.stopAndWait(5000);
		// A failed resolve gives onError alone. The loop never reports ready, so it reports no
		// shutdown either.
		assertTrue(listener.events.isEmpty(), "neither onReady nor onShutdown");
	}

	@Test
	void simpleClientLoopsOnItsThreadUntilInterrupted() throws Exception {
		// C2PSimpleClient.loop blocks the thread that calls it. An IOException is routed to
		// onError so the final check can see it as a queued Throwable.
		Thread thread = new Thread(() -> {
			try {
				C2PSimpleClient.loop(listener);
			} catch (IOException e) {
				listener.onError(e);
			}
		});
		thread.start();
		// loop gives no sign that the port is bound, so the datagram goes again until it arrives.
		Object event = null;
		// There are at most 50 tries of 100 ms each, about 5 seconds in all, before the instanceof
		// check fails on a null event.
		for (int i = 0; i < 50 && event == null; i++) {
			send("127.0.0.1", C2PSimpleClient.PORT, RX_V1_QOS);
			event = listener.events.poll(100, TimeUnit.MILLISECONDS);
		}
		assertInstanceOf(C2PRXPacket.class, event);

		// An interrupt should end the loop. join waits at most 5 seconds, and isAlive shows
		// whether the thread ended in that time.
		thread.interrupt();
		thread.join(5000);
		assertFalse(thread.isAlive());
		assertFalse(listener.events.stream().anyMatch(Throwable.class::isInstance));
	}

}
