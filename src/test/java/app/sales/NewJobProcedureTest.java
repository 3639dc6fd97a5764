/*
 * Runs the job-numbering procedure on an embedded database made in a temporary directory, with a
 * settings table holding the fiscal year's start date and an empty jobs table. Three jobs go
 * through the one procedure in date order, and each result row is read back with nextRow. The
 * second job's stored row is then queried directly to check what was saved.
 */
package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

import bd4.jdbc.LDriver;
import bd4.jdbc.SQLRow;
import lib.util.XArray;
import lib.util.XDate;
import lib.util.XMap;

/** XNEW_AVISO on an embedded database: a new job takes the fiscal year of its date and the next number. */
class NewJobProcedureTest {

    /**
     * Only the date and the department are passed; the year and number are read from the
     * procedure's result row.
     */
    private static XMap job(String date, String department) {
        XMap m = new XMap();
        m.put("FECHA", XDate.get(date));
        m.put("DEPARTAMENTO", department);
        return m;
    }

    @Test
    void newJobsAreNumberedWithinTheirFiscalYear() throws Exception {
        File data = Files.createTempDirectory("bd4jobs").toFile();
        System.setProperty("security.data", data.getPath());
        // The data directory property and the JOBTEST folder with its wal subfolder are in place
        // before the drivers load and the connection opens.
        new File(data, "JOBTEST/wal").mkdirs();
        new LDriver();
        Class.forName("bd4.jdbc.XDriver");
        try (Connection db = DriverManager.getConnection("jdbc:bd4://JOBTEST", "DBA", "SQL")) {
            try (Statement s = db.createStatement()) {
                s.executeUpdate("CREATE TABLE PARCONT (CODIGO INTEGER NOT NULL,FECHA0 DATE,PRIMARY KEY (CODIGO))");
                s.executeUpdate("INSERT INTO PARCONT (CODIGO,FECHA0) VALUES (1,'2025-07-01')");
                s.executeUpdate("CREATE TABLE AVISOS (ANYO INTEGER NOT NULL,NUMERO INTEGER NOT NULL,FECHA DATE,HORA TIME,"
                        + "DEPARTAMENTO CHAR(10),SITUACION CHAR(1),NOFACTFIN BIT,USUARIO CHAR(20),PRIMARY KEY (ANYO,NUMERO))");
            }
            NewJobProcedure procedure = new NewJobProcedure();
            procedure.setConnection(db);
            // execute takes the job as an array of one map; nextRow then gives its year and
            // number.
            procedure.execute(XArray.valueOf(job("2026-03-02", "taller")));
            SQLRow first = procedure.nextRow();
            // The fiscal year opens on July 1st, so March 2026 belongs to 2025.
            assertEquals(2025, first.getInteger("ANYO"));
            assertEquals(1, first.getInteger("NUMERO"));
            // 30 June 2026 is the last day of fiscal year 2025, so it takes number 2 there.
            procedure.execute(XArray.valueOf(job("2026-06-30", "taller")));
            assertEquals(2, procedure.nextRow().getInteger("NUMERO"));
            // 1 July 2026 opens fiscal year 2026, whose numbering starts again at 1.
            procedure.execute(XArray.valueOf(job("2026-07-01", "taller")));
            SQLRow next = procedure.nextRow();
            assertEquals(2026, next.getInteger("ANYO"));
            assertEquals(1, next.getInteger("NUMERO"));
            procedure.close();
            try (Statement s = db.createStatement();
                 ResultSet r = s.executeQuery("SELECT DEPARTAMENTO,SITUACION FROM AVISOS WHERE ANYO=2025 AND NUMERO=2")) {
                r.next();
                // The department passed in lowercase is stored uppercased; trim drops any padding
                // of the CHAR(10) column.
                assertEquals("TALLER", r.getString(1).trim());
                assertEquals("0", r.getString(2));
            }
        }
    }
}
