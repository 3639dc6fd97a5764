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

import lib.io.TreeNode;
import lib.util.IntList;
import lib.util.XArray;
import lib.util.XDate;
import lib.util.XTime;
import stubs.TaxAgencyStandIn;

/**
 * An invoice registered in the VERI*FACTU chain (VRFTCAD, with its fingerprint) is sent by the tax
 * submission batch (TRIB_RUN) through the server's sending service to the tax agency (the local
 * stand-in, through the tax.host setting); the record keeps the send's CSV and the agency's verdict.
 */
class VerifactuSubmissionTest {

    @Test
    void registeredInvoiceIsSentAndItsVerdictStored() throws Exception {
        try (TaxAgencyStandIn agency = new TaxAgencyStandIn()) {
            SiiSubmissionTest.mainDatabase(agency, "VF", "INSERT INTO EMPRESAS (CODIGO,NOMBRE,DNICIF,CODPAIS,TRIBCONFIG,VRFTNUMINS,SIIAUTO) "
                    + "VALUES (1,'EMPRESA','B11111111','ES',1,'1',FALSE)");
            try (Connection db = DriverManager.getConnection("jdbc:bd4://VF_2024_1", "DBA", "SQL")) {
                SiiSubmissionTest.run(db, "CREATE TABLE PARIVA (CODIGO INTEGER NOT NULL,TAXTYPE CHAR(2),PRIMARY KEY (CODIGO))",
                        "INSERT INTO PARIVA (CODIGO,TAXTYPE) VALUES (1,'01')",
                        "CREATE TABLE PARKEYSTORE (CODIGO INTEGER NOT NULL,SELLOBD4 BIT NOT NULL,KEYSTORE LONG BINARY,"
                        + "PASSWD LONG BINARY,PRIMARY KEY (CODIGO))",
                        "CREATE TABLE VRFTCAD (CADENA INTEGER NOT NULL,HUELLA LONG BINARY,DESCRIP LONG CHAR,ENVIO CHAR(20),"
                        + "ESTADO CHAR(250),PRIMARY KEY (CADENA),UNIQUE (ENVIO,CADENA))",
                        "CREATE TABLE IVAREP (ANYO INTEGER NOT NULL,SERIE CHAR(4) NOT NULL,NUMERO INTEGER NOT NULL,"
                        + "FECHAREG DATE NOT NULL,PRIMARY KEY (ANYO,SERIE,NUMERO))",
                        "CREATE TABLE IVANUL (ANYO INTEGER NOT NULL,SERIE CHAR(4) NOT NULL,NUMERO INTEGER NOT NULL,"
                        + "FECHA DATE NOT NULL,PRIMARY KEY (ANYO,SERIE,NUMERO))",
                        "INSERT INTO IVAREP (ANYO,SERIE,NUMERO,FECHAREG) VALUES (2024,'A',1,'15-03-2024')");
                for (String table : new String[] {"VRFTFAC", "VRFTNUL"})
                    SiiSubmissionTest.run(db, "CREATE TABLE " + table + " (CADENA INTEGER NOT NULL,ANYO INTEGER NOT NULL,SERIE CHAR(4) NOT NULL,"
                            + "NUMERO INTEGER NOT NULL,PRIMARY KEY (ANYO,SERIE,NUMERO,CADENA),UNIQUE (CADENA))");
                try (PreparedStatement p = db.prepareStatement("INSERT INTO PARKEYSTORE (CODIGO,SELLOBD4,KEYSTORE,PASSWD) VALUES (1,FALSE,?,?)")) {
                    p.setObject(1, Files.readAllBytes(agency.trustStore().toPath()));
                    p.setObject(2, TaxAgencyStandIn.PASSWORD.getBytes("UTF-8"));
                    p.executeUpdate();
                }
                db.commit();

                VerifactuRecorder recorder = new VerifactuRecorder();
                recorder.setConnection(db);
                recorder.setTimeZone("Europe/Madrid");
                TreeNode fields = TreeNode.createRoot();
                TreeNode registration = fields.addChild("RegistroAlta");
                TreeNode id = registration.addChild("IDFactura");
                id.put("IDEmisorFactura", "B11111111");
                id.put("NumSerieFactura", "2024-A.1");
                id.put("FechaExpedicionFactura", "15-03-2024");
                registration.put("TipoFactura", "F1");
                registration.put("CuotaTotal", new BigDecimal("21.00"));
                registration.put("ImporteTotal", new BigDecimal("121.00"));
                int chainId = recorder.registerInvoice(2024, "A", 1, new XDate(20240315), new XTime(120000000), fields);
                IntList registered = new IntList();
                registered.add(chainId);
                recorder.submitRecords(registered);
                db.commit();
                File home = Files.createTempDirectory("trib").toFile();
                System.setProperty("security.home", home.getPath());
                new TaxSubmission().execute(new XArray());
                String tribLog = Files.readString(new File(home, "trib.log").toPath());
                assertTrue(tribLog.contains("VF_2024_1;vrft;certificado"), tribLog);

                String status = null;
                String sent = null;
                for (long end = System.currentTimeMillis() + 15000; status == null && System.currentTimeMillis() < end;) {
                    Thread.sleep(100);
                    try (Statement s = db.createStatement();
                         ResultSet r = s.executeQuery("SELECT ENVIO,ESTADO FROM VRFTCAD WHERE CADENA=" + chainId)) {
                        r.next();
                        status = r.getString("ESTADO");
                        sent = r.getString("ENVIO");
                    }
                }
                assertEquals("Correcto", status);
                assertNotNull(sent);
            }
        } finally {
            System.clearProperty("tax.host");
            System.clearProperty("security.home");
        }
    }
}
