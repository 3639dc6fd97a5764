/*
 * Runs the SII submission against a local agency server and an SMTP sink. mainDatabase must run
 * first: it sets the process-wide agency and trust store properties, makes the data folders and
 * loads the drivers, and creates the main database holding the company and its year.
 * createCompanyTables then fills the year's database with mail settings, the certificate and two
 * pending issued invoices. The test runs TaxSubmission, which is given no connection, checks what
 * it stored, and then runs SiiInvoiceSync by hand on the test's own connection.
 */
package app.sales;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

import bd4.jdbc.LDriver;
import lib.util.SmtpSink;
import lib.util.XArray;
import lib.util.XDate;
import stubs.TaxAgencyStandIn;

/**
 * The tax submission batch, and SII_RUN when called by hand, send the pending issued invoices of a company on the SII to the tax agency (here the
 * local stand-in, through the tax.host setting) and stores the answer: the send log with its CSV,
 * one result row per invoice, and the invoices no longer pending; a refused invoice keeps the
 * agency's reason and its errors are mailed.
 */
class SiiSubmissionTest {

    /**
     * One connection to the year database serves for setup, for the checks and for the hand-run
     * job.
     */
    @Test
    void pendingIssuedInvoicesAreSentAndTheAnswerStored() throws Exception {
        // The agency server and mail sink close when the try block ends, before the finally block
        // clears the properties.
        try (TaxAgencyStandIn agency = new TaxAgencyStandIn(); SmtpSink mail = new SmtpSink()) {
            // The caller's statement must insert company 1, because mainDatabase then adds the
            // year row for company 1.
            mainDatabase(agency, "SII", "INSERT INTO EMPRESAS (CODIGO,NOMBRE,DNICIF,CODPAIS,TRIBCONFIG,SIIAUTO,SIIDIAS) "
                    + "VALUES (1,'EMPRESA','B11111111','ES',3,TRUE,0)");
            // This is the year database named in mainDatabase's description; its folder already
            // exists, and createCompanyTables creates its tables here.
            try (Connection db = DriverManager.getConnection("jdbc:bd4://SII_2024_1", "DBA", "SQL")) {
                createCompanyTables(db, agency.trustStore(), mail.port());
                // The tax submission batch (TRIB_RUN) sends them, the company having chosen automatic sending.
                File home = Files.createTempDirectory("trib").toFile();
                // The batch writes trib.log under security.home, and a fresh temporary folder
                // means the log read below holds only this run's lines.
                System.setProperty("security.home", home.getPath());
                new TaxSubmission().execute(new XArray());
                String tribLog = Files.readString(new File(home, "trib.log").toPath());
                // The log line names the year database, so a company the batch skipped fails here,
                // before any table is read.
                assertTrue(tribLog.contains("SII_2024_1;sii;certificado"), tribLog);

                try (Statement s = db.createStatement()) {
                    // SIIENVIOS holds one row per send, with the agency's CSV, the state, and the
                    // XML sent and received.
                    ResultSet log = s.executeQuery("SELECT CODIGO,CSV,ESTADO,XMLENV FROM SIIENVIOS");
                    assertTrue(log.next());
                    assertEquals("Correcto", log.getString("ESTADO"));
                    assertNotNull(log.getString("CSV"));
                    // The sent XML must contain the identifier of the second invoice, built from
                    // year, series and number.
                    assertTrue(log.getString("XMLENV").contains("2024-A.2"));
                    // No second row, so a single send carried both invoices.
                    assertFalse(log.next());
                    // There is one result row per invoice. Ordering by ENVIO and then the key puts
                    // invoice 1 of this send first.
                    ResultSet results = s.executeQuery("SELECT NUMERO,ESTADO FROM SIIIVAREP ORDER BY ENVIO,ANYO,SERIE,NUMERO");
                    assertTrue(results.next());
                    assertEquals("Correcto", results.getString("ESTADO"));
                    assertTrue(results.next());
                    assertFalse(results.next());
                    // A successful send clears TRIBPDTENV, so no invoice is left pending.
                    ResultSet pending = s.executeQuery("SELECT NUMERO FROM IVAREP WHERE TRIBPDTENV=TRUE");
                    assertFalse(pending.next());

                    // Sent again as new (A0), invoice 1 is refused as a duplicate: the line keeps the
                    // agency's reason, the send is marked and the SII recipient gets the errors by mail.
                    s.executeUpdate("UPDATE IVAREP SET TRIBPDTENV=TRUE WHERE ANYO=2024 AND SERIE='A' AND NUMERO=1");
                    // The re-marked invoice is committed, so the job starts from stored data.
                    db.commit();
                    SiiInvoiceSync job = new SiiInvoiceSync();
                    job.setConnection(db);
                    // Positional arguments: company name, NIF, a false flag, the send kind A0
                    // (send as new, which makes invoice 1 a duplicate), the table IVAREP, and two
                    // nulls.
                    job.execute(XArray.valueOf("EMPRESA", "B11111111", false, "A0", "IVAREP", null, null));
                    // The refusal is a new row of the second send, so filtering on ESTADO
                    // separates it from invoice 1's earlier Correcto row.
                    ResultSet refused = s.executeQuery("SELECT ESTADO,OBSERV FROM SIIIVAREP WHERE NUMERO=1 AND ESTADO='Incorrecto'");
                    assertTrue(refused.next());
                    assertEquals("Registro de factura duplicado", refused.getString("OBSERV"));
                    // Waits up to ten seconds for the mail that the refusal triggers to reach the
                    // sink.
                    String sent = mail.sessions.poll(10, java.util.concurrent.TimeUnit.SECONDS);
                    assertTrue(sent.contains("admin@empresa.es") && sent.contains("duplicado"), sent);
                }
            }
        } finally {
            // Clearing these two properties keeps later tests in the same JVM from using this
            // agency host or log folder.
            System.clearProperty("tax.host");
            System.clearProperty("security.home");
        }
    }

