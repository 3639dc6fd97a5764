/*
 * Renames or deletes a single file or an empty directory, retrying up to ten times at 100 ms
 * intervals after a failed first attempt, and reports the outcome as a boolean.
 */
package lib.io;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import lib.util.Errors;

public final class FileUtils {

    /** El maximo de reintentos es 10, con un total 1 segundo. */
    public static boolean renameWithRetry(File source, File target) {
        if (source.renameTo(target)) return true;
        // An existing target makes the rename fail for good, so no retries are made.
        if (target.exists()) return false;

        for (int i = 0; i < 10; ++i) {
            try {
                Thread.sleep(100);
                if (source.renameTo(target)) return true;
            } catch (InterruptedException e) {
                // The interrupt flag is restored, so each later sleep throws at once and the
                // remaining attempts are skipped.
                Thread.currentThread().interrupt();
            }
        }
        return false;
    }

    public static boolean deleteRecursively(File source) {
        // Nothing here deletes directory contents; a directory with any entry returns false at
        // once.
        if (source.delete()) return true;

        if (source.exists()) {

            if (source.isDirectory()) {
                try (var stream = Files.list(source.toPath())) {
                    /** Un directorio con contenido no se puede borrar. */
                    if (stream.findFirst().isPresent()) return false;
                } catch (IOException e) {
                    throw Errors.unchecked(e);
                }
            }

            /** El máximo de reintentos es 10, con un total 1 segundo. */
            for (int i = 0; i < 10; ++i) {
                try {
                    Thread.sleep(100);
                    // A path that vanished during the wait also counts as deleted.
                    if (source.delete() || !source.exists()) return true;
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            return false;
        }
        // A path that did not exist counts as deleted.
        return true;
    }
}
