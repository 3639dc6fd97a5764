/*
 * Reads weights from a network scale into a decimal field while that field has focus. connect
 * stores the address and starts one background thread. The thread waits for focus, opens a socket,
 * sends a request byte and parses each reply up to a carriage return. Each reading is handed to
 * the field on the event thread. Host, port, streams and the focused flag are shared under lock,
 * whose condition ScaleFocusListener signals on focus gain. A failure on the thread is kept in
 * pendingError and shown on the next focus gain.
 */
package app.sales;

import java.awt.EventQueue;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.swing.SwingUtilities;

import lib.io.CloseOnError;
import lib.util.Guard;
import lib.util.GuardFactory;
import lib.util.Threads;

public class ScaleClient {
	public ScaleClient() {
		this.inputField = null;
	}
	public ScaleClient(DecimalField inputField) {
		this.inputField = inputField;
		this.inputField.addFocusListener(new ScaleFocusListener(this));
	}

	private final DecimalField	inputField;
	final GuardFactory			lock = new GuardFactory();
	boolean						focused;

	private String	host;
	private int 	port;
	private Socket			socket;
	private OutputStream	outStream;
	private InputStream		inStream;

	private volatile Thread	thread;
	/**
	 * Only the first error is kept; later ones are dropped until showPendingError or connect
	 * clears it.
	 */
	private volatile Throwable pendingError;

	/** Shows on the UI thread the error left by the poll thread. */
	final void showPendingError() {
		Throwable pending_error = this.pendingError;
		this.pendingError = null;
		if (pending_error != null) {
			this.inputField.transferFocus();
			((AppContext2) SwingUtilities.getWindowAncestor(this.inputField)).handleError(pending_error);
		}
	}

	/**
	 * Sets the scale address and starts the poll thread when there is an input field.
	 */
	public void connect(String host, int port) {
		this.pendingError = null;
		try (Guard h = this.lock.acquire()) {
			this.closeStreams();
			this.host = host;
			this.port = port;
		}
		// At most one thread runs. A later connect only swaps host and port, and the running
		// thread uses them on its next open.
		if (host != null && port != 0 && this.inputField != null && this.thread == null)
			this.thread = Threads.start(this::readLoop);
	}
	private void readLoop() {
		try {
			while (true)
				try {
					this.open();
					this.pollWeights();
				} catch (@SuppressWarnings("unused") final InterruptedException ex) {
					break;
				} catch (Throwable ex) {
					// Clearing focused makes open wait for the field to gain focus again before
					// reconnecting, instead of retrying at once.
					if (this.pendingError == null)
						this.pendingError = ex;
					try (Guard h = this.lock.acquire()) {
						this.focused = false;
					}
				}
		} finally {
			// Clears any interrupt status and then marks the thread gone, so a later connect can
			// start a new one.
			Thread.interrupted();
			this.thread = null;
			this.disconnect();
		}
	}

	/**
	 * Waits for the input field to get the focus and connects to the scale.
	 */
	private void open() throws IOException, InterruptedException {
		try (Guard h = this.lock.acquire()) {
			try (CloseOnError closeOnError = new CloseOnError()) {
				this.closeStreams();
				while (!this.focused && this.inputField != null)
					h.await();
				// With no address, the focus is consumed and no socket opens, so pollWeights
				// returns at once and the loop waits for focus again.
				if (this.host == null || this.port == 0) {
					this.focused = false;
					return;
				}
			}
		}
		try (CloseOnError closeOnError = new CloseOnError()) {
			final Socket socket = new Socket();
			closeOnError.add(socket);
			socket.setSoTimeout(4000);
			socket.setTcpNoDelay(true);
			// Both the connect and every later read time out after 4000 ms; a read timeout ends up
			// in pendingError.
			socket.connect(new InetSocketAddress(this.host, this.port), 4000);
			try (Guard h = this.lock.acquire()) {
				this.inStream = socket.getInputStream();
				this.outStream = socket.getOutputStream();
				this.socket = socket;
			}
			closeOnError.disarm();
		}
	}
	private void closeStreams() {
		// Try-with-resources skips null resources and closes the rest; close failures are ignored.
		// Callers hold lock.
		try (
				Socket socket = this.socket;
				InputStream inStream = this.inStream;
				OutputStream outStream = this.outStream) {
			this.socket = null;
			this.inStream = null;
			this.outStream = null;
		} catch (@SuppressWarnings("unused") IOException ignored) {}
	}
	public void disconnect() {
		try (Guard h = this.lock.acquire()) {
			this.closeStreams();
		}
	}