    /**
     * Builds the year's tables that the SII send reads and fills them. The amount and customs
     * column fragments come first because several CREATE TABLE statements and the invoice inserts
     * reuse them. The data is two pending issued invoices of series A for customer 7, each with a
     * 100.00 base, a 21.00 rate and 21.00 of tax in bracket 1 and zero elsewhere, plus mail
     * settings that point at the sink's port.
     */
    private static void createCompanyTables(Connection db, File certificate, int smtpPort) throws Exception {
        StringBuilder amounts = new StringBuilder();
        StringBuilder customs = new StringBuilder();
        // customs adds five DUA brackets of base, rate and amount; only IVASOP uses them.
        for (int i = 1; i <= 5; i++)
            customs.append(",DUABIM").append(i).append(" DECIMAL(2),DUAPOR").append(i).append(" DECIMAL(2),DUAIMP").append(i).append(" DECIMAL(2)");
        // amounts holds, for brackets 1 to 5, an IVA triple then a REC triple, each column
        // DECIMAL(2) and preceded by a comma, e.g. ",IVABIM1 DECIMAL(2),IVAPOR1 DECIMAL(2),IVAIMP1
        // DECIMAL(2),RECBIM1 ...". That makes 30 columns in all.
        for (int i = 1; i <= 5; i++)
            for (String prefix : new String[] {"IVA", "REC"})
                amounts.append(',').append(prefix).append("BIM").append(i).append(" DECIMAL(2),")
                        .append(prefix).append("POR").append(i).append(" DECIMAL(2),")
                        .append(prefix).append("IMP").append(i).append(" DECIMAL(2)");
        // Statements run one after another through run. Received invoices, payments and their
        // results get tables too, even though they stay empty here.
        run(db, "CREATE TABLE PARIVA (CODIGO INTEGER NOT NULL,MAILFROM CHAR(60),MAILTO CHAR(60),MAILSMTP CHAR(60),"
                + "MAILPORT INTEGER,MAILSECUR CHAR(10),MAILTRUST BIT NOT NULL,MAILUSER CHAR(60),MAILPASS LONG BINARY,"
                + "PRIMARY KEY (CODIGO))",
                "INSERT INTO PARIVA (CODIGO,MAILFROM,MAILTO,MAILSMTP,MAILPORT,MAILTRUST) "
                + "VALUES (1,'sii@empresa.es','admin@empresa.es','localhost'," + smtpPort + ",FALSE)",
                "CREATE TABLE PARKEYSTORE (CODIGO INTEGER NOT NULL,SELLOBD4 BIT NOT NULL,KEYSTORE LONG BINARY,"
                + "PASSWD LONG BINARY,PRIMARY KEY (CODIGO))",
                "CREATE TABLE CONTACTOS (TIPO CHAR(1) NOT NULL,CODIGO INTEGER NOT NULL,NOMBREF CHAR(40),TIPONIF INTEGER,"
                + "DNICIF CHAR(20),CODPAIS CHAR(2),PRIMARY KEY (TIPO,CODIGO))",
                "INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF,TIPONIF,DNICIF,CODPAIS) VALUES ('C',7,'CLIENTE SL',1,'B22222222','ES')",
                "CREATE TABLE IVASREP (CODIGO CHAR(4) NOT NULL,TIPOFAC CHAR(1),TIPOPER CHAR(1),TIPOREG CHAR(1),"
                + "ISP BIT NOT NULL,REBU BIT NOT NULL,EXENCION CHAR(2),SERVICIOS BIT NOT NULL,SIIDESCRIP CHAR(60),"
                + "SIITERCEROS BIT NOT NULL,PRIMARY KEY (CODIGO))",
                "INSERT INTO IVASREP (CODIGO,TIPOFAC,TIPOPER,TIPOREG,ISP,REBU,SERVICIOS,SIITERCEROS) "
                + "VALUES ('A','N','N','V',FALSE,FALSE,FALSE,FALSE)",
                "CREATE TABLE IVAREP (ANYO INTEGER NOT NULL,SERIE CHAR(4) NOT NULL,NUMERO INTEGER NOT NULL,"
                + "FECHAREG DATE NOT NULL,FECHAOPE DATE,TICKETINI INTEGER,TICKETFIN INTEGER,CONTIP CHAR(1),CONCOD INTEGER,"
                + "CAMBIO DECIMAL(6),BASEEX DECIMAL(2),GASTOSF DECIMAL(2),OBSERV CHAR(60),TRIBPDTENV BIT NOT NULL"
                + amounts + ",PRIMARY KEY (ANYO,SERIE,NUMERO),UNIQUE (TRIBPDTENV,SERIE,FECHAREG,ANYO,NUMERO))",
                "CREATE TABLE IVANUL (ANYO INTEGER NOT NULL,SERIE CHAR(4) NOT NULL,NUMERO INTEGER NOT NULL,"
                + "PRIMARY KEY (ANYO,SERIE,NUMERO))",
                // Received invoices and their payments: none pending here.
                "CREATE TABLE IVASSOP (CODIGO CHAR(4) NOT NULL,TIPOFAC CHAR(1),TIPOPER CHAR(1),TIPOREG CHAR(1),ISP BIT,"
                + "DUA BIT,INMUEBLE BIT,SERVICIOS BIT,AGYP BIT,PRIMARY KEY (CODIGO))",
                "CREATE TABLE IVASOP (ANYO INTEGER NOT NULL,SERIE CHAR(4) NOT NULL,NUMERO INTEGER NOT NULL,FECHAREG DATE NOT NULL,"
                + "DOCUMENTO CHAR(20),FECHADOC DATE,FECHAOPE DATE,CONTIP CHAR(1),CONCOD INTEGER,NOMBREF CHAR(40),CODPAIS CHAR(2),"
                + "TIPONIF INTEGER,DNICIF CHAR(20),CAMBIO DECIMAL(6),BASEEX DECIMAL(2),GASTOSF DECIMAL(2),OBSERV CHAR(60),"
                + "DUANUMERO CHAR(20),DUAFECHA DATE,DUAFECHAREG DATE,DUABASEEX DECIMAL(2),TRIBPDTENV BIT NOT NULL"
                + amounts + customs
                + ",PRIMARY KEY (ANYO,SERIE,NUMERO),UNIQUE (TRIBPDTENV,SERIE,FECHAREG,ANYO,NUMERO))",
                "CREATE TABLE PROVEEDORES (TIPO CHAR(1) NOT NULL,CODIGO INTEGER NOT NULL,RECC BIT,SIIDESCRIP CHAR(60),PRIMARY KEY (TIPO,CODIGO))",
                "CREATE TABLE ACREEDORES (TIPO CHAR(1) NOT NULL,CODIGO INTEGER NOT NULL,RECC BIT,SIIDESCRIP CHAR(60),PRIMARY KEY (TIPO,CODIGO))",
                "CREATE TABLE PAGOSIVA (PAGO INTEGER NOT NULL,ANYO INTEGER,SERIE CHAR(4),NUMERO INTEGER,TRIBPDTENV BIT NOT NULL,"
                + "PRIMARY KEY (PAGO),UNIQUE (TRIBPDTENV,SERIE,PAGO))",
                "CREATE TABLE PAGOS (CODIGO INTEGER NOT NULL,FECHAPAG DATE,CAMBIO DECIMAL(6),IMPORTE DECIMAL(2),BANCO INTEGER,"
                + "FORMAPAGO INTEGER,PRIMARY KEY (CODIGO))",
                "CREATE TABLE FORMASPAGO (CODIGO INTEGER NOT NULL,TIPO INTEGER,PRIMARY KEY (CODIGO))",
                "CREATE TABLE SIIPAGOS (ENVIO INTEGER NOT NULL,PAGO INTEGER NOT NULL,ESTADO CHAR(30),OBSERV CHAR(250),"
                + "PRIMARY KEY (ENVIO,PAGO))",
                "CREATE TABLE SIIENVIOS (CODIGO INTEGER NOT NULL,NOMBRE CHAR(40),FECHA DATE,HORA TIME,CSV CHAR(40),"
                + "ESTADO CHAR(30),XMLENV LONG CHAR,XMLRES LONG CHAR,PRIMARY KEY (CODIGO))");
        // SIIIVAREP and SIIIVASOP share one layout: one result row per send and invoice key.
        for (String table : new String[] {"SIIIVAREP", "SIIIVASOP"})
            run(db, "CREATE TABLE " + table + " (ENVIO INTEGER NOT NULL,ANYO INTEGER NOT NULL,SERIE CHAR(4) NOT NULL,"
                    + "NUMERO INTEGER NOT NULL,ESTADO CHAR(30),OBSERV CHAR(250),PRIMARY KEY (ENVIO,ANYO,SERIE,NUMERO))");
        // The keystore column gets the bytes of the agency's trust store file, and the password is
        // stored as its UTF-8 bytes.
        try (PreparedStatement p = db.prepareStatement("INSERT INTO PARKEYSTORE (CODIGO,SELLOBD4,KEYSTORE,PASSWD) VALUES (1,FALSE,?,?)")) {
            p.setObject(1, Files.readAllBytes(certificate.toPath()));
            p.setObject(2, TaxAgencyStandIn.PASSWORD.getBytes("UTF-8"));
            p.executeUpdate();
        }
        // The two invoices differ only in NUMERO, which is 1 and 2.
        for (int number = 1; number <= 2; number++) {
            StringBuilder columns = new StringBuilder("ANYO,SERIE,NUMERO,FECHAREG,FECHAOPE,CONTIP,CONCOD,CAMBIO,BASEEX,GASTOSF,TRIBPDTENV");
            StringBuilder values = new StringBuilder("?,?,?,?,?,?,?,?,?,?,?");
            // Splitting amounts on commas gives an empty first piece, from its leading comma,
            // which is skipped. The other pieces look like "IVABIM1 DECIMAL(2)", and the text
            // before the space is the column name.
            for (String column : amounts.toString().split(",")) {
                if (column.isEmpty())
                    continue;
                columns.append(',').append(column.substring(0, column.indexOf(' ')));
                values.append(",?");
            }
            // Column names and placeholders grow together, so they always match: 11 fixed plus 30
            // amount columns.
            try (PreparedStatement p = db.prepareStatement("INSERT INTO IVAREP (" + columns + ") VALUES (" + values + ")")) {
                // head follows the eleven fixed columns in order and ends with TRIBPDTENV true, so
                // both invoices start out pending.
                Object[] head = {2024, "A", number, new XDate(20240315), new XDate(20240315), "C", 7, BigDecimal.ONE,
                        BigDecimal.ZERO, BigDecimal.ZERO, true};
                int index = 1;
                for (Object value : head)
                    p.setObject(index++, value);
                // Skips past "TRIBPDTENV," (10 letters plus the comma, hence +11) to get back the
                // amount column names. IVABIM1 gets 100.00, IVAPOR1 and IVAIMP1 get 21.00 each,
                // and every other column gets zero.
                for (String column : columns.substring(columns.indexOf("TRIBPDTENV") + 11).split(","))
                    p.setObject(index++, column.equals("IVABIM1") ? new BigDecimal("100.00")
                            : column.equals("IVAPOR1") ? new BigDecimal("21.00")
                            : column.equals("IVAIMP1") ? new BigDecimal("21.00") : BigDecimal.ZERO);
                p.executeUpdate();
            }
        }
        // TaxSubmission receives no connection, so the tables and rows are committed before it
        // runs.
        db.commit();
    }

