package lib.io;

import java.io.IOException;
import java.util.ArrayDeque;

/**
 * Closes the resources given to it when the try block it guards ends, unless disarm() was called
 * first, i.e. unless the block got to the point where the resources are handed on.
 */
public final class CloseOnError implements AutoCloseable {

    private final ArrayDeque<AutoCloseable> resources = new ArrayDeque<>();

    public CloseOnError(AutoCloseable... resources) {
        for (AutoCloseable r : resources) {
            add(r);
        }
    }

    public void add(AutoCloseable resource) {
        resources.push(resource);
    }

    public void disarm() {
        resources.clear();
    }

    /**
     * Closes the resources still held, the last added first.
     */
    @Override
    public void close() throws IOException {
        Exception failure = null;
        while (!resources.isEmpty()) {
            try {
                resources.pop().close();
            } catch (Exception ex) {
                if (failure == null) {
                    failure = ex;
                } else {
                    failure.addSuppressed(ex);
                }
            }
        }
        if (failure instanceof IOException) {
            throw (IOException) failure;
        }
        if (failure != null) {
            throw lib.util.Errors.unchecked(failure);
        }
    }
}
