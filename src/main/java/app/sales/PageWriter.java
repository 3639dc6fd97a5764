/*
 * Streams queued byte arrays from a SyncSession over a dedicated DataChannel on a worker thread.
 * The constructor opens the channel and sends a message 32 carrying the session id. run then loops
 * forever: it waits for queued data, sends it, spills the backlog to a temporary file when the
 * queue grows large, and then replays that file. Each access to owner.queue happens under
 * owner.lock, while the writes happen outside the lock. The loop ends only by a throw. After it
 * ends, the temp file, the channel and the owner are closed in turn, then the owner's error and
 * finish callbacks run.
 */
package app.sales;

import java.io.Closeable;
import java.io.IOException;
import lib.io.ChannelRandomAccessFile;
import lib.io.CloseOnError;
import lib.util.Guard;

@SuppressWarnings("resource")
class PageWriter implements Runnable {
    
    // -----------------------------------------------------------------------------------------
    
    private final DataChannel channel;

    /**
     * Used only by sendFile, to read the spilled file back in chunks.
     */
    private final byte[] buffer;
    
    final SyncSession owner;
    
    // -----------------------------------------------------------------------------------------
    
    PageWriter(SyncSession owner) throws IOException {
        this.owner = owner;
        this.buffer = new byte[65536];
        this.channel = DataChannel.open(owner.target, owner.options);

        // disarm is reached only after the opening message has been flushed, so a failure while
        // writing the greeting does not leave run holding a channel that was never introduced.
        try(CloseOnError sc = new CloseOnError(channel)) {
            final Channel output = channel.output();
            output.beginMessage(32);
            output.writeId(owner.id);
            // -----------------------------------------------------
            output.flush(); sc.disarm();
        }
    }
    
    // -----------------------------------------------------------------------------------------
    
    @Override
    public void run() {
        // Resources close in reverse order: the temp file, then the channel, then owner.close.
        try(Closeable $1 = owner::close) {
            try(DataChannel sc = this.channel) {
                try(ChannelRandomAccessFile temp = openTargetFile()) {
                    while(true) {
                        awaitData();
                        sendBuffered();
                        drainToFile(temp);  // vuelca al disco si el caudal es mayor que lo enviado 
                        sendFile(temp);     // recupera todo el fichero temporal y lo envía
                    }
                }
            }
        } catch(Throwable cause) {
            // Clears any pending interrupt so that handleError and the finish callbacks are not
            // disturbed by it.
            Thread.interrupted();
            owner.handleError(cause);
        } finally {
            Thread.interrupted();
            owner.onFinish.run();
            owner.finished();
        }
    }
    
    /**
     * SyncSession.tempFile is a static path shared by every writer. Any leftover file is deleted
     * so each run starts with an empty spill file.
     */
    private ChannelRandomAccessFile openTargetFile() throws IOException {
        if(SyncSession.tempFile.exists() && ! SyncSession.tempFile.delete()) {
            throw new IOException("No se ha podido crear: " + SyncSession.tempFile);
        }
        return new ChannelRandomAccessFile(SyncSession.tempFile, "rw");
    }
    
    private void resetPosition() throws IOException {
        channel.reset(0);
    }
    
    /**
     * Returns as soon as the queue has entries. After each empty wait of up to 5 seconds, it
     * resets the channel position outside the lock and waits again.
     */
    private void awaitData() throws IOException, InterruptedException {
        while(true) {
            try(Guard $ = owner.lock.acquire()) {
                if(! owner.queue.isEmpty()) {
                    return; // cola no vacía
                }
                $.await(5000L);
                if(! owner.queue.isEmpty()) {
                    return;
                }
            }
            // la cola sigue vacía tras la espera
            resetPosition();
        }
    }
    
    /**
     * Polls one array at a time under the lock and writes it without holding the lock. It flushes
     * whenever more than 65536 bytes have gone out since the last flush. For example, with
     * 40000-byte arrays, it flushes after the second array (80000 bytes) and resets the count. If
     * more than 8192 entries are still queued at that point, it returns early so drainToFile can
     * spill them.
     */
    private void sendBuffered() throws IOException {
        final Channel output = channel.output();
        for(int sent=0; true;) {
            final byte [] ba;
            try(Guard $ = owner.lock.acquire()) {
                // The isEmpty check makes a null result mean "queue empty" rather than "null
                // entry".
                ba = owner.queue.isEmpty() ? null : (byte[]) owner.queue.poll();
            }
            if(ba == null) {
                // fin de los datos pendientes
                if(sent > 0) {
                    output.flush(); 
                }
                return;
            }
            output.write(ba);
            
            if((sent += ba.length) > 65536) {
                output.flush();
                // si la cola está congestionada se vuelca al fichero temporal
                try(Guard $ = owner.lock.acquire()) {
                    if(owner.queue.size() > 8192) {
                        return;
                    }
                }
                sent = 0;
            }
        }
    }
    
    /**
     * Spills only when at least 4096 entries are queued, and stops once fewer than 4096 remain.
     * For example, a queue of 5000 entries moves 905 arrays to disk and leaves 4095 in memory.
     */
    private void drainToFile(ChannelRandomAccessFile writer) throws IOException {
        try(Guard $ = owner.lock.acquire()) {
            if(owner.queue.size() < 4096) {
                return;
            }
        }
        // Appends at the end, because sendFile leaves the position wherever its last read stopped.
        writer.seek(writer.length());
        while(true) {
            final byte[] ba;
            try(Guard $ = owner.lock.acquire()) {
                if(owner.queue.size() < 4096) {
                    break;
                }
                ba = (byte[])owner.queue.poll();
            }
            writer.write(ba);
        }
    }

    /**
     * The file length is re-read on every loop pass, so data that drainToFile appends while
     * sending is also sent. Once pos has caught up with the length, truncating to zero lets the
     * next spill start again at offset 0.
     */
    private void sendFile(ChannelRandomAccessFile input) throws IOException {
        if(input.length() == 0) {
            return;
        }
        long pos = 0;
        final Channel output = channel.output();
        // el fichero puede crecer mientras se envía
        while(pos < input.length()) {
            // The seek is needed because the drainToFile call in the previous pass may have moved
            // the position to the end of the file.
            input.seek(pos);
            final int n = input.readBytes(buffer);
            assert n > 0;
            pos += n;
            output.write(buffer, 0, n);
            output.flush();  // fuerza el envío completo
            drainToFile(input);
        }
        assert pos == input.length();
        input.setLength(0);
    }
}
