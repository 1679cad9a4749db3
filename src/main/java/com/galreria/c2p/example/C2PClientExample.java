/*
 * Builds a C2PClient from the command line, attaches a listener that prints each of its six
 * callbacks, and starts it. The main thread then blocks on standard input and stops the client
 * with a bounded wait. With no arguments the default port is used, and no source host is given.
 */
package com.galreria.c2p.example;

import com.galreria.c2p.C2PClient;
import com.galreria.c2p.C2PClientListener;
import com.galreria.c2p.packet.C2PRXPacket;
import com.galreria.c2p.packet.C2PTXPacket;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Example which prints every callback of a {@link C2PClient} on a line of its own, until Enter
 * is pressed or standard input ends.
 */
public final class C2PClientExample {

	private C2PClientExample() {
	}

	/**
	 * Runs the example.
	 * @param args [port [sourceHost]], the port defaulting to {@link C2PClient#DEFAULT_PORT}
	 */
	public static void main(String[] args) throws IOException, InterruptedException {
		// A port argument that is not a number makes parseInt throw NumberFormatException before
		// any client exists.
		int port = args.length > 0 ? Integer.parseInt(args[0]) : C2PClient.DEFAULT_PORT;
		// The source-host constructor is used only when a second argument is present, and it then
		// takes the default buffer size; otherwise only the port is passed.
		C2PClient client = args.length > 1
				? new C2PClient(args[1], C2PClient.DEFAULT_BUFFER_SIZE, port)
				: new C2PClient(port);

		client.addListener(new C2PClientListener() {
			@Override
			public void onReady() {
				System.out.println("ready");
			}

			@Override
			public void onShutdown() {
				System.out.println("shutdown");
			}

			@Override
			public void onRXPacket(C2PRXPacket rxPacket) {
				// Packets are printed through their own toString, so the line format depends on
				// the packet classes.
				System.out.println(rxPacket);
			}

			@Override
			public void onTXPacket(C2PTXPacket txPacket) {
				System.out.println(txPacket);
			}

			@Override
			public void onWarning(String warningMessage) {
				System.out.println("warning: " + warningMessage);
			}

			@Override
			public void onError(Throwable throwable) {
				System.out.println("error: " + throwable);
			}
		});
		client.start();

		// readLine returns on Enter, or with null at the end of standard input.
		new BufferedReader(new InputStreamReader(System.in)).readLine();
		client.stopAndWait(5000);
	}

}
