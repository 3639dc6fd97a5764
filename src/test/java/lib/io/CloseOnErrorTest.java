/*
 * Checks CloseOnError. Closers added to a guard run in reverse order whenever it closes without
 * having been disarmed, and disarm leaves everything open. A closer that throws is reported only
 * after the others have run.
 */
package lib.io;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class CloseOnErrorTest {

    @Test
    void closesWhatWasAddedInReverseUnlessDisarmed() throws Exception {
        List<String> closed = new ArrayList<>();
        assertThrows(IllegalStateException.class, () -> {
            // The constructor's closer was registered first, so it runs last: socket, then canal.
            try (CloseOnError guard = new CloseOnError(() -> closed.add("canal"))) {
                guard.add(() -> closed.add("socket"));
                throw new IllegalStateException("handshake");
            }
        });
        assertEquals(List.of("socket", "canal"), closed);

        closed.clear();
        try (CloseOnError guard = new CloseOnError(() -> closed.add("canal"))) {
            // Once disarmed, leaving the block closes nothing.
            guard.disarm();
        }
        assertTrue(closed.isEmpty());
    }

    @Test
    void aFailedCloseIsReportedAfterClosingTheRest() {
        List<String> closed = new ArrayList<>();
        // No disarm here, so the closers run even though the block ends normally; the IOException
        // from the added closer is rethrown only after canal has been closed.
        IOException ex = assertThrows(IOException.class, () -> {
            try (CloseOnError guard = new CloseOnError(() -> closed.add("canal"))) {
                guard.add(() -> {
                    throw new IOException("roto");
                });
            }
        });
        assertEquals("roto", ex.getMessage());
        assertEquals(List.of("canal"), closed);
    }
}