    /**
     * Points the tax host at the stand-in and makes the main database of the name (its tables as
     * apl/gest/prog/principal.sql makes them) with the company that the statement inserts and its
     * year 2024, whose database (name_2024_1) is left to make.
     */
    static void mainDatabase(TaxAgencyStandIn agency, String name, String company) throws Exception {
        // These properties are process-wide. tax.host points the send at the agency server, and
        // the PKCS12 trust store lets TLS accept the server's certificate.
        System.setProperty("tax.host", agency.host());
        System.setProperty("javax.net.ssl.trustStore", agency.trustStore().getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", TaxAgencyStandIn.PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        // security.data is the data root, with one folder per database. The wal folders of the
        // main and year databases are made before any connection opens.
        System.setProperty("security.data", TestServer.DATA);
        new File(TestServer.DATA, name + "/wal").mkdirs();
        new File(TestServer.DATA, name + "_2024_1/wal").mkdirs();
        // Creating LDriver and loading XDriver come before DriverManager is asked for the jdbc:bd4
        // connection below.
        new LDriver();
        Class.forName("bd4.jdbc.XDriver");
        try (Connection main = DriverManager.getConnection("jdbc:bd4://" + name, "DBA", "SQL")) {
            run(main, "CREATE TABLE EMPRESAS (CODIGO INTEGER NOT NULL,NOMBRE CHAR(40) NOT NULL,DNICIF CHAR(20),CODPAIS CHAR(2),"
                    + "DOMICILIO CHAR(40),DOMICILIO2 CHAR(40),CPOSTAL CHAR(8),POBLACION CHAR(40),PROVINCIA CHAR(40),"
                    + "TELEFONOS CHAR(40),FACETIPO CHAR(1),TRIBCONFIG INTEGER,TRIBFECHA DATE,SIIAUTO BIT,SIIDIAS INTEGER,"
                    + "VRFTNUMINS CHAR(40),VRFTFECHAFIN DATE,TBAIALTA CHAR(200),TBAIBAJA CHAR(200),TBAIQR CHAR(200),"
                    + "TBAIEPILROE CHAR(10),PRIMARY KEY (CODIGO))",
                    "CREATE TABLE BDDATOS (EMPRESA INTEGER NOT NULL,ANYO INTEGER NOT NULL,PRIMARY KEY (EMPRESA,ANYO))");
            // The caller's company row goes in first, then the BDDATOS row that gives company 1
            // its year.
            run(main, company, "INSERT INTO BDDATOS (EMPRESA,ANYO) VALUES (1,2024)");
        }
    }

    /**
     * Runs each statement in order on one Statement and stops at the first that throws. Nothing is
     * committed here.
     */
    static void run(Connection db, String... statements) throws Exception {
        try (Statement s = db.createStatement()) {
            for (String sql : statements)
                s.executeUpdate(sql);
        }
    }
}
