/*
 * Restores a database from a gzip-compressed backup by rebuilding it in a temporary database,
 * named like the original with an underscore appended, and then putting that in place of the
 * original. The backup is read in a fixed order: a header with a version, a creation script run
 * over an exclusive JDBC connection, optional users and procedures sections, and then the rows of
 * each table, written straight into the temporary page file. When the target database already
 * exists, its users, grants, column grants and views are read from its own page file into an
 * in-memory script that takes the place of the backup's user section. A volatile running flag,
 * checked in the loops and between steps, lets cancel() stop the work before the original is
 * replaced.
 */
package app.sales;

import bd4.jdbc.EngineConnection;
import bd4.jdbc.LDriver;
import lib.io.FileInput;
import lib.io.FileUtils;
import lib.util.Launcher;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * Each instance serves one target database. openBackup sets backupVersion, and restoreTable reads
 * it later, so openBackup must run before any row is decoded.
 */
public final class DatabaseRestorer {

    /**
     * JDBC URL of the original database. The temporary database's URL is this with "_" appended.
     */
    private String url;
    private String tempUrl;
    /**
     * Password used to log in as DBA in connectExclusive.
     */
    private String admPass;
    private String dbName;
    private String tempDbName;
    /**
     * Directories under AppPaths.dataDir() for the original and the temporary database. Their
     * existence drives the drop, create and rename decisions.
     */
    private String dbPath, tempDbPath;
    private File backupFile;
    /**
     * Format version from the backup header. Only 1 to 5 is accepted, and it changes how rows are
     * decoded.
     */
    private int backupVersion;
    /**
     * Volatile so that a cancel() from another thread is seen by the loops that check it.
     */
    private volatile boolean running= true;
    /**
     * Time of the last progress line, in milliseconds. It starts at 0, so the first shouldReport()
     * call returns true.
     */
    private long lastReport;

    /**
     * Only exactly two arguments get past the usage check: a database name (or ALL) and a backup
     * file (or directory). With two arguments the host stays empty, and prefix stays null and is
     * passed on as the admin password.
     */
    public static void main(String[] args) {
        int argDepth= 0;
        String host= "";
        String prefix= null;
        if (args.length!=  2) {
            System.out.println("bd4.Restore");
            System.out.println("PARAMETROS:  baseDeDatos ficheroBD4");
            System.out.println("  ''  Todo:  all directorioCopias");
            System.exit(0);
        }
        try {
            if (args.length== 2) {
                new LDriver();
            } else {
                String port= args.length== 4? args[argDepth++]: "4000";
                prefix= args[argDepth++];
                host= "127.0.0.1:" + port + "/";
            }
            // The name is uppercased here, so the ALL test below matches "all" as well.
            String dbName= args[argDepth++].toUpperCase();
            File backupPath= new File(args[argDepth++]);
            if ("ALL".equalsIgnoreCase(dbName)) {
                restoreDirectory(host, prefix, backupPath);
            } else {
                restoreNamedDatabase(host, prefix, dbName, backupPath);
            }
        } catch (AssertionError | Exception ex) {
            Launcher.reportError(ex);
        }
        Launcher.finish();
    }

    /**
     * Restores every file whose name ends in ".bd4", in any case, into a database named after the
     * file without those four characters. For example "Ventas.bd4" becomes "Ventas", with its case
     * kept. Other files are skipped, and the first failure stops the remaining files.
     */
    private static void restoreDirectory(String host, String prefix, File backupDir)
            throws IOException, SQLException {
        if (!backupDir.isDirectory()) {
            throw new IOException("'" + backupDir + "' no es un directorio.");
        }
        for (File file : backupDir.listFiles()) {
            String fileName= file.getName();
            if (fileName.toLowerCase().endsWith(".bd4")) {
                String dbName= fileName.substring(0, fileName.length()- 4);
                // Crear directorio de la base de datos si no existe
                File dbDir= new File(AppPaths.dataDir() + dbName);
                if (!dbDir.exists()) {
                    if (!dbDir.mkdir()) {
                        throw new IOException(
                                "No se ha podido crear el directorio: " + dbDir);
                    }
                }
                restoreNamedDatabase(host, prefix, dbName, file);
            }
        }
    }

