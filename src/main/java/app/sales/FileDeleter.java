package app.sales;

import java.io.File;

/**
 * Fechas de los archivos de la carpeta de una base de datos, para la copia programada
 * (BackupJob): BD4.version se escribe en cada punto de control.
 */
final class FileDeleter {
    private FileDeleter() {
    }

    /** Último cambio de la base: el archivo más reciente de su carpeta. */
    static long lastModified(String directory) {
        long last = 0;
        File[] files = new File(directory).listFiles(File::isFile);
        if (files != null) {
            for (File file : files) {
                last = Math.max(last, file.lastModified());
            }
        }
        return last;
    }

    /** Si la base ha cambiado después de su último punto de control. */
    static boolean needsCheckpoint(String directory) {
        return lastModified(directory) > new File(directory, "BD4.version").lastModified();
    }
}
