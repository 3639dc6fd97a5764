package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import bd4.jdbc.EngineConnection;
import bd4.jdbc.XDriver;
import lib.util.SmtpSink;

/**
 * The scheduled backup of the server (backup.txt): BackupJob copies each database, mails its log
 * through the SMTP server the settings name, and DatabaseRestorer rebuilds a database with the
 * same rows from the copy with its command.
 */
class BackupJobTest {

    @TempDir
    Path copies;

    @Test
    void backupRestoresIntoADatabaseWithTheSameRows() throws Exception {
        TestServer.get();
        try (Connection c = new EngineConnection("jdbc:bd4://ORIGEN", "DBA", "SQL");
                Statement st = c.createStatement()) {
            st.executeUpdate("CREATE TABLE ARTICULOS (CODIGO CHAR(10) NOT NULL, PRECIO DECIMAL(10,2), PRIMARY KEY (CODIGO))");
            st.executeUpdate("INSERT INTO ARTICULOS (CODIGO, PRECIO) VALUES ('A1', 1.50)");
            st.executeUpdate("INSERT INTO ARTICULOS (CODIGO, PRECIO) VALUES ('B2', 20.00)");
            st.executeUpdate("INSERT INTO ARTICULOS (CODIGO, PRECIO) VALUES ('C3', NULL)");
            // More index trees than columns, as the company groups' companies of the main database (GEMPRESASEMP).
            st.executeUpdate("CREATE TABLE GRUPOSART (GRUPO INTEGER NOT NULL, CODIGO CHAR(10) NOT NULL, PRIMARY KEY (GRUPO, CODIGO),"
                    + " FOREIGN KEY (CODIGO) REFERENCES ARTICULOS, INDEX (CODIGO, GRUPO))");
        }
        try (SmtpSink sink = new SmtpSink()) {
            Files.writeString(Path.of(TestServer.DATA, "backup.txt"), String.join("\n",
                    "PATH=" + copies.toString().replace("\\", "\\\\"), "TIME=03:00", "WALDAYS=30",
                    "MAILSMTP=127.0.0.1", "MAILPORT=" + sink.port(), "MAILUSER=copias",
                    "MAILPASS=" + Base64.getEncoder().encodeToString("clave".getBytes(StandardCharsets.UTF_8)),
                    "MAILSECUR=N", "MAILFROM=servidor@example.com", "MAILTO=admin@example.com"),
                    StandardCharsets.ISO_8859_1);
            BackupJob.reconfigure(() -> { }, () -> { });
            CountDownLatch done = new CountDownLatch(1);
            BackupJob.startNow(() -> { }, done::countDown);
            assertTrue(done.await(60, TimeUnit.SECONDS), () -> log());
            String mail = sink.sessions.poll(30, TimeUnit.SECONDS);
            assertNotNull(mail);
            assertTrue(mail.contains("RCPT TO:<admin@example.com>") && mail.contains("Inicio:"), mail);
        } finally {
            Files.delete(Path.of(TestServer.DATA, "backup.txt"));
            BackupJob.stop();
        }
        File copy = copies.resolve("ORIGEN.bd4").toFile();
        assertTrue(copy.isFile(), () -> log());

        restore("RESTAURADA", copy);
        assertEquals(rows("ORIGEN"), rows("RESTAURADA"));
        assertFalse(new File(TestServer.DATA, "RESTAURADA_").exists());
    }

    @Test
    void aMainDatabaseMadeJustBeforeAStopOpensAndIsCopied() throws Exception {
        TestServer.get();
        // The desktop makes the main database's tables (the last one, GEMPRESASEMP, with foreign keys) and stops unclosed.
        Process made = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Dsecurity.data=" + TestServer.DATA, "-cp", classPath(), StoppedDesktop.class.getName())
                .redirectErrorStream(true).start();
        String output = new String(made.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, made.waitFor(), output);
        try (Connection c = new EngineConnection("jdbc:bd4://GESTPARADA", "DBA", "SQL")) {
            assertEquals(List.of("1"), CompanyCreationTest.rows(c, "SELECT CODIGO FROM GEMPRESAS"));
            assertEquals(List.of(), CompanyCreationTest.rows(c, "SELECT GRUPO FROM GEMPRESASEMP"));
            File copy = copies.resolve("GESTPARADA.bd4").toFile();
            new DbBackupWriter(c, copy).write();
            assertTrue(copy.length() > 0);
        }
    }

    @Test
    void aYearRestoredOverItselfKeepsItsUsers() throws Exception {
        DatabaseServer.registerProcedures();
        Connection year = CompanyCreationTest.year("GESTREST");
        // LUIS, entered in the users window and granted the years of the companies.
        XDriver.addProcedure("USER_ADMIN", UserAccessAdmin.class);
        UserForm user = ((UsersWindow) new ReleaseMenuCatalog().create("FRM_USUARIOS", TreasuryJobsTest.context(CompanyCreationTest.main))).usersGrid;
        user.newRecord();
        user.login.setObject("LUIS");
        user.password.setObject("luis");
        user.save();
        UserAdminTest.call(CompanyCreationTest.main, "GRANT", "LUIS");
        // The year's copy, as "Copia de seguridad" (BackupTask) writes it, restored over the year.
        File copy = copies.resolve("GESTREST_2026_1.bd4").toFile();
        new DbBackupWriter(year, copy).write();
        year.close();
        CompanyCreationTest.main.close();
        assertTrue(restore("GESTREST_2026_1", copy).contains("Se han conservado los usuarios"));
        // LUIS logs in to the restored year, as to the year before it.
        new EngineConnection("jdbc:bd4://GESTREST_2026_1", "LUIS", "luis").close();
    }