    /**
     * Nothing is appended after host, so host must already carry the database name. The admin
     * password is fixed to "SQL".
     */
    public static void restoreDatabase(String host, File backupFile)
            throws IOException, SQLException {
        new DatabaseRestorer("jdbc:bd4://" + host, "SQL", backupFile).restore();
    }

    private static void restoreNamedDatabase(String host, String prefix, String dbName,
            File backupFile)
            throws IOException, SQLException {
        String jdbcUrl= "jdbc:bd4://" + host + dbName;
        new DatabaseRestorer(jdbcUrl, prefix, backupFile).restore();
    }

    /**
     * Only derives names and paths; nothing is opened here. For a URL ending in VENTAS, tempUrl
     * ends in VENTAS_, and tempDbName is whatever AppPaths.dbName extracts, followed by "_".
     */
    public DatabaseRestorer(String url, String admPass, File backupFile) {
        this.url= url;
        this.tempUrl= url + "_";
        this.dbName= AppPaths.dbName(url);
        this.tempDbName= dbName + "_";
        this.admPass= admPass;
        this.backupFile= backupFile;
        dbPath= AppPaths.dataDir() + dbName;
        tempDbPath= AppPaths.dataDir() + tempDbName;
    }

    /**
     * One StatsRegistry is shared by the users-script reader and the table loader. If the run is
     * cancelled it returns early, leaving the temporary database on disk and the original
     * untouched.
     */
    public void restore() throws IOException, SQLException {
        StatsRegistry statsReg= new StatsRegistry(SystemTables.idAllocator);
        try (BackupReader in= openBackup()) {
            // Si la base de datos ya existe, leer los usuarios y los permisos para incluirlos
            // en la copia a restaurar
            try (BackupReader usersInput= new File(dbPath).exists()? readUsersScript(statsReg): null) {
                Map<String, TableSchema> tabs;
                // Restaurar la base de datos en una base de datos temporal
                try (Connection cn= prepareConnection()) {
                    createDatabase(cn, in);
                    // El script de generación de usuarios y permisos puede estar entremezclado con
                    // sentencias correspondientes a la copia en modo script.
                    // En concreto, los procedimientos se generan entre los usuarios y las tablas, y
                    // ambas partes se procesan en "restoreUsers()" con la podemos controlar si los
                    // usuarios se tienen que crear.
                    restoreScript(cn, in, usersInput== null);
                    if (usersInput!= null) {
                        // The users of the existing database are applied after the backup's
                        // procedures, on the same exclusive connection.
                        restoreUsers(cn, usersInput, true);
                    }
                    if (!running) {
                        return;
                    }
                    // The connection is closed when this block ends, so restoreTables writes into
                    // the temporary PAGES.dat with no connection open on it.
                    tabs= checkpointAndLoadTables(cn, statsReg);
                }
                restoreTables(tabs, statsReg, in);
                if (!running) {
                    return;
                }
                // Comprobar el contenido del trailer de la copia
                try {
                    // Si lanza "EOFException", es que no hay nada más que leer
                    in.checkTrailer();
                    // If checkTrailer returns normally, more data follows the tables, and the file
                    // is reported as corrupt. Only an EOFException, meaning nothing is left, lets
                    // the restore go on.
                    throwCorrupt();
                } catch (EOFException ex) {
                }
                // Renombrar la base de datos temporal a la original
                replaceDatabase();
                System.out.println("Restauración completada.");
                // A null usersInput means the backup's users were executed, which is what this
                // message reports.
                if (usersInput== null) {
                    System.out.println("Se han restaurado los usuarios y los permisos de la copia de seguridad.");
                } else {
                    System.out.println(
                            "Se han conservado los usuarios y los permisos de la base de datos original.");
                }
            }
        }
    }

    /**
     * A temporary database left over from an earlier run is dropped first. The new one gets log
     * writing only if the original has a "wal" subdirectory, so it is false when the original
     * doesn't exist.
     */
    private Connection prepareConnection() throws IOException, SQLException {
        // Eliminar posible base de datos a medio restaurar y crear una nueva restauración
        // con las mismas características que la original
        if (new File(tempDbPath).exists()) {
            DatabaseCommands.dropDatabase(tempDbName);
        }
        boolean logWrite= new File(dbPath, "wal").isDirectory();
        CreateTableStmt.createDatabase(tempDbName, logWrite);
        return connectExclusive(tempUrl);
    }

