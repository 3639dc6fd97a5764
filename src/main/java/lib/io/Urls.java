/*
 * Builds URL objects by parsing the text as a URI first, so syntax errors become a
 * MalformedURLException that is thrown without being declared.
 */
package lib.io;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLStreamHandler;

import lib.util.Errors;

public final class Urls {

    public static URL toUrl(String value) {
        try {
            return new URI(value).toURL();
        } catch (URISyntaxException e) {
            // The converted exception keeps the URI parser's message and stack trace.
            final MalformedURLException url = new MalformedURLException(Errors.describe(e));
            url.setStackTrace(e.getStackTrace());
            throw sneakyThrow(url);
        } catch (MalformedURLException e) {
            throw sneakyThrow(e);
        }
    }

    public static URL toUrl(String value, URLStreamHandler handler) {
        try {
            final var uri = new URI(value);
            // The null context plus the given handler make that handler open every connection of
            // the returned URL.
            return new URL(null, uri.toString(), handler);
        } catch (URISyntaxException e) {
            final MalformedURLException url = new MalformedURLException(Errors.describe(e));
            url.setStackTrace(e.getStackTrace());
            throw sneakyThrow(url);
        } catch (MalformedURLException e) {
            throw sneakyThrow(e);
        }
    }

    /** Lanza la excepción sin necesidad de declararla. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T)thrown;
    }
}
