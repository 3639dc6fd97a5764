package app.sales;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;

import lib.io.FileUtils;

/**
 * The folders of an installation. The base folder holds the program's own files (certificate,
 * updates, backup settings, the files and backup folders, logs); the data folder holds one
 * folder per database, optionally grouped in numeric folders ("12/EMPRESA"). They come from the
 * settings -Dsecurity.home (default: the working folder) and -Dsecurity.data (default: the base
 * folder). Folder names returned end with a separator, so file names are appended directly.
 */
public final class AppPaths {

    private AppPaths() {
    }

    public static String baseDir() {
        return folder(System.getProperty("security.home", System.getProperty("user.dir")));
    }

    public static String dataDir() {
        String data = System.getProperty("security.data");
        return data == null ? baseDir() : folder(data);
    }

    private static String folder(String path) {
        path = new File(path).getAbsolutePath();
        return path.endsWith(File.separator) ? path : path + File.separator;
    }

    /**
     * The folder of the database catalog (a path relative to the data folder, '/' separated).
     */
    public static String directoryFor(String catalog) {
        return dataDir() + catalog.replace('/', File.separatorChar) + File.separator;
    }

    /**
     * The folder of catalog relative to the data folder, with its separator; "" for no catalog.
     */
    public static String dirFor(String catalog) {
        return catalog == null || catalog.isEmpty() ? "" : catalog.replace('/', File.separatorChar) + File.separator;
    }

    /**
     * The group part of catalog ("12/" for "12/EMPRESA", "" for "EMPRESA"), where its siblings
     * are.
     */
    public static String getParentPath(String catalog) {
        return catalog.substring(0, catalog.lastIndexOf('/') + 1);
    }

    /**
     * The catalog of a jdbc:bd4 URL: what follows the host (jdbc:bd4://host:port/DB) or the
     * prefix itself for a local database (jdbc:bd4://DB).
     */
    public static String databasePathFromUrl(String url) {
        String rest = url.startsWith("jdbc:bd4://") ? url.substring("jdbc:bd4://".length()) : url;
        int slash = rest.indexOf('/');
        if (slash >= 0 && rest.substring(0, slash).contains(":")) {
            rest = rest.substring(slash + 1);
        }
        return rest;
    }

    /**
     * The database name of a jdbc:bd4 URL: the last part of its catalog.
     */
    public static String dbName(String url) {
        String path = databasePathFromUrl(url);
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * Refuses a database name from a client that would leave the data folder.
     */
    public static void checkDatabaseName(String catalog) {
        if (catalog == null || catalog.isEmpty() || catalog.startsWith("/") || catalog.contains("\\")
                || catalog.contains(":")) {
            throw new DatabaseException("Nombre de base de datos no válido: " + catalog);
        }
        for (String part : catalog.split("/")) {
            if (part.isEmpty() || part.equals(".") || part.equals("..")) {
                throw new DatabaseException("Nombre de base de datos no válido: " + catalog);
            }
        }
    }

    public static Path parse(String location) {
        return Paths.get(location);
    }

    /**
     * The drive of a location ("C:"), "" where there is none.
     */
    public static String getCaption(Path location) {
        Path root = location.getRoot();
        if (root == null) {
            return "";
        }
        String s = root.toString();
        while (s.endsWith("/") || s.endsWith("\\")) {
            s = s.substring(0, s.length() - 1);
        }
        return s;
    }

    /**
     * Whether the database folder holds a database's pages.
     */
    public static boolean hasDataFiles(String directory) {
        return new File(directory, "PAGES.dat").exists();
    }

    /**
     * A folder the program may not write to (e.g. a read-only copy): no recovery runs in it.
     */
    public static boolean isLocked(String directory) {
        File dir = new File(directory);
        return dir.exists() && !dir.canWrite();
    }

    /**
     * Deletes what is left of the dropped copy of a database (its ".drop" folder).
     */
    public static void removeFiles(String directory) {
        File dropped = new File(stripSeparator(directory) + ".drop");
        File[] files = dropped.listFiles();
        if (files != null) {
            for (File f : files) {
                FileUtils.deleteRecursively(f);
            }
        }
        FileUtils.deleteRecursively(dropped);
    }

    private static String stripSeparator(String directory) {
        return directory.endsWith(File.separator) ? directory.substring(0, directory.length() - 1) : directory;
    }
}
