/*
 * Buffers bytes in an 8192-byte array before handing them to an underlying stream, and passes
 * large writes straight through when nothing is pending. The array is emptied when full, on flush
 * and on close. Close flushes first and closes the underlying stream even if that flush fails.
 */
package lib.io;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

public final class BufferedOutput extends OutputStream {

    private final OutputStream out;
    private final byte[] buffer = new byte[8192];
    private int count;

    public BufferedOutput(File file) throws IOException {
        this(file.toPath());
    }

    public BufferedOutput(Path path) throws IOException {
        this(Files.newOutputStream(path));
    }

    public BufferedOutput(OutputStream out) {
        this.out = out;
    }

    @Override
    public void write(int b) throws IOException {
        if (isFull()) flushBuffer();
        buffer[count++] = (byte)b;
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        while (len > 0) {
            if (isFull()) flushBuffer();

            // A write of 4096 bytes or more skips the array only when it is empty, so bytes
            // already pending keep their order; for example, 5000 bytes right after a flush go out
            // in one call.
            if (isEmpty() && len >= 4096) {
                out.write(b, off, len);
                return;
            }

            // Copies only what fits. With 8000 bytes pending and len 500, 192 are copied, the
            // array is flushed on the next pass, and the other 308 follow.
            final int amtToCopy = Math.min(8192 - count, len);
            System.arraycopy(b, off, buffer, count, amtToCopy);
            off += amtToCopy;
            len -= amtToCopy;
            count += amtToCopy;
        }
    }

    private boolean isFull() {
        return count == 8192;
    }

    private boolean isEmpty() {
        return count == 0;
    }

    private void flushBuffer() throws IOException {
        out.write(buffer, 0, count);
        count = 0;
    }

    @Override
    public void flush() throws IOException {
        if (count > 0) flushBuffer();
        out.flush();
    }

    @Override
    public void close() throws IOException {
        try {
            flush();
        } finally {
            out.close();
        }
    }
}
