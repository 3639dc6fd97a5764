package app.sales;

import java.net.Socket;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;

/**
 * Comprobaciones de una conexión aceptada por el servidor.
 */
final class ConnectionChecks {
    private ConnectionChecks() {
    }

    /** Si el cliente no ha presentado un certificado TLS (una conexión sin TLS no lo tiene). */
    static boolean lacksCertificate(Socket socket) {
        if (!(socket instanceof SSLSocket)) {
            return true;
        }
        try {
            return ((SSLSocket)socket).getSession().getPeerCertificates().length == 0;
        } catch (SSLPeerUnverifiedException ex) {
            return true;
        }
    }
}
