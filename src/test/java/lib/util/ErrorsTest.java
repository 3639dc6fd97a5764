/*
 * Checks the conversions in Errors. unchecked wraps an IOException and passes runtime exceptions
 * through. toSQLException and toInterruptedIO wrap their input and keep it as the cause. describe
 * gives the message without the server's detail, or the class name when there is no message.
 * propagate unwraps an ExecutionException to its cause.
 */
package lib.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.UncheckedIOException;
import java.sql.SQLException;
import java.util.concurrent.ExecutionException;
import org.junit.jupiter.api.Test;

class ErrorsTest {

    @Test
    void convertsToTheKindTheCallerMayThrow() {
        IOException io = new IOException("disco lleno");
        // An IOException becomes an UncheckedIOException whose cause is the same object.
        RuntimeException u = Errors.unchecked(io);
        assertInstanceOf(UncheckedIOException.class, u);
        assertSame(io, u.getCause());
        IllegalStateException ise = new IllegalStateException();
        assertSame(ise, Errors.unchecked(ise));
        // An Error is thrown rather than returned.
        assertThrows(AssertionError.class, () -> Errors.unchecked(new AssertionError()));

        SQLException sql = Errors.toSQLException(io);
        assertEquals("disco lleno", sql.getMessage());
        assertSame(io, sql.getCause());
        SQLException same = new SQLException("x");
        // An exception that is already an SQLException is returned as the same object, not wrapped
        // again.
        assertSame(same, Errors.toSQLException(same));

        InterruptedIOException ii = Errors.toInterruptedIO(new InterruptedException("parado"));
        assertInstanceOf(InterruptedException.class, ii.getCause());
        assertEquals("java.lang.NullPointerException", Errors.describe(new NullPointerException()));
    }

    @Test
    void theServersDetailIsLeftOutOfTheText() {
        // Only the text before the blank line and the #StackTrace# marker is kept; when nothing
        // comes before the marker, the class name is used instead.
        assertEquals("Fallo", Errors.describe(new SQLException("Fallo\n\n#StackTrace#\nBase de Datos: GESTION\n")));
        assertEquals("java.sql.SQLException", Errors.describe(new SQLException("#StackTrace#\nBase de Datos: GESTION\n")));
    }

    @Test
    void propagateUnwrapsFailuresOfOtherThreads() {
        IOException io = new IOException("canal");
        assertSame(io, Errors.propagate(new ExecutionException(io)));
        // An InterruptedException comes back as an InterruptedIOException.
        assertInstanceOf(InterruptedIOException.class, Errors.propagate(new InterruptedException()));
        IllegalArgumentException iae = new IllegalArgumentException();
        // An unchecked cause is thrown instead of being returned.
        assertSame(iae, assertThrows(IllegalArgumentException.class,
                () -> Errors.propagate(new ExecutionException(iae))));
        // An SQLException is not returned as it is but inside a wrapper whose cause it is.
        assertInstanceOf(SQLException.class, Errors.propagate(new SQLException("q")).getCause());
    }
}
