/*
 * Gives random-access reads and writes over a FileChannel. Mode "r" opens it read-only, and "rw"
 * opens it for reading and writing, creating the file if absent. Seek, length, byte arrays, single
 * bytes, ints and read-only shorts go through the channel at its current position. Every other
 * DataInput and DataOutput method throws UnsupportedOperationException. One shared four-byte
 * ByteBuffer carries each single byte, short or int: every call clears it, sets its limit and then
 * reuses it. A short read of a fixed-size value ends in EOFException, and a short write ends in
 * IOException.
 */
package lib.io;

import java.io.Closeable;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.OpenOption;
import java.nio.file.StandardOpenOption;

/**
 * El modo de acceso al archivo y su metadatos puede ser sólo de lectura,
 * o bien lectura y escritura, pero no de sólo escritura.
 */
public final class ChannelRandomAccessFile implements Closeable, DataInput, DataOutput, AutoCloseable {

    private final FileChannel channel;
    /**
     * Four bytes fit the widest value handled, an int.
     */
    private final ByteBuffer buffer = ByteBuffer.allocate(4);

    public ChannelRandomAccessFile(File file, String mode) throws IOException {
        // The channel is opened once here and released only by close.
        channel = FileChannel.open(file.toPath(), toOpenOptions(mode));
    }

    private OpenOption[] toOpenOptions(String mode) {
        return switch (mode) {
            case "r" -> new OpenOption[] {StandardOpenOption.READ};
            case "rw" -> new OpenOption[] {StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.READ};
            default -> throw new IllegalArgumentException("El modo de acceso sólo puede ser 'r' o 'rw'.");
        };
    }

    /**
     * Moves the position used by every relative read and write. A position past the end is
     * allowed, and a later write there extends the file.
     */
    public void seek(long pos) throws IOException {
        channel.position(pos);
    }

    public long getPosition() throws IOException {
        return channel.position();
    }

    public long length() throws IOException {
        return channel.size();
    }

    /**
     * Shrinks the file by truncating it. Grows it by writing one zero byte at offset len - 1,
     * which makes it exactly len bytes long; for example, growing from 10 to 100 bytes writes a
     * byte at 99. Equal sizes leave the file as it is. The absolute write leaves the channel
     * position unchanged.
     */
    public void setLength(long len) throws IOException {
        final long size = channel.size();

        if (size > len)
            channel.truncate(len);
        else if (size < len) {
            buffer.clear();
            buffer.put((byte)0);
            buffer.flip();
            channel.write(buffer, len - 1);
        }
    }

    /**
     * Flip turns the bytes just put into the readable range. One write call that leaves any byte
     * behind is reported as IOException instead of being retried.
     */
    private void writeBuffer() throws IOException {
        buffer.flip();
        channel.write(buffer);
        if (buffer.hasRemaining()) throw new IOException();
    }

    /**
     * Callers set the limit to the size of the value first. A read that fills less than that,
     * including at end of file, becomes EOFException.
     */
    private void readBuffer() throws IOException {
        channel.read(buffer);
        if (buffer.hasRemaining()) throw new EOFException();
    }

    @Override
    public void write(int b) throws IOException {
        buffer.clear();
        buffer.put((byte)b);
        writeBuffer();
    }

    @Override
    public void write(byte[] b) throws IOException {
        write(b, 0, b.length);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        // Wraps the caller's array without copying, so only the bytes from off to off + len - 1
        // are written. Any bytes left after one write call make it an IOException.
        final ByteBuffer output = ByteBuffer.wrap(b, off, len);
        channel.write(output);
        if (output.hasRemaining()) throw new IOException();
    }

    @Override public void     writeBoolean(boolean v) { throw new UnsupportedOperationException(); }
    @Override public void        writeByte(int v)     { throw new UnsupportedOperationException(); }
    @Override public void       writeShort(int v)     { throw new UnsupportedOperationException(); }
    @Override public void        writeChar(int v)     { throw new UnsupportedOperationException(); }

    @Override public void
    writeInt(int v) throws IOException {
        // putInt stores four big-endian bytes (258 becomes 00 00 01 02), and readInt reverses
        // that.
        buffer.clear();
        buffer.putInt(v);
        writeBuffer();
    }

    @Override public void        writeLong(long v)    { throw new UnsupportedOperationException(); }
    @Override public void       writeFloat(float v)   { throw new UnsupportedOperationException(); }
    @Override public void      writeDouble(double v)  { throw new UnsupportedOperationException(); }
    @Override public void       writeBytes(String s)  { throw new UnsupportedOperationException(); }
    @Override public void       writeChars(String s)  { throw new UnsupportedOperationException(); }
    @Override public void         writeUTF(String s)  { throw new UnsupportedOperationException(); }

    /**
     * Returns the byte as 0 to 255, or -1 when the channel yields nothing. The mask makes a stored
     * 0xF0 come back as 240 rather than -16.
     */
    public int readSingleByte() throws IOException {
        buffer.clear();
        buffer.limit(1);
        return channel.read(buffer) < 1 ? -1 : (buffer.get(0) & 0xFF);
    }

    /**
     * Returns the count from a single channel read, which may be less than the array length, or -1
     * at end of file.
     */
    public int readBytes(byte[] b) throws IOException {
        return channel.read(ByteBuffer.wrap(b));
    }

    public int readBytes(byte[] b, int off, int len) throws IOException {
        return channel.read(ByteBuffer.wrap(b, off, len));
    }

    @Override
    public void readFully(byte[] b) throws IOException {
        readFully(b, 0, b.length);
    }

    @Override
    public void readFully(byte[] b, int off, int len) throws IOException {
        // Makes one channel read; if it returns fewer than len bytes, or -1, EOFException is
        // thrown.
        if (readBytes(b, off, len) < len) throw new EOFException();
    }

    @Override public int       skipBytes(int n) { throw new UnsupportedOperationException(); }
    @Override public boolean   readBoolean()    { throw new UnsupportedOperationException(); }
    @Override public byte      readByte()       { throw new UnsupportedOperationException(); }
    @Override public int       readUnsignedByte()  { throw new UnsupportedOperationException(); }

    @Override public short
    readShort() throws IOException {
        buffer.clear();
        buffer.limit(2);
        readBuffer();
        // The value is taken with an absolute get at index 0, because the read has moved the
        // buffer's position.
        return buffer.getShort(0);
    }

    @Override public int       readUnsignedShort() { throw new UnsupportedOperationException(); }
    @Override public char      readChar()          { throw new UnsupportedOperationException(); }

    @Override public int
    readInt() throws IOException {
        buffer.clear();
        buffer.limit(4);
        readBuffer();
        return buffer.getInt(0);
    }

    @Override public long      readLong()       { throw new UnsupportedOperationException(); }
    @Override public float     readFloat()      { throw new UnsupportedOperationException(); }
    @Override public double    readDouble()     { throw new UnsupportedOperationException(); }
    @Override public String    readLine()       { throw new UnsupportedOperationException(); }
    @Override public String    readUTF()        { throw new UnsupportedOperationException(); }

    /**
     * Keeps close free of a throws clause while still passing a channel IOException on unchecked.
     */
    @Override
    public void close() {
        try {
            channel.close();
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    /** Lanza la excepción sin necesidad de declararla. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, so the original checked exception travels up
        // unchanged. The RuntimeException return type only lets callers write throw
        // sneakyThrow(e).
        throw (T)thrown;
    }
}
