// Stand-in for the OBU, the vehicle's on-board V2X radio unit that streams C2P datagrams over UDP.
// A device, so it is not rebuilt: this only sends the datagrams it is given, as the OBU would.
// Run: java stubs/ObuStandIn.java [--from ADDRESS] [HOST [PORT]] < FILE   (HOST 127.0.0.1, PORT 7943)
// Each line of FILE is one datagram in hex, spaces allowed; blank lines and lines starting with # are skipped.

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public class ObuStandIn {

	public static void main(String[] args) throws Exception {
		int i = 0;
		String from = null;
		if (args.length > 1 && args[0].equals("--from")) {
			from = args[1];
			i = 2;
		}
		InetAddress host = InetAddress.getByName(args.length > i ? args[i] : "127.0.0.1");
		int port = args.length > i + 1 ? Integer.parseInt(args[i + 1]) : 7943;

		try (DatagramSocket socket = from != null
				? new DatagramSocket(new InetSocketAddress(from, 0))
				: new DatagramSocket()) {
			BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
			for (String line; (line = in.readLine()) != null; ) {
				line = line.trim();
				if (line.isEmpty() || line.startsWith("#")) {
					continue;
				}
				String digits = line.replaceAll("\\s", "");
				byte[] datagram = new byte[digits.length() / 2];
				for (int b = 0; b < datagram.length; b++) {
					datagram[b] = (byte) Integer.parseInt(digits.substring(2 * b, 2 * b + 2), 16);
				}
				socket.send(new DatagramPacket(datagram, datagram.length, host, port));
				System.out.println("sent " + datagram.length + " bytes to " + host.getHostAddress() + ":" + port);
			}
		}
	}

}
