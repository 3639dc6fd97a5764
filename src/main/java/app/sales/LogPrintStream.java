package app.sales;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import lib.util.Guard;

/**
 * Collects output and sends each completed line as one message to the owner's session.
 */
class LogPrintStream extends PrintStream {
	/** Stream de bytes para guardar la salida. */
	private ByteArrayOutputStream buffer;
	/** Buffer de un byte para write(int). */
	private final byte[] singleByte = new byte[1];
	/** Hay un salto de línea pendiente? */
	private boolean atLineStart;
	
	LogPrintStream(final MonitorServer owner) {
		super(new ByteArrayOutputStream(), false);
		this.owner = owner;
		buffer = (ByteArrayOutputStream) out;
	}	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void write(int b) {
	  // Output from interrupted threads is dropped silently.
	  if (Thread.currentThread().isInterrupted())
			return;
		try (Guard guard = owner.stateLock.acquire()) {
			singleByte[0] = (byte) b;
			write(singleByte, 0, 1);
		}
	}
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void write(byte buf[], int off, int len) {
		if (Thread.currentThread().isInterrupted())
			return;
		try (Guard guard = owner.stateLock.acquire()) {
			// With no session the bytes are discarded and the pending newline flag is left
			// unchanged.
			if (owner.monitorChannel == null)
				return;
			else {
				// El salto de línea final se retiene hasta la siguiente
				// escritura.
				if (atLineStart) {
					super.write('\n');
					atLineStart = false;
				}
				// A trailing newline is held back and written at the start of the next write. So
				// "a\n" then "b\n" send "a" and then "\nb".
				if (atLineStart = buf[off + len - 1] == '\n')
					len--;
				if (len > 0)
					super.write(buf, off, len);
				// Termina la línea?
				if (atLineStart) {
					try {
						String text = buffer.toString();
						buffer.reset();
						owner.monitorChannel.beginMessage(21);
						owner.monitorChannel.writeString(text);
						owner.monitorChannel.flush();
					} catch (Exception e) {
						// Los errores de envío se ignoran.
					}
				}
			}
		}
	}
	final MonitorServer owner;
}
