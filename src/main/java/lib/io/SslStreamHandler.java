/*
 * Opens HTTPS connections that present a Pkcs12KeyStore's client key through its socket factory,
 * with a 10-second connect timeout.
 */
package lib.io;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

import javax.net.ssl.HttpsURLConnection;

class SslStreamHandler extends URLStreamHandler {

    final Pkcs12KeyStore store;

    SslStreamHandler(Pkcs12KeyStore keyStore) {
        store = keyStore;
    }

    @Override
    protected URLConnection openConnection(URL url) throws IOException {
        // The URL is rebuilt without this handler so the platform opens the connection; a
        // non-HTTPS URL fails the cast.
        final var http = (HttpsURLConnection) Urls.toUrl(url.toString()).openConnection();
        http.setSSLSocketFactory(store.socketFactory);
        http.setConnectTimeout(10000);
        return http;
    }
}
