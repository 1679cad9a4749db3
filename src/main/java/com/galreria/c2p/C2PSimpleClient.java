package com.galreria.c2p;

import com.galreria.c2p.packet.C2PFrameListener;
import com.galreria.c2p.packet.C2PPacket;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.StandardSocketOptions;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.DatagramChannel;

/**
 * C2P Simple Client which runs a read loop on the calling thread which passes complete
 * packet frames to {@link C2PFrameListener} listener.
 * Single-threaded, best to run in a seperate single executor thread to maintain event serialization.
 * The speed of the reading loop depends on the listener.
 * If a listener is slow, expect processing speed degradation.
 */
public final class C2PSimpleClient {

    public static final int PORT = C2PClient.DEFAULT_PORT;
    public static final int BUFFER_SIZE = C2PClient.DEFAULT_BUFFER_SIZE;

    private C2PSimpleClient() {
    }

    /**
     * Starts the reading loop and passes incoming packets to the given listener
     * until the calling thread is interrupted. For further details check {@link Thread#interrupt()}.
     * @param frameListener listener to notify
     */
    public static void loop(C2PFrameListener frameListener) throws IOException {
        try (DatagramChannel channel = DatagramChannel.open()) {
            channel.setOption(StandardSocketOptions.SO_REUSEADDR, true);
            // The port is fixed at PORT; this client has no source filter.
            channel.bind(new InetSocketAddress(PORT));

            ByteBuffer buf = ByteBuffer.allocate(BUFFER_SIZE);

            // Thread.interrupted() clears the status, so after an interrupt the method returns
            // normally with the flag cleared.
            while (!Thread.interrupted()) {
                try {
                    buf.clear();
                    InetSocketAddress sourceAddress = (InetSocketAddress) channel.receive(buf);

                    buf.flip();

                    // Calling frameListener.onError does not stop this loop. Only an interrupt
                    // does, or an IOException other than the one caught below, which propagates.
                    C2PPacket.readFrom(sourceAddress, buf, frameListener);
                } catch (ClosedByInterruptException e) {
                    // Closing the channel on interrupt has already happened. Setting the flag
                    // again lets the loop condition exit instead of calling receive on a closed
                    // channel.
                    Thread.currentThread().interrupt();
                }
            }

        }
    }

}
