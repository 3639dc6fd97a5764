/*
 * Tests AppPaths against system properties and a JUnit temporary folder. The base and data folders
 * come from security.home and security.data, and a slashed database name maps to nested folders
 * under the data folder. The name helpers parse JDBC URLs and reject unsafe catalog names.
 */
package app.sales;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AppPathsTest {

    @TempDir
    Path tmp;

    /**
     * Both properties are process-wide, so leaving them set would change the folders AppPaths
     * returns in later tests in the same JVM.
     */
    @AfterEach
    void clearSettings() {
        System.clearProperty("security.home");
        System.clearProperty("security.data");
    }

    @Test
    void foldersComeFromTheSettings() throws Exception {
        String base = tmp.resolve("programa").toString();
        System.setProperty("security.home", base);
        // The home value is set without a separator, and baseDir returns it with one appended.
        assertEquals(base + File.separator, AppPaths.baseDir());
        assertEquals(AppPaths.baseDir(), AppPaths.dataDir(), "data defaults to the base folder");

        String data = tmp.resolve("datos").toString();
        // This value already ends in a separator, and the expected result has just one, so an
        // existing separator is not doubled.
        System.setProperty("security.data", data + File.separator);
        assertEquals(data + File.separator, AppPaths.dataDir());
        // Each slash-separated part becomes one folder level, so 12/EMPRESA maps to the data
        // folder, then 12, then EMPRESA, each followed by the platform separator.
        String db = AppPaths.directoryFor("12/EMPRESA");
        assertEquals(data + File.separator + "12" + File.separator + "EMPRESA" + File.separator, db);
        // hasDataFiles is false while the folder does not exist, and true once it holds a
        // PAGES.dat file.
        assertFalse(AppPaths.hasDataFiles(db));
        Files.createDirectories(Path.of(db));
        Files.createFile(Path.of(db, "PAGES.dat"));
        assertTrue(AppPaths.hasDataFiles(db));
    }

    @Test
    void catalogsAndUrls() {
        // dbName gives VENTAS both when a host and port come before the name and when the name
        // follows the scheme directly.
        assertEquals("VENTAS", AppPaths.dbName("jdbc:bd4://127.0.0.1:4000/VENTAS"));
        assertEquals("VENTAS", AppPaths.dbName("jdbc:bd4://VENTAS"));
        // Every part after the host and port is kept, so the nested name comes back as 12/EMPRESA.
        assertEquals("12/EMPRESA", AppPaths.databasePathFromUrl("jdbc:bd4://localhost:4000/12/EMPRESA"));
        // getParentPath keeps the trailing slash and gives the empty string for a name with no
        // folder part.
        assertEquals("12/", AppPaths.getParentPath("12/EMPRESA"));
        assertEquals("", AppPaths.getParentPath("EMPRESA"));
        assertEquals("", AppPaths.dirFor(""));
        AppPaths.checkDatabaseName("12/EMPRESA");
        // The rejected forms are a parent step, an absolute path, an empty segment, a colon, a
        // backslash and the empty name. Each name is passed as the assertion message, so a failure
        // shows which one was accepted.
        for (String bad : new String[]{"../etc", "/abs", "a//b", "C:x", "a\\b", ""}) {
            assertThrows(DatabaseException.class, () -> AppPaths.checkDatabaseName(bad), bad);
        }
    }

    @Test
    void removeFilesDeletesTheDroppedCopy() throws Exception {
        Path db = tmp.resolve("VENTAS");
        Path dropped = Files.createDirectories(tmp.resolve("VENTAS.drop"));
        Files.createFile(dropped.resolve("PAGES.dat"));
        // The database folder itself was never created, yet removeFiles still deletes the sibling
        // folder with the .drop suffix along with the file inside it.
        AppPaths.removeFiles(db + File.separator);
        assertFalse(Files.exists(dropped));
    }
}
