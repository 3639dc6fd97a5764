/*
 * Loads a PKCS#12 key store from bytes or a file and keeps the first alias's certificate, chain
 * and private key. It also keeps a TLS socket factory that presents that key and checks servers
 * against the system trust store. The private constructor does all the work and closes the input
 * whether loading succeeds or fails. Security errors are rethrown through Errors.unchecked, and
 * IOExceptions leave undeclared. toUrl builds URLs whose connections go through SslStreamHandler
 * and so use this socket factory.
 */
package lib.io;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import lib.util.Codec;
import lib.util.Errors;

public final class Pkcs12KeyStore {

    private final KeyStore keyStore;
    private final char[] password;
    private final X509Certificate certificate;
    private final Certificate[] chain;
    private final PrivateKey privateKey;
    /**
     * Package-private so that SslStreamHandler can set it on each connection it opens.
     */
    final SSLSocketFactory socketFactory;

    public Pkcs12KeyStore(byte[] bytes, byte[] password) {
        this(bytes, Codec.decode(password));
    }

    public Pkcs12KeyStore(byte[] bytes, String password) {
        this(bytes, password.toCharArray());
    }

    public Pkcs12KeyStore(byte[] bytes, char[] password) {
        this(new ByteArrayInputStream(bytes), password);
    }

    public Pkcs12KeyStore(File file, String password) throws IOException {
        this(new FileInput(file), password.toCharArray());
    }

    private Pkcs12KeyStore(InputStream in, char[] password) {
        try {
            try {
                // Stored before loading because createSocketFactory reads the field again
                // afterwards.
                this.password = password;

                keyStore = KeyStore.getInstance("PKCS12");
                keyStore.load(in, this.password);

                // Only the first alias is used; an empty store makes nextElement throw
                // NoSuchElementException.
                final String alias = keyStore.aliases().nextElement();
                // The cast raises ClassCastException if the entry's certificate is not X.509.
                certificate = (X509Certificate)keyStore.getCertificate(alias);
                chain = keyStore.getCertificateChain(alias);
                privateKey = (PrivateKey)keyStore.getKey(alias, this.password);
                // Built last because it needs keyStore and password to be set.
                socketFactory = createSocketFactory();

            } catch (GeneralSecurityException e) {
                throw Errors.unchecked(e);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    private SSLSocketFactory createSocketFactory() throws KeyManagementException, KeyStoreException,
                                                          NoSuchAlgorithmException, UnrecoverableKeyException {
        // The key managers get the whole store and the same password, so the private key is
        // unlocked with the store password.
        final KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keyStore, password);

        final SSLContext context = SSLContext.getInstance("TLS");
        context.init(factory.getKeyManagers(), createTrustManagers(), null);
        return context.getSocketFactory();
    }

    public X509Certificate getCertificate() {
        return certificate;
    }

    public Certificate[] getCertificateChain() {
        return chain;
    }

    public PrivateKey getPrivateKey() {
        return privateKey;
    }

    public URL toUrl(String url) {
        // The setting tax.host (host:port) sends these connections to another machine, such as the
        // local stand-in of the tax agency's services.
        final String host = System.getProperty("tax.host");
        if (host != null)
            url = url.replaceFirst("^https://[^/]+", "https://" + host);
        // With this handler, opening the returned URL presents this store's client key.
        return Urls.toUrl(url, new SslStreamHandler(this));
    }

    /** Gestores de confianza del sistema, que validan el certificado del servidor. */
    public static TrustManager[] createTrustManagers() {
        try {
            final TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore)null);
            return factory.getTrustManagers();
        } catch (GeneralSecurityException e) {
            throw Errors.unchecked(e);
        }
    }

    /** Lanza la excepción sin necesidad de declararla. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T)thrown;
    }
}
