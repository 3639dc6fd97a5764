package stubs;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * STAND-IN, not a device: a plain TCP weighing scale on this machine. Each '$' it receives is
 * answered with the current weight as digits, a point, three decimals and CR (e.g. "1.250\r"), the
 * form the point-of-sale scale client reads. Give its port as the till's scale address (CAJASPV
 * BALANZADIR = localhost, BALANZAPTO = {@link #port()}).
 */
public final class ScaleStandIn implements AutoCloseable {

	private final ServerSocket server;
	private volatile String weight;

	public ScaleStandIn(String weight) throws Exception {
		this(weight, 0);
	}

	/** A scale on the given port of this machine (0: any free port). */
	public ScaleStandIn(String weight, int port) throws Exception {
		this.weight = weight;
		server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
		Thread thread = new Thread(this::serve, "scale stand-in");
		thread.setDaemon(true);
		thread.start();
	}

	public int port() {
		return server.getLocalPort();
	}

	/** The weight put on the plate, such as "0.750". */
	public void setWeight(String weight) {
		this.weight = weight;
	}

	private void serve() {
		while (!server.isClosed())
			try (Socket socket = server.accept()) {
				InputStream in = socket.getInputStream();
				OutputStream out = socket.getOutputStream();
				for (int request; (request = in.read()) != -1;)
					if (request == '$') {
						out.write((weight + "\r").getBytes(StandardCharsets.US_ASCII));
						out.flush();
					}
			} catch (Exception closedOrDropped) {
				// The client went away or the stand-in is closing; wait for the next client.
			}
	}

	/** Start from the command line: [port [weight]], by default port 4100 and 1.250; it serves until stopped. */
	public static void main(String[] args) throws Exception {
		ScaleStandIn scale = new ScaleStandIn(args.length > 1 ? args[1] : "1.250", args.length > 0 ? Integer.parseInt(args[0]) : 4100);
		System.out.println("Balanza en localhost:" + scale.port() + ", peso " + scale.weight);
		Thread.currentThread().join();
	}

	@Override
	public void close() throws Exception {
		server.close();
	}

}
