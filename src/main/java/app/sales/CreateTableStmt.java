package app.sales;

import java.io.File;
import java.util.Iterator;

/**
 * Creación de bases de datos (CREATE DATABASE nombre), junto al catálogo de la sesión.
 */
public final class CreateTableStmt {
    public static void execute(DbSession dbms, Iterator it) {
        if (!dbms.getUserName().equals("DBA")) throw new AccessDeniedException();
        Token t = (Token)it.next();
        if (t.getType() != 60 || it.hasNext()) throw new DuplicateAliasException();
        createDatabase(AppPaths.getParentPath(dbms.getCatalogName()) + t.toString(), true);
    }

    /**
     * Crea la carpeta vacía de la base de datos; sus ficheros se crean al abrirla por primera vez.
     * @param withWal Si la base de datos lleva diario de transacciones (carpeta "wal").
     */
    public static void createDatabase(String catalog, boolean withWal) {
        AppPaths.checkDatabaseName(catalog);
        File dir = new File(AppPaths.dataDir() + catalog);
        if (dir.exists()) throw new DatabaseException("La base de datos '" + catalog + "' ya existe.");
        if (!dir.mkdirs() || withWal && !new File(dir, "wal").mkdir())
            throw new DatabaseException("No se ha podido crear la base de datos '" + catalog + "'.");
    }
}
