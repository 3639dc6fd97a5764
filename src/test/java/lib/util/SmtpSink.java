/*
 * Runs one accept loop on a thread started by the constructor. Each connection is handled to its
 * end before the next one is accepted. Its log is put on sessions when the client sends QUIT or
 * disconnects. close shuts the socket, which makes accept throw and ends the loop.
 */
package lib.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * A local SMTP server for tests: takes mails on a free port, offers AUTH PLAIN, and records each
 * session's commands and message text.
 */
public final class SmtpSink implements AutoCloseable {

    /**
     * Port 0 lets the system pick a free port; port() reports which one.
     */
    final ServerSocket server = new ServerSocket(0);
    public final BlockingQueue<String> sessions = new LinkedBlockingQueue<>();

    public SmtpSink() throws IOException {
        Threads.start(this::serve);
    }

    public int port() {
        return server.getLocalPort();
    }

    private void serve() {
        while (!server.isClosed()) {
            try (Socket s = server.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
                PrintWriter out = new PrintWriter(s.getOutputStream(), true);
                StringBuilder log = new StringBuilder();
                out.print("220 sink\r\n");
                out.flush();
                // Each line is logged, then matched on its first four characters in upper case;
                // shorter lines are compared whole and fall to the 250 reply.
                for (String line; (line = in.readLine()) != null;) {
                    log.append(line).append('\n');
                    String cmd = line.length() >= 4 ? line.substring(0, 4).toUpperCase() : line;
                    switch (cmd) {
                        // Advertising AUTH PLAIN makes the client send AUTH, which gets 235
                        // whatever the credentials, so the payload is only recorded.
                        case "EHLO" -> out.print("250-sink\r\n250 AUTH PLAIN\r\n");
                        case "AUTH" -> out.print("235 ok\r\n");
                        case "DATA" -> {
                            out.print("354 go\r\n");
                            out.flush();
                            // Message lines are logged up to the lone "." that ends DATA.
                            for (String d; (d = in.readLine()) != null && !d.equals(".");) {
                                log.append(d).append('\n');
                            }
                            out.print("250 queued\r\n");
                        }
                        case "QUIT" -> out.print("221 bye\r\n");
                        default -> out.print("250 ok\r\n");
                    }
                    out.flush();
                    // The loop stops only after the 221 reply has been flushed.
                    if (cmd.equals("QUIT")) {
                        break;
                    }
                }
                // Also reached when the client drops the connection without QUIT, because readLine
                // then returns null.
                sessions.add(log.toString());
            } catch (IOException ex) {
                // closed
            }
        }
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