    /**
     * Builds an in-memory stream in the same layout as a backup users section: a 4-byte big-endian
     * count followed by the lines. The count is written as 0 first and patched afterwards, because
     * it is known only once every line is written. For 300 lines (0x12C) the bytes are 0, 0, 1,
     * 44. It returns null for zero lines or on an IOException, and then restore() applies the
     * backup's users.
     */
    private BackupReader readUsersScript(StatsRegistry statsReg) {
        // Generar el script de usuarios, permisos y vistas de la base de datos existente
        try {
            ByteBuf bufOut= new ByteBuf();
            // Para el contador
            bufOut.writeInt(0);
            int numLines= writeScript(statsReg, bufOut);
            if (numLines== 0) {
                return null;
            }
            byte[] buf= bufOut.toByteArray();
            // Escribir el contador de sentencias
            buf[0]= (byte) (numLines>>> 24);
            buf[1]= (byte) (numLines>>> 16);
            buf[2]= (byte) (numLines>>> 8);
            buf[3]= (byte) numLines;
            assert buf!= null;
            // bufOut.size() limits the stream to the bytes actually written.
            return new BackupReader(new ByteArrayInputStream(buf, 0, bufOut.size()));
        } catch (IOException ex) {
        }
        return null;
    }

    /**
     * Opens the original's PAGES.dat with a 64-entry cache and writes users, grants, column grants
     * and views, in that order, into the channel. It returns the total line count, and the page
     * file is closed even when a writer fails.
     */
    private int writeScript(StatsRegistry statsReg, Channel in) throws IOException {
        File dataFile= new File(dbPath, "PAGES.dat");
        PageFile pf= new PageFile(dataFile, 0);
        CacheFactory cf= new CacheFactory(64);
        int numLines;
        try {
            numLines= writeUsers(pf, cf, statsReg, in);
            numLines+= writeGrants(pf, cf, statsReg, in);
            numLines+= writeColumnGrants(pf, cf, statsReg, in);
            numLines+= writeViews(pf, cf, statsReg, in);
            return numLines;
        } finally {
            pf.close();
        }
    }

    /**
     * Walks the users table in USERGROUP,NAME index order. Row columns are read by fixed position:
     * name, password, full name, group, maximum connections, email, days2FA and data2FA. The DBA
     * row is skipped, so it is never written to the script.
     */
    private int writeUsers(PageFile pf, CacheFactory cf, StatsRegistry statsReg, Channel in)
            throws IOException {
        int numLines= 0;
        StringBuilder sbUser= new StringBuilder();
        try (TableSession ts= openTableWriter(pf, cf, SystemTables.usersTable, statsReg))  {
            IndexCursor2 cur= ts.openIndexCursor(SystemTables.usersTable.findIndex("USERGROUP,NAME"));
            cur.moveFirst();
            while (cur.hasCurrent()) {
                Row userRow= ts.readRow(cur.current().getRowId());
                int off= 0;
                String name= (String) userRow.getValue(off++);
                if (!name.equals("DBA")) {
                    byte[] pass= (byte[]) userRow.getValue(off++);
                    // Only a 16-byte password is carried over. The line then holds "?" and the raw
                    // 16 bytes follow the line, for example "CREATE USER ANA,? SET
                    // NAME='Ana',MAXCONN=5" and then the bytes. A password of any other length
                    // becomes NULL.
                    boolean is16bytesPass= pass!= null&&pass.length== 16;
                    String fullName= quoteValue(userRow, off++);
                    // These column positions are kept so that quoteValue can re-read the same
                    // columns and quote them.
                    int userGroupIdx= off;
                    String userGroup= (String) userRow.getValue(off++);
                    Integer maxConn= (Integer) userRow.getValue(off++);
                    int emailIdx= off;
                    String email= (String) userRow.getValue(off++);
                    Integer days2FA= (Integer) userRow.getValue(off++);
                    int data2FAIdx= off;
                    String data2FA= (String) userRow.getValue(off++);

                    sbUser.setLength(0);
                    sbUser.append("CREATE USER ").append(name).append(',');
                    sbUser.append(is16bytesPass? "?": "NULL");
                    sbUser.append(" SET NAME=").append(fullName);
                    if (userGroup!= null) {
                        sbUser.append(",USERGROUP=").append(quoteValue(userRow, userGroupIdx));
                    }
                    sbUser.append(",MAXCONN=").append(maxConn);
                    if (email!= null) {
                        sbUser.append(",EMAIL=").append(quoteValue(userRow, emailIdx));
                    }
                    if (days2FA!= null) {
                        sbUser.append(",DAYS2FA=").append(days2FA);
                    }
                    if (data2FA!= null) {
                        sbUser.append(",DATA2FA=").append(quoteValue(userRow, data2FAIdx));
                    }
                    // The password bytes must come right after their line, because restoreUsers
                    // reads them as soon as it sees ",? " after the first comma.
                    in.writeLine(sbUser.toString());
                    if (is16bytesPass) {
                        in.write(pass);
                    }
                    numLines++;
                }

                cur.next();
            }
        }
        return numLines;
    }