	private void pollWeights() throws IOException, InterruptedException {
		while (true) {
			try (Guard g = this.lock.acquire()) {
				if (this.socket == null)
					break;
				while (!this.focused)
					g.await();
			}
			// A zero reading also comes back when there is no socket or the reply cannot be
			// parsed. After a zero, the loop ends, writing the zero first only if the field still
			// holds the last weight sent, then focus and socket are checked again.
			for (BigDecimal previous_weight = BigDecimal.ZERO;;) {
				final BigDecimal weight = this.readWeight();
				// For example, after 1.250 was sent with the field still holding 1.250, the zero
				// is written; if the field was edited to 2, the loop breaks and the edit stays.
				if (weight.signum() == 0) {
					this.sleepBriefly();
					if (previous_weight.compareTo(this.inputField.getDecimal()) != 0)
						break;
				}
				try (Guard g = this.lock.acquire()) {
					if (!this.focused)
						break;
				}
				previous_weight = weight;
				EventQueue.invokeLater(() -> this.inputField.setObject((Object) weight));
				this.sleepBriefly();
				if (weight.signum() == 0)
					break;
			}
		}
	}
	private void sleepBriefly() throws InterruptedException {
		Thread.sleep(500);
	}

	private BigDecimal readWeight() throws IOException {
		final int ARRAY_SIZE = 32;
		final byte bytes[] = new byte[ARRAY_SIZE];
		final StringBuilder weightBuilder = new StringBuilder();
		InputStream inStream;
		OutputStream outStream;
		try (Guard g = this.lock.acquire()) {
			inStream = this.inStream;
			outStream = this.outStream;
			if (this.socket == null)
				return BigDecimal.ZERO;
		}
		final int arraySize = requestWeight(inStream, outStream, bytes);
		if (arraySize < 0)
			throw new EOFException();
		// State 0 takes digits until a point, and state 1 takes digits until a CR, which returns
		// the number. Any other byte ends parsing with zero. So "12.345\r" gives 12.345, while
		// "12\r" and " 1.2\r" give zero.
		for (int state = 0, i = 0; i < arraySize;) {
			final char ch = (char) (bytes[i++] & 0xFF);
			final boolean digit = Character.isDigit(ch);
			final boolean point = ch == '.';
			if (digit || point)
				weightBuilder.append(ch);
			switch (state) {
			case 0:
				if (digit)
					state = 0;
				else if (point)
					state = 1;
				else
					i = arraySize;
				break;
			case 1:
				if (digit)
					state = 1;
				else if (ch == '\r')
					return new BigDecimal(weightBuilder.toString());
				else
					i = arraySize;
				break;
			default:
				throw new AssertionError();
			}
		}
		return BigDecimal.ZERO;
	}

	/**
	 * Sends the weight request and reads until a CR byte arrives.
	 * 
	 * @return the number of bytes read into {@code bytes}.
	 */
	private int requestWeight(InputStream inStream, OutputStream outStream, byte bytes[]) throws IOException {
		outStream.write('$');
		outStream.flush();
		// Reads until a CR shows among the new bytes, e.g. chunks "1.2" then "5\r" return 5. A
		// full 32-byte buffer without a CR fails.
		for (int i, pos = 0; true;) {
			i = inStream.read(bytes, pos, bytes.length - pos);
			if (i == -1)
				throw new EOFException();
			for (i += pos; pos < i; ++pos)
				if ((char) (bytes[pos] & 0xFF) == '\r')
					return i;
			if (pos == bytes.length)
				throw new IOException("No CR in scale reply");
		}
	}

}
