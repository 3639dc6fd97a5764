/*
 * Runs a job over the company databases found under the data directory and writes a log file as it
 * goes. runAll lists that directory in name order. It takes database entries directly, and inside
 * folders with canonical numeric names it looks one level further down, naming those entries
 * "folder/name". For each database it reads EMPRESAS through a meta connection and asks the
 * subclass's isSelected about each row. For a selected company it finds the newest BDDATOS year
 * and opens the database named name_year_code, where processCompany works with auto-commit off.
 * Failures are logged and the run goes on; logLine and logError rely on the writer that only
 * runAll opens.
 */
package app.sales;

import bd4.jdbc.Procedure;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Date;

public abstract class DatabaseBatchTask extends Procedure {
    /**
     * Usable only between openLog and closeLog, which means only inside runAll.
     */
    private PrintWriter log;

    /**
     * Receives the EMPRESAS result set positioned on the current company; advancing it would make
     * processDatabase skip companies.
     */
    protected abstract boolean isSelected(ResultSet company) throws SQLException;

    /**
     * Gets the company-year connection with auto-commit off and the same EMPRESAS row, still
     * positioned on that company.
     */
    protected abstract void processCompany(Connection con, ResultSet company) throws SQLException;

    protected abstract String getLogName();

    protected void runAll() {
        openLog();
        try {
            FileFilter dirFilter = dirFilter();
            // Non-numeric entries are databases and numeric ones are folders searched one level
            // deeper; numeric folders inside those are skipped.
            for (File dir : listSorted(new File(getBasePath()), dirFilter)) {
                if (!isNumericName(dir)) {
                    processDatabase(stripExtension(dir));
                } else {
                    for (File dbFile : listSorted(dir, dirFilter)) {
                        if (!isNumericName(dbFile)) {
                            processDatabase(dir.getName() + "/" + stripExtension(dbFile));
                        }
                    }
                }
            }
        } finally {
            closeLog();
        }
    }

    private String getBasePath() {
        String base = AppPaths.dataDir();
        return (base.length() == 0) ? "." + File.separator : base;
    }

    private static File[] listSorted(File parent, FileFilter filter) {
        File[] list = parent.listFiles(filter);
        Arrays.sort(list, (File a, File b) -> a.getName().compareTo(b.getName()));
        return list;
    }

    private FileFilter dirFilter() {
        return (File path) -> {
            try {
                if (path.getName().toUpperCase().endsWith(".LNK")) {
                    path = new File(ShortcutResolver.resolve(path));
                }
                // && binds before ||, so this accepts numeric-named directories or anything
                // isDatabaseFile accepts, judging a .LNK shortcut by its resolved target.
                return path.isDirectory() && isNumericName(path) || isDatabaseFile(path);
            } catch (IOException e) {
                return false;
            }
        };
    }

    private boolean isNumericName(File path) {
        String name = path.getName();
        for (int i = 0; i < name.length(); i++) {
            if (!Character.isDigit(name.charAt(i))) return false;
        }
        // All digits is not enough, because the name must also be the canonical integer form: "12"
        // passes, but "012" fails because it reparses as "12".
        return name.equals(Integer.toString(Integer.parseInt(name)));
    }

    private boolean isDatabaseFile(File path) {
        String name = path.getName().toUpperCase();
        // Names with an underscore, the form processDatabase builds for company-year databases,
        // are never taken as databases here.
        if (name.indexOf('_') != -1) return false;
        if (name.endsWith(".BD4")) return true;
        if (name.indexOf('.') != -1) return false;
        // A name without a dot counts only as a folder holding PAGES.dat: "VENTAS.BD4" is taken,
        // "VENTAS.TXT" is not, and "VENTAS" only with VENTAS/PAGES.dat.
        return new File(path, "PAGES.dat").exists();
    }

    private String stripExtension(File path) {
        String name = path.getName();
        int pos = name.indexOf('.');
        return (pos == -1) ? name : name.substring(0, pos);
    }

    private void processDatabase(String dbName) {
        try (Connection meta = openConnection(dbName, "DBA")) {
            if (!hasTable(meta, "BDDATOS")) return;
            try (Statement stm = meta.createStatement()) {
                // Years come newest first and only the first row per company is read, which is
                // what the fetch size of 1 matches.
                try (PreparedStatement pstm = meta.prepareStatement(
                    "SELECT ANYO FROM BDDATOS ORDER BY EMPRESA,ANYO DESC" +
                    " INDEX EMPRESA=?"
                )) {
                    ResultSet companies = stm.executeQuery(
                        "SELECT * FROM EMPRESAS ORDER BY CODIGO"
                    );
                    pstm.setFetchSize(1);
                    while (companies.next()) {
                        if (isSelected(companies)) {
                            // For database VENTAS, newest year Y and company 1, this opens
                            // "VENTAS_Y_1"; a selected company with no BDDATOS row is skipped.
                            Integer companyCode = (Integer) companies.getObject("CODIGO");
                            pstm.setObject(1, companyCode);
                            ResultSet years = pstm.executeQuery();
                            if (years.next()) {
                                Integer year = (Integer) years.getObject("ANYO");
                                runInTransaction(dbName + "_" + year + "_" + companyCode, companies);
                            }
                        }
                    }
                }
            }
        } catch (AssertionError | Exception e) {
            // Any failure, assertions included, ends this database's company loop and is logged,
            // and runAll moves on to the next database.
            logError(dbName, e);
        }
    }

    private void runInTransaction(String database, ResultSet company) {
        try (Connection con = openConnection(database, "DBA")) {
            // With auto-commit off, the statements processCompany issues on this connection stay
            // in one transaction that it controls.
            con.setAutoCommit(false);
            processCompany(con, company);
        } catch (AssertionError | Exception e) {
            logError(database, e);
        }
    }

    private void openLog() {
        try {
            // Files.newOutputStream truncates an existing file, so each run replaces the previous
            // log at baseDir plus the subclass's log name.
            log = new PrintWriter(Files.newOutputStream(Paths.get(AppPaths.baseDir() + getLogName())));
            log.println("INICIO  " + new Date() + "\n");
        } catch (IOException e) {
            throw lib.util.Errors.unchecked(e);
        }
    }

    private void closeLog() {
        log.println("\nFIN  " + new Date());
        log.close();
    }

    protected void logLine(String line) {
        log.println(line);
    }

    /** A run called by hand (CALL) starts clear of what an earlier run of this procedure left open. */
    protected void prepareManualRun() {
        close();
    }

    /** The company database for the log: the last part of its URL, such as "VENTAS_2024_1". */
    protected String describeCompany(Connection con) throws SQLException {
        String url = con.getMetaData().getURL();
        return url.substring(url.lastIndexOf('/') + 1);
    }

    /** A part of the job runs only on company databases that have its table. */
    protected boolean shouldRun(Connection con, String table) throws SQLException {
        return hasTable(con, table);
    }

    protected SQLException wrapException(Exception e) {
        return e instanceof SQLException ? (SQLException) e : new SQLException(e);
    }

    private void logError(String database, Throwable e) {
        System.out.println("ERROR: " + e);
        log.println();
        log.println(new Date());
        log.print("Base de datos: ");
        log.println(database);
        e.printStackTrace(log);
        log.println();
        log.println();
    }
}