    /**
     * Wraps a column value in single quotes and puts a backslash before each backslash or quote,
     * so O'Neil becomes 'O\'Neil'. A null value gives unquoted NULL.
     */
    private String quoteValue(Row userRow, int idx) {
        String fullName= (String) userRow.getValue(idx);
        if (fullName== null) {
            return "NULL";
        }
        int len= fullName.length();
        StringBuilder fullNameBld= new StringBuilder();
        fullNameBld.append('\'');
        for (int n= 0; n< len; n++) {
            char ch= fullName.charAt(n);
            if (ch== '\\'||ch== '\'') {
                fullNameBld.append('\\');
            }
            fullNameBld.append(ch);
        }
        fullNameBld.append('\'');
        return fullNameBld.toString();
    }

    /**
     * Turns each row of the table grants into one GRANT line. Type codes D, I, S and U become
     * DELETE, INSERT, SELECT and UPDATE. Any other code throws an AssertionError, which
     * readUsersScript does not catch. For login ANA, type S, owner PEDRO and table CLIENTES, the
     * line is "GRANT SELECT ON PEDRO.CLIENTES TO ANA".
     */
    private int writeGrants(PageFile pf, CacheFactory cf, StatsRegistry statsReg, Channel in)
            throws IOException {
        int numLines= 0;
        StringBuilder sbGrant= new StringBuilder();
        try (TableSession ts= openTableWriter(pf, cf, SystemTables.tabGrantsTable, statsReg))  {
            IndexCursor2 cur= ts.openIndexCursor(
                    SystemTables.tabGrantsTable.findIndex("LOGIN,TYPE"));
            cur.moveFirst();
            while (cur.hasCurrent()) {
                Row userRow= ts.findRowByKey(cur.current());

                int off= 0;
                String login= (String) userRow.getValue(off++);
                char type= (Character) userRow.getValue(off++);
                String owner= (String) userRow.getValue(off++);
                String tabName= (String) userRow.getValue(off++);

                sbGrant.setLength(0);
                sbGrant.append("GRANT ");
                switch (type) {
                case 'D' :
                    sbGrant.append("DELETE");
                    break;

                case 'I' :
                    sbGrant.append("INSERT");
                    break;

                case 'S' :
                    sbGrant.append("SELECT");
                    break;

                case 'U' :
                    sbGrant.append("UPDATE");
                    break;

                default:
                    throw new AssertionError();
                }
                sbGrant.append(" ON ");
                // The DBA owner is left unqualified. The column grants and views below use the
                // same rule.
                if (!"DBA".equals(owner)) {
                    sbGrant.append(owner).append('.');
                }
                sbGrant.append(tabName);
                sbGrant.append(" TO ");
                sbGrant.append(login);

                in.writeLine(sbGrant.toString());
                numLines++;
                cur.next();
            }
        }
        return numLines;
    }

