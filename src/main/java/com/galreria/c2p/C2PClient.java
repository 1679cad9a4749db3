package com.galreria.c2p;

import com.galreria.c2p.packet.C2PFrameListener;
import com.galreria.c2p.packet.C2PPacket;
import com.galreria.c2p.packet.C2PRXPacket;
import com.galreria.c2p.packet.C2PTXPacket;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.StandardSocketOptions;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * C2P Client which asynchronously runs a read loop which passes processed packet
 * frames to {@link C2PClientListener} listeners. Multi-thread friendly.
 * The speed of the reading loop depends on the listeners.
 * If a listener is slow or synchronized, expect processing speed degradation.
 */
public final class C2PClient {

	public static final int DEFAULT_PORT = 7943;
	public static final int DEFAULT_BUFFER_SIZE = 16384;

	private final Logger logger = LoggerFactory.getLogger(C2PClient.class);

	private int bufferSize = DEFAULT_BUFFER_SIZE;
	private int port = DEFAULT_PORT;

	/**
	 * A copy-on-write list lets listeners be added or removed from any thread while the read loop
	 * is iterating. Each loop sees the list as it was when that loop began.
	 */
	private List<C2PClientListener> listeners = new CopyOnWriteArrayList<>();

	private Thread internalThread;
	private String sourceHost;

	/**
	 * Creates a new C2PClient.
	 */
	public C2PClient() {
	}

	/**
	 * Creates a new C2PClient.
	 * @param port The port which this service should listen to
	 */
	public C2PClient(int port) {
		this.port = port;
	}

	/**
	 * Creates a new C2PClient.
	 * @param bufferSize Max bytes expected
	 * @param port The port which this service should listen to
	 */
	public C2PClient(int bufferSize, int port) {
		this.bufferSize = bufferSize;
		this.port = port;
	}

	/**
	 * Creates a new C2PClient.
	 * @param sourceHost The OBU's host address or host-name to accept packets from (eg.: "192.168.1.15")
	 */
	public C2PClient(String sourceHost) {
		this.sourceHost = sourceHost;
	}

	/**
	 * Creates a new C2PClient.
	 * @param sourceHost The OBU's host address or host-name to accept packets from (eg.: "192.168.1.15")
	 * @param bufferSize Max bytes expected
	 * @param port The port which this service should listen to
	 */
	public C2PClient(String sourceHost, int bufferSize, int port) {
		this.bufferSize = bufferSize;
		this.sourceHost = sourceHost;
		this.port = port;
	}

	/**
	 * Starts this client asynchronously. Stops and waits for any thread started by a previous
	 * invocation of start first. For further details, see {@link C2PClient#stop()} and
	 * {@link C2PClient#stopAndWait(long)}
	 */
	public synchronized void start() {
		// This stops the previous loop thread and waits at most 5000 ms for it. The old reference
		// is dropped even if that thread is still running after the wait.
		if (internalThread != null) {
			try {
				internalThread.interrupt();
				internalThread.join(5000);
				internalThread = null;
			} catch (InterruptedException e) {
				throw new RuntimeException("Interrupted while shutting down");
			}
		}
		// Each start runs a fresh loop(), which rebinds the port and calls onReady again.
		internalThread = new Thread(this::loop);
		internalThread.start();
	}

	/**
	 * Stops this client. The loop checks for interruption which isn't immediate.
	 */
	public synchronized void stop() {
		if (internalThread != null) {
			// An interrupt during a blocking receive closes the channel with
			// ClosedByInterruptException. The catch block in loop() recognises this by the
			// interrupt status and does not report it.
			internalThread.interrupt();
		}
	}

	/**
	 * Stops this client and waits for stop.
	 * @param millis Time in milliseconds to wait
	 */
	public synchronized void stopAndWait(long millis) throws InterruptedException {
		if (internalThread != null) {
			internalThread.interrupt();
			internalThread.join(millis);
		}
	}
	/**
	 * Registers a new listener
	 * @param listener Client to notify
	 */
	public void addListener(C2PClientListener listener) {
		listeners.add(listener);
	}

