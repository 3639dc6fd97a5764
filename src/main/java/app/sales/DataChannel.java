package app.sales;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;

/**
 * Conexión de la réplica con su destino, otro servidor BD4 ("máquina:puerto"): manda la cabecera
 * del protocolo (3028 y la versión) y después lo que se escribe en output(), que se guarda hasta
 * flush. reset(n) deja en n bytes lo guardado y aún no enviado.
 */
final class DataChannel implements AutoCloseable {
    private final Socket socket;
    private final OutputStream out;
    private byte[] pending = new byte[8192];
    private int count;
    private final Channel output = new Channel() {
        @Override
        public void write(int value) {
            if (count == pending.length) {
                pending = Arrays.copyOf(pending, count * 2);
            }
            pending[count++] = (byte)value;
        }

        @Override
        public void flush() throws IOException {
            out.write(pending, 0, count);
            out.flush();
            count = 0;
        }
    };

    private DataChannel(Socket socket) throws IOException {
        this.socket = socket;
        this.out = socket.getOutputStream();
    }

    /** Conecta con target ("máquina:puerto") esperando como mucho timeout ms. */
    static DataChannel open(String target, int timeout) throws IOException {
        int colon = target.lastIndexOf(':');
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(target.substring(0, colon), Integer.parseInt(target.substring(colon + 1))), timeout);
            socket.setTcpNoDelay(true);
            DataChannel channel = new DataChannel(socket);
            channel.out.write(new byte[] { (byte)(3028 >> 8), (byte)3028, 0, 17 });
            return channel;
        } catch (IOException | RuntimeException ex) {
            socket.close();
            throw ex;
        }
    }

    Channel output() {
        return this.output;
    }

    /** Lo que responde el destino. */
    InputStream input() throws IOException {
        return this.socket.getInputStream();
    }

    void reset(int position) {
        this.count = Math.min(this.count, position);
    }

    @Override
    public void close() throws IOException {
        this.socket.close();
    }
}