    /**
     * Same as writeGrants, but per column, with the type stored as a String, and only S and U
     * allowed. For example, "GRANT UPDATE(PRECIO) ON ARTICULOS TO ANA".
     */
    private int writeColumnGrants(PageFile pf, CacheFactory cf, StatsRegistry statsReg, Channel in)
            throws IOException {
        int numLines= 0;
        StringBuilder sbGrant= new StringBuilder();
        try (TableSession ts= openTableWriter(pf, cf, SystemTables.colGrantsTable, statsReg))  {
            IndexCursor2 cur= ts.openIndexCursor(
                    SystemTables.colGrantsTable.findIndex("LOGIN,TYPE"));
            cur.moveFirst();
            while (cur.hasCurrent()) {
                Row userRow= ts.findRowByKey(cur.current());

                int off= 0;
                String login= (String) userRow.getValue(off++);
                String type= (String) userRow.getValue(off++);
                String owner= (String) userRow.getValue(off++);
                String tabName= (String) userRow.getValue(off++);
                String colName= (String) userRow.getValue(off++);

                sbGrant.setLength(0);
                sbGrant.append("GRANT ");
                if ("S".equals(type)) {
                    sbGrant.append("SELECT");
                } else if ("U".equals(type)) {
                    sbGrant.append("UPDATE");
                } else {
                    throw new AssertionError();
                }
                sbGrant.append('(').append(colName).append(')');
                sbGrant.append(" ON ");
                if (!"DBA".equals(owner)) {
                    sbGrant.append(owner).append('.');
                }
                sbGrant.append(tabName);
                sbGrant.append(" TO ");
                sbGrant.append(login);

                in.writeLine(sbGrant.toString());
                numLines++;
                cur.next();
            }
        }
        return numLines;
    }

    /**
     * Rebuilds each view as a one-table SELECT. A null column list becomes "*", and the stored
     * WHERE text is appended word for word. For example, "CREATE VIEW PEDRO.V1 AS SELECT A,B FROM
     * CLIENTES WHERE A>0".
     */
    private int writeViews(PageFile pf, CacheFactory cf, StatsRegistry statsReg, Channel in)
            throws IOException {
        int numLines= 0;
        StringBuilder sbView= new StringBuilder();
        try (TableSession ts= openTableWriter(pf, cf, SystemTables.viewsTable, statsReg))  {
            IndexCursor2 cur= ts.openIndexCursor(SystemTables.viewsTable.findIndex("LOGIN,NAME"));
            cur.moveFirst();
            while (cur.hasCurrent()) {
                Row viewRow= ts.findRowByKey(cur.current());

                int off= 0;
                String viewOwner= (String) viewRow.getValue(off++);
                String viewName= (String) viewRow.getValue(off++);
                String tabOwner= (String) viewRow.getValue(off++);
                String tabName= (String) viewRow.getValue(off++);
                String cols= (String) viewRow.getValue(off++);
                String where= (String) viewRow.getValue(off++);

                sbView.setLength(0);
                sbView.append("CREATE VIEW ");
                if (!"DBA".equals(viewOwner)) {
                    sbView.append(viewOwner).append('.');
                }
                sbView.append(viewName);
                sbView.append(" AS SELECT ");
                sbView.append(cols== null? "*": cols);
                sbView.append(" FROM ");
                if (!"DBA".equals(tabOwner)) {
                    sbView.append(tabOwner).append('.');
                }
                sbView.append(tabName);
                if (where!= null) {
                    sbView.append(" WHERE ").append(where);
                }

                in.writeLine(sbView.toString());
                numLines++;
                cur.next();
            }
        }
        return numLines;
    }

    /**
     * The original is dropped before the rename. If the rename fails, an IOException is thrown and
     * the restored data stays under the temporary name.
     */
    private void replaceDatabase() throws IOException {
        File dbPathFile= new File(dbPath);
        File tempDbPathFile= new File(tempDbPath);
        if (dbPathFile.exists()) {
            DatabaseCommands.dropDatabase(dbName);
        }
        if (!FileUtils.renameWithRetry(tempDbPathFile, dbPathFile)) {
            throw new IOException(
                    "No se puede renombrar la base de datos '" + dbPath + "' en su restauración.");
        }
        AppPaths.removeFiles(dbPath);
    }