	/**
	 * Removes a registered listener
	 * @param listener Client to notify
	 */
	public void removeListener(C2PClientListener listener) {
		listeners.remove(listener);
	}

	private void loop() {
        // This stays null when no sourceHost was given, which means packets from any sender are
        // accepted.
        InetAddress sourceAddress = null;

		if (sourceHost != null) {
			try {
				// The host is resolved once per loop start, so later DNS changes are not seen
				// until the next start.
				sourceAddress = InetAddress.getByName(sourceHost);
			} catch (UnknownHostException e) {
                // If the host cannot be resolved, listeners get onError but neither onReady nor
                // onShutdown, because this return happens before the try.
                for (C2PClientListener listener : listeners) {
                    listener.onError(e);
                }
                return;
			}
		}

		try (DatagramChannel channel = DatagramChannel.open()) {
            // SO_REUSEADDR only affects a bind that comes after it, so it must be set before bind.
            channel.setOption(StandardSocketOptions.SO_REUSEADDR, true);
            channel.bind(new InetSocketAddress(port));

			// A datagram larger than bufferSize has its excess silently discarded by receive.
			// Parsing then sees a truncated frame.
			ByteBuffer buf = ByteBuffer.allocate(bufferSize);

			for (C2PClientListener listener : listeners) {
				listener.onReady();
			}

			// Thread.interrupted() also clears the interrupt status.
			while (!Thread.interrupted()) {
				buf.clear();
				// The channel is in blocking mode, so receive waits for a datagram and never
				// returns null here.
				InetSocketAddress packetSourceAddress = (InetSocketAddress) channel.receive(buf);

				buf.flip();

				// The anonymous listener below can only capture an effectively final local, so the
				// address is copied into one.
				final InetAddress finalSourceAddress = sourceAddress;
				C2PPacket.readFrom(packetSourceAddress, buf, new C2PFrameListener() {
					@Override
					public void onRXPacket(C2PRXPacket rxPacket) {
						// Only the IP address is compared; packets from any port on that host
						// pass.
						if (finalSourceAddress != null && !rxPacket.getSourceAddress().getAddress().equals(finalSourceAddress)) {
							logger.debug("Ignored C2P RX packet from {}", rxPacket.getSourceAddress().toString());
							return;
						}
						for (C2PClientListener listener : listeners) {
							listener.onRXPacket(rxPacket);
						}
					}

					@Override
					public void onTXPacket(C2PTXPacket txPacket) {
						if (finalSourceAddress != null && !txPacket.getSourceAddress().getAddress().equals(finalSourceAddress)) {
							logger.debug("Ignored C2P TX packet from {}", txPacket.getSourceAddress().toString());
							return;
						}
						for (C2PClientListener listener : listeners) {
							listener.onTXPacket(txPacket);
						}
					}

					@Override
					public void onWarning(String message) {
						for (C2PClientListener listener : listeners) {
							listener.onWarning(message);
						}
						logger.debug(message);
					}

					@Override
					public void onError(Throwable throwable) {
						for (C2PClientListener listener: listeners) {
							listener.onError(throwable);
						}
						// Setting the interrupt ends the loop after the current datagram. Parse
						// IOExceptions are therefore fatal, unlike warnings.
						Thread.currentThread().interrupt();
					}
				});
			}

		} catch (IOException e) {
			// If the status is set, the exception came from stop() closing the channel and is not
			// reported. The check also clears the status.
			if (!Thread.interrupted()) {
				logger.error("Error while processing C2P packet, terminating.", e);

				for (C2PClientListener listener : listeners) {
					listener.onError(e);
				}
			}
		} finally {
			// This runs on every exit from the try, including when a listener throws. The
			// exception still propagates afterwards and ends the thread.
			for (C2PClientListener listener : listeners) {
				listener.onShutdown();
			}
		}
	}

}