    @Test
    void aUserWhoseEmailHasAnApostropheIsRestored() throws Exception {
        File copy = backup("APOSTROFO", "CREATE USER ROSA SET NAME='Rosa',EMAIL='o\\'neil@example.com'");
        restore("APOSTROFO2", copy);
        try (Connection c = new EngineConnection("jdbc:bd4://APOSTROFO2", "DBA", "SQL")) {
            assertEquals(List.of("o'neil@example.com"), CompanyCreationTest.rows(c, "SELECT EMAIL FROM SYS.USERS WHERE LOGIN='ROSA'"));
        }
    }

    @Test
    void aRestoreInTheServerLeavesNoDataFileOpen() throws Exception {
        File copy = backup("ABIERTA", "CREATE TABLE ARTICULOS (CODIGO CHAR(10) NOT NULL, PRECIO DECIMAL(10,2), PRIMARY KEY (CODIGO))",
                "INSERT INTO ARTICULOS (CODIGO, PRECIO) VALUES ('A1', 1.50)");
        // As RECOVER restores in the server's process. Only the engine's own database of the
        // restore keeps its data file open, with its map file.
        new DatabaseRestorer("jdbc:bd4://ABIERTA2", "SQL", copy).restore();
        List<String> open = new ArrayList<>();
        for (File fd : new File("/proc/self/fd").listFiles()) {
            try {
                open.add(Files.readSymbolicLink(fd.toPath()).toString());
            } catch (Exception gone) {
            }
        }
        assertEquals(open.stream().filter(f -> f.contains("ABIERTA2") && f.contains("PAGES.map")).count(),
                open.stream().filter(f -> f.contains("ABIERTA2") && f.contains("PAGES.dat")).count(), open::toString);
        assertEquals(rows("ABIERTA"), rows("ABIERTA2"));
    }

    /** The copy that DbBackupWriter makes of a new database of the test server after the statements. */
    private File backup(String database, String... statements) throws Exception {
        TestServer.get();
        File copy = copies.resolve(database + ".bd4").toFile();
        try (Connection c = new EngineConnection("jdbc:bd4://" + database, "DBA", "SQL");
                Statement st = c.createStatement()) {
            for (String sql : statements) st.executeUpdate(sql);
            new DbBackupWriter(c, copy).write();
        }
        return copy;
    }

    /** The restore tool as its README runs it, in a process of its own on the same data folder; its output. */
    private static String restore(String database, File copy) throws Exception {
        Process restore = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Dsecurity.data=" + System.getProperty("security.data"), "-cp", classPath(),
                "app.sales.DatabaseRestorer", database, copy.getPath())
                .redirectErrorStream(true).start();
        String output = new String(restore.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, restore.waitFor(), output);
        assertTrue(output.contains("Restauración completada."), output);
        return output;
    }

    /** A desktop's start on a new main database that ends with no close. */
    static class StoppedDesktop {
        public static void main(String[] args) throws Exception {
            new bd4.jdbc.LDriver();
            Connection main = new EngineConnection("jdbc:bd4://GESTPARADA", "DBA", "SQL");
            BaseMenu.createTables(main, "/apl/gest/prog/principal.sql");
            main.createStatement().executeUpdate("INSERT INTO GEMPRESAS (CODIGO,NOMBRE) VALUES (1,'Grupo')");
            Runtime.getRuntime().halt(0);
        }
    }

    /** The class path of this run, also when a launcher loads the classes with a loader of its own. */
    static String classPath() {
        StringBuilder path = new StringBuilder(System.getProperty("java.class.path"));
        if (BackupJobTest.class.getClassLoader() instanceof URLClassLoader loader) {
            for (URL url : loader.getURLs()) {
                path.append(File.pathSeparator).append(url.getPath());
            }
        }
        return path.toString();
    }

    private String log() {
        try {
            return Files.readString(copies.resolve("backup.log"));
        } catch (Exception ex) {
            return ex.toString();
        }
    }

    private static List<String> rows(String database) throws Exception {
        List<String> rows = new ArrayList<>();
        try (Connection c = new EngineConnection("jdbc:bd4://" + database, "DBA", "SQL");
                Statement st = c.createStatement();
                ResultSet rs = st.executeQuery("SELECT CODIGO, PRECIO FROM ARTICULOS ORDER BY CODIGO")) {
            while (rs.next()) {
                rows.add(rs.getString(1).trim() + "=" + rs.getBigDecimal(2));
            }
        }
        return rows;
    }
}