    /**
     * Compares the live database's "GET DATABASE SCRIPT" output with the backup's first script
     * section, skipping COMMENT lines on both sides. With database lines A,B and backup lines A,
     * COMMENT x, B, the result is true. Leftover backup lines may only be comments. Any exception,
     * or a backup that runs out (which leaves lineIn null), gives false.
     */
    private boolean isScriptEquivalent(Connection cn, BackupReader in) {
        try (Statement st= cn.createStatement()) {
            try (ResultSet rs= st.executeQuery("GET DATABASE SCRIPT")) {
                boolean eqScript= true;
                int numLines= in.readInt();
                String lineRs, lineIn;
                while (running&&rs.next()) {
                    // Las líneas COMMENT no se comparan
                    lineRs= rs.getString(1);
                    if (lineRs.startsWith("COMMENT")) {
                        continue;
                    }
                    lineIn= null;
                    // Reads backup lines, counting each one against numLines, until a line that is
                    // not a comment appears or the count runs out.
                    while (numLines> 0&&(lineIn= in.readLine()).startsWith("COMMENT")) {
                        --numLines;
                    }
                    --numLines;
                    if (!lineRs.equals(lineIn)) {
                        return false;
                    }
                }
                if (rs.next()) {
                    // Hay más líneas en la base de datos original que en la copia.
                    return false;
                }
                while (numLines> 0) {
                    if (!(lineIn= in.readLine()).startsWith("COMMENT")) {
                        // Hay más líneas en la copia que en la base de datos y no son todas
                        // comentarios.
                        eqScript= false;
                        break;
                    }
                    --numLines;
                }
                return eqScript;
            }
        } catch (Exception ex) {
            // Un error durante esta función ya indica que los dos script no son iguales
        }
        return false;
    }

    /**
     * Only the creation script is compared; table data is never read. Opening either the exclusive
     * connection or the backup can fail, and that also gives false.
     */
    public boolean matchesBackup() {
        try (Connection cn= connectExclusive(url);
                BackupReader in= openBackup()) {
            return isScriptEquivalent(cn, in);
        } catch (Exception ex) {
        }
        return false;
    }

    /**
     * The returned map is keyed by table name, which restoreTable uses to find each table named in
     * the backup.
     */
    private Map checkpointAndLoadTables(Connection cn, StatsRegistry statsReg) throws SQLException {
        // Ejecutar CHECKPOINT antes de leer las definiciones de las tablas
        try (Statement st= cn.createStatement()) {
            st.executeUpdate("CHECKPOINT");
        }
        return SchemaExporter.loadTables(cn, statsReg);
    }

    /**
     * All tables share one PageFile of the temporary database and one 64-entry cache. Their
     * disposal in restoreTables closes that file.
     */
    private Map openTables(Map<String, TableSchema> tabs, StatsRegistry statsReg)
            throws IOException {
        File dataFile= new File(tempDbPath, "PAGES.dat");
        PageFile pf= new PageFile(dataFile, 0);
        CacheFactory cf= new CacheFactory(64);
        Map<String, Table> tables= new HashMap<>();
        for (Map.Entry<String, TableSchema> tabEnt : tabs.entrySet()) {
            String tabName= tabEnt.getKey();
            System.out.println("Open " + tabName + "...");
            tables.put(tabName,
                    openTable(pf, cf, tabEnt.getValue(), statsReg));
        }
        return tables;
    }

    private Table openTable(PageFile pf, CacheFactory cf, TableSchema tabDef,
            StatsRegistry statsReg) throws IOException {
        return new Table(pf, cf, tabDef, statsReg.getStats(tabDef));
    }

    /**
     * The Table is created fresh for each call. The caller owns the returned session and closes it
     * with try-with-resources.
     */
    private TableSession openTableWriter(PageFile pf, CacheFactory cf, TableSchema tabDef,
            StatsRegistry statsReg) throws IOException {
        Table table= openTable(pf, cf, tabDef, statsReg);
        return table.openSession();
    }

    /**
     * Reads a count and then executes that many statements. Progress is printed at most about once
     * a second, and report() may abort the loop through cancellation.
     */
    private void createDatabase(Connection cn, BackupReader in)
            throws IOException, SQLException {
        String msg= "Creando base de datos... ";
        System.out.println(msg);
        try (Statement st= cn.createStatement()) {
            int numLines= in.readInt();
            for (int n= 0; n< numLines&&running; n++) {
                if (shouldReport()) {
                    report(msg + n + " / " + numLines);
                }
                st.executeUpdate(in.readLine());
            }
        }
    }

    /**
     * Sections must come in this order: an optional BD4_USERS, an optional SYS.PROCEDURES, then a
     * required SYS.TABLES. Any other marker line makes the file count as corrupt.
     */
    private void restoreScript(Connection cn, BackupReader in, boolean restoreUsers)
            throws IOException, SQLException {
        String line= in.readLine();
        if (line.equals("BD4_USERS")) {
            restoreUsers(cn, in, restoreUsers);
            line= in.readLine();
        }
        if (line.equals("SYS.PROCEDURES")) {
            restoreProcedures(cn, in);
            line= in.readLine();
        }
        if (!line.equals("SYS.TABLES")) {
            throwCorrupt();
        }
    }

