package app.sales;

import java.io.File;
import java.util.Iterator;

/**
 * Eliminación de bases de datos.
 *
 * <p>El directorio de la base de datos se renombra con el sufijo ".drop",
 * después cada fichero, y finalmente se borra todo. Si no se puede renombrar
 * algún fichero se deshace lo renombrado.
 */
public final class DatabaseCommands {

    // Elimina la base de datos indicada, situada junto al catálogo de la sesión.
    public static void renameDatabase(DbSession dbms, Iterator it) {
        // Only the DBA user may drop a database.
        if (!dbms.getUserName().equals("DBA"))
            throw new AccessDeniedException();
        Token t = (Token)it.next();
        if (t.getType() != 60)
            throw new DuplicateAliasException();
        String catalog = dbms.getCatalogName();
        // The target sits next to the session catalog: the catalog's parent path plus the given
        // name.
        String newPath = AppPaths.getParentPath(catalog)
                + t.toString();
        // The path is marked before any file is touched.
        dbms.markDirty(newPath);
        dropDatabase(newPath);
    }

    public static void dropDatabase(String catalog) {
        File existingDir = new File(AppPaths.dataDir() + catalog);
        if (!existingDir.exists())
            throw new DatabaseException("La base de datos '"+catalog
                    +"' no existe o está referenciada mediante un enlace.");
        File renamedDir   = new File(AppPaths.dataDir() + catalog + ".drop");
        // Renombrar el directorio completo con sufijo ".drop"
        if (!lib.io.FileUtils.renameWithRetry(existingDir, renamedDir))
            throwDropBusy(catalog);
        File[] files = renamedDir.listFiles();
        String dropsuf = ".drop";
        File[] renamed       = new File[files.length];
        int failed = 0;
        boolean rollback = false;
        for (int i = 0; i < files.length; i++) {
            // Each entry gets ".drop" appended. Any leftover entry with that name is removed first
            // so the rename can succeed.
            renamed[i] = new File(files[i].getPath()+dropsuf);
            lib.io.FileUtils.deleteRecursively(renamed[i]);
            if (!lib.io.FileUtils.renameWithRetry(files[i], renamed[i])) {
                // failed is the index of the entry that could not be renamed. Entries 0 to
                // failed-1 were renamed and are restored below.
                failed = i;
                rollback = true;
                break;
            }
        }
        // Rollback restores the entries, then the directory, and still ends with the busy error. A
        // failed restore reports an incomplete drop and leaves names partly changed.
        if (rollback) {
            // Restaurar los ficheros ya renombrados y el directorio principal
            for (int r = 0;  r < failed;  r++) {
                if (!lib.io.FileUtils.renameWithRetry(renamed[r], files[r]))
                    throwIncompleteDrop(catalog);
            }
            if (!lib.io.FileUtils.renameWithRetry(renamedDir, existingDir))
                throwIncompleteDrop(catalog);
            throwDropBusy(catalog);
        }
        // Borrar el contenido de la carpeta wal.drop si existe
        File walDirOld   = new File(renamedDir, "wal.drop");
        if (walDirOld.exists()) {
            File[] walFiles = walDirOld.listFiles();
            for (File f : walFiles)
                if (!lib.io.FileUtils.deleteRecursively(f)) throwIncompleteDrop(catalog);
        }
        // Each renamed entry is deleted, then the directory. Any failure stops with an
        // incomplete-drop error.
        for (File subdir : renamed)
            if (!lib.io.FileUtils.deleteRecursively(subdir)) throwIncompleteDrop(catalog);
        if (!lib.io.FileUtils.deleteRecursively(renamedDir)) throwIncompleteDrop(catalog);
    }

    private static void throwIncompleteDrop(String catalog) {
        throw new DatabaseException("No se ha podido eliminar completamente la base de datos '"
                +catalog+"'.");
    }

    private static void throwDropBusy(String catalog) {
        throw new DatabaseException("No se ha podido eliminar la base de datos '"
                +catalog+"'. Es posible que algún usuario esté conectado.");
    }
}
