package lib.util;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.UncheckedIOException;
import java.sql.SQLException;
import java.util.concurrent.ExecutionException;

/**
 * Turns exceptions into the kinds a caller may throw, and gives their text.
 */
public final class Errors {

    private Errors() {
    }

    /**
     * An unchecked exception to throw in place of the given one: a RuntimeException as it is, an
     * IOException as UncheckedIOException, any other wrapped. An Error is thrown at once.
     */
    public static RuntimeException unchecked(Throwable t) {
        if (t instanceof Error) {
            throw (Error) t;
        }
        if (t instanceof RuntimeException) {
            return (RuntimeException) t;
        }
        if (t instanceof IOException) {
            return new UncheckedIOException(describe(t), (IOException) t);
        }
        return new RuntimeException(describe(t), t);
    }

    /**
     * An SQLException as it is, any other exception wrapped into one with its text.
     */
    public static SQLException toSQLException(Throwable t) {
        if (t instanceof SQLException) {
            return (SQLException) t;
        }
        return new SQLException(describe(t), t);
    }

    public static InterruptedIOException toInterruptedIO(InterruptedException e) {
        InterruptedIOException ret = new InterruptedIOException(e.getMessage());
        ret.initCause(e);
        return ret;
    }

    /**
     * The IOException to throw for a failure of work done on another thread: the cause of an
     * ExecutionException is taken, an IOException is kept, an interruption becomes
     * InterruptedIOException, and unchecked ones are thrown at once.
     */
    public static IOException propagate(Throwable t) {
        if (t instanceof ExecutionException && t.getCause() != null) {
            t = t.getCause();
        }
        if (t instanceof IOException) {
            return (IOException) t;
        }
        if (t instanceof InterruptedException) {
            return toInterruptedIO((InterruptedException) t);
        }
        if (t instanceof Error) {
            throw (Error) t;
        }
        if (t instanceof RuntimeException) {
            throw (RuntimeException) t;
        }
        return new IOException(describe(t), t);
    }

    /**
     * The message of the exception, or its class name when it has none. The detail that the database
     * server sends after the marker "#StackTrace#" (the database, the engine's detail) is left out with
     * the blank lines before it: it stays in the exception, for the log.
     */
    public static String describe(Throwable t) {
        String message = t.getMessage();
        int detail = message == null ? -1 : message.indexOf("#StackTrace#");
        if (detail >= 0) {
            message = message.substring(0, detail).stripTrailing();
            if (message.isEmpty()) return t.getClass().getName();
        }
        return message == null || message.isEmpty() ? t.toString() : message;
    }

    /**
     * Logs an error that the caller does not pass on.
     */
    public static void report(Throwable t) {
        t.printStackTrace();
    }
}