    /**
     * The section is always read to its end, even when restoreUsers is false, so the stream
     * position stays correct. A statement that fails is printed and skipped instead of aborting
     * the restore.
     */
    private void restoreUsers(Connection cn, BackupReader in, boolean restoreUsers)
            throws IOException, SQLException {
        if (restoreUsers) {
            System.out.println("Creando usuarios y permisos...");
        }
        try (Statement st= cn.createStatement()) {
            // One 16-byte buffer is reused for every user. It is filled only for lines whose first
            // comma is followed by "? ".
            byte[] buf= new byte[16];
            int numLines= in.readInt();
            for (int n= 0; running&&n< numLines; n++) {
                String line= in.readLine();
                boolean pass16bytes= false;
                if (line.startsWith("CREATE USER ")) {
                    int commaPos= line.indexOf(",");
                    if (commaPos> 0&&line.substring(commaPos, commaPos+ 3).equals(",? ")) {
                        in.readFully(buf);
                        pass16bytes= true;
                    }
                }
                if (restoreUsers) {
                    try {
                        if (pass16bytes) {
                            // The password bytes are bound as the statement's single "?"
                            // parameter.
                            try (PreparedStatement ps= cn.prepareStatement(line)) {
                                ps.setObject(1, buf);
                                ps.executeUpdate();
                            }
                        } else {
                            st.executeUpdate(line);
                        }
                    } catch (SQLException ex) {
                        System.out.println("\n" + line);
                        System.out.println(ex);
                    }
                }
            }
        }
    }

    /**
     * Each entry is two lines, a name and then its code. The code is bound as a parameter instead
     * of being spliced into the SQL. Unlike in restoreUsers, a failing procedure aborts the
     * restore.
     */
    private void restoreProcedures(Connection cn, BackupReader in) throws IOException, SQLException {
        if (!running) {
            return;
        }
        String msg= "Restore  SYS.PROCEDURES... ";
        System.out.println(msg);

        int numLines= in.readInt();
        for (int n= 0; running&&n< numLines; n++) {
            if (shouldReport()) {
                report(msg + n + " / " + numLines);
            }
            String name= in.readLine();
            String code= in.readLine();

            try (PreparedStatement st= cn.prepareStatement("CREATE PROCEDURE " + name + ",?")) {
                st.setObject(1, code);
                st.executeUpdate();
            }
        }
    }

    /**
     * The table count in the backup must equal the number of tables created by the script. Each
     * iteration reads a table name from the stream, so the backup's table order need not match the
     * map's order.
     */
    private void restoreTables(Map<String, TableSchema> tabs, StatsRegistry statsReg,
            BackupReader in) throws IOException {
        if (!running) {
            return;
        }
        Map<String, Table> tables= openTables(tabs, statsReg);
        try {
            if (tables.size()!= in.readInt()) {
                throwCorrupt();
            }
            for (int n= 0; running&&n< tables.size(); n++) {
                restoreTable(tables, in);
            }
        } finally {
            // The tables share the temporary PAGES.dat, which is closed with them.
            for (Table table : tables.values()) {
                table.dispose();
            }
        }
    }

    /**
     * Reads the table name and its row count, then appends each row to the table named in the
     * backup. An unknown name raises an IOException. Indexes are rebuilt once, after all rows are
     * appended, including when the loop stops early because of cancellation.
     */
    private void restoreTable(Map<String, Table> tables, BackupReader in) throws IOException {
        String tabName= in.readLine();
        int numRows= in.readInt();
        String msg= "Restore " + tabName + "... ";
        System.out.println(msg);

        Table table= tables.get(tabName);
        if (table== null) {
            throw new IOException("No existe la tabla " + tabName);
        }
        TableSchema oldDef= table.getDefinition();
        TableSchema newDef= oldDef;
        if (backupVersion== 1) {
            // Las copias de la versión 1 se leen con un formato de columnas adaptado
            newDef= adaptLayout(oldDef);
        }
        // Versions 1 to 3 store a row id with each row; versions 4 and 5 do not.
        boolean withRowId= backupVersion< 4;
        try (TableSession ts= table.openSession()) {
            for (int n= 0; running&&n< numRows; n++) {
                if (shouldReport()) {
                    report(msg + n + " / " + numRows);
                }
                Row row= new Row(newDef, in, withRowId);
                Row convertedRow= row;
                // Version 1 rows are decoded with the adapted layout and then copied column by
                // column, by position, into a row of the current definition.
                if (backupVersion== 1) {
                    convertedRow= new Row(oldDef);
                    for (int nc= 0; nc< oldDef.getColumnCount(); nc++) {
                        convertedRow.setValue(nc, row.getValue(nc), false);
                    }
                }
                ts.allocateRowId(convertedRow);
            }
            ts.rebuildIndexes();
        }
    }

    /**
     * Copies the definition, keeping the name and owner. Columns with type code 2 or 3 get scale
     * -1. Columns with type code 1 or 12 and a scale above 1 get one more, so 10 becomes 11 while
     * a scale of 1 stays 1.
     */
    private TableSchema adaptLayout(TableSchema oldDef) {
        TableSchema newDef= new TableSchema(oldDef.getName(), oldDef.getOwner(), null);
        for (int c= 0; c< oldDef.getColumnCount(); c++) {
            ColumnDef col= oldDef.getColumn(c);
            int type= col.getTypeCode();
            int scale= col.getScale();
            if (type== 3|type== 2) {
                scale= -1;
            } else if (scale> 1&&(type== 1|type== 12)) {
                ++scale;
            }
            newDef.addColumn(col.getName(), type, scale, true);
        }
        return newDef;
    }

    /**
     * Logs in as DBA with admPass. If "SET EXCLUSIVE MODE" fails, the connection is closed before
     * the error is rethrown, so the caller never gets a connection it must close.
     */
    private Connection connectExclusive(String url) throws SQLException {
        Connection cn= new EngineConnection(url, "DBA", admPass);
        try (Statement st= cn.createStatement()) {
            st.executeUpdate("SET EXCLUSIVE MODE");
        } catch (SQLException | RuntimeException ex) {
            cn.close();
            throw ex;
        }
        return cn;
    }

    /**
     * The header is the BD4_BACKUP marker line, an int version, and then the BD4_SCRIPT marker
     * line. Both restore() and matchesBackup() call this, and each call sets backupVersion. On
     * failure the outermost stream opened so far is closed.
     */
    private BackupReader openBackup() throws IOException {
        InputStream baseIn= new FileInput(backupFile);
        InputStream decompressedIn= null;
        try {
        decompressedIn= new GZIPInputStream(baseIn);
        BackupReader in= new BackupReader(new FileInput(decompressedIn));
        if (!in.readLine().equals("BD4_BACKUP")) {
            throw new IOException(backupFile + " no es una copia de seguridad BD4.");
        }
        backupVersion= in.readInt();
        if (backupVersion< 1||backupVersion> 5) {
            throw new IOException("Versión errónea de copia de seguridad: " + backupVersion);
        }
        if (!in.readLine().equals("BD4_SCRIPT")) {
            throwCorrupt();
        }
        return in;
        } catch (IOException | RuntimeException ex) {
            (decompressedIn!= null? decompressedIn: baseIn).close();
            throw ex;
        }
    }

    /**
     * Always throws. It is declared void, so callers such as restore() use it as a statement.
     */
    private void throwCorrupt() throws IOException {
        throw new IOException("El fichero " + backupFile + " está corrupto.");
    }

    /**
     * True when more than 1000 ms have passed since the last printed report.
     */
    private boolean shouldReport() {
        return System.currentTimeMillis()- lastReport> 1000;
    }

    /**
     * Launcher cancellation is checked only here, and it aborts through an IOException. cancel()
     * instead makes the loops stop quietly.
     */
    private void report(String msg) throws IOException {
        if (Launcher.isCancelled()) {
            throw new IOException("Se ha cancelado el proceso.");
        }
        lastReport= System.currentTimeMillis();
        System.out.println(msg);
    }

    /**
     * Takes effect at the next check of running. The restore then returns without an error and
     * without replacing the original database.
     */
    public void cancel() {
        running= false;
    }
}
