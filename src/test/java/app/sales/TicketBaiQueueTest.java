/*
 * Sets up, per test, a main database with company 1 whose registration address points at a local
 * HTTP server, and a year database holding one pending ticket (7) with its line, till, VAT types
 * and a PKCS#12 keystore made by keytool. Each test then calls TBAI_TPVRUN, which only reports the
 * pending count and any error at once; the sending happens later on the queue's worker, so results
 * are polled with waitFor. One test checks the stored code, the body received and the XML
 * signature; the others check the rejection message and that nothing is sent without a keystore.
 */
package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

import com.sun.net.httpserver.HttpServer;

import bd4.jdbc.EngineConnection;
import bd4.jdbc.XDriver;
import lib.io.Pkcs12KeyStore;
import lib.util.XDate;
import lib.util.XTime;

/**
 * TBAI_TPVRUN as the till calls it: a pending ticket of TBAITPV is signed with the company's
 * certificate (PARKEYSTORE, a PKCS#12 keystore the test makes with keytool), stored with its
 * TicketBAI code and sent by the queue to the company's registration address (here a local HTTP
 * server of the test), whose answer is stored; a rejected ticket stays pending and the next call
 * reports the rejection.
 */
class TicketBaiQueueTest {

    /**
     * Request bodies the local server received, in arrival order; keyStore holds the generated
     * keystore bytes so the signature can be checked against its certificate.
     */
    private final List<String> received = new ArrayList<>();
    private byte[] keyStore;

    /** The agency answers every document with state; the company DB is NAME_2026_1, with ticket 7 pending. */
    private Connection open(String name, HttpServer agency, String state) throws Exception {
        // Registers the procedure so that CALL TBAI_TPVRUN runs TbaiQueueProcessor on this server.
        XDriver.addProcedure("TBAI_TPVRUN", TbaiQueueProcessor.class);
        // Every POST to /alta is recorded and answered with the given Estado: "00" in the tests
        // that expect acceptance, "01" in the rejection test.
        agency.createContext("/alta", exchange -> {
            received.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] answer = ("<Respuesta><Estado>" + state + "</Estado></Respuesta>").getBytes(StandardCharsets.UTF_8);
            // The length is sent with the headers, and close ends the exchange so the client gets
            // the whole answer.
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        agency.start();
        // The port of the registration address is known only after the server binds, since it was
        // created on port 0.
        try (Connection main = new EngineConnection(TestServer.url(name), "DBA", "SQL"); Statement st = main.createStatement()) {
            st.executeUpdate("CREATE TABLE EMPRESAS (CODIGO INTEGER NOT NULL, NOMBRE CHAR(40), DNICIF CHAR(20), TRIBCONFIG INTEGER,"
                    + " TBAIALTA CHAR(200), TBAIBAJA CHAR(200), TBAIEPILROE CHAR(10), PRIMARY KEY (CODIGO))");
            // TRIBCONFIG 2 and DNICIF B12345678 are what the sent document and the TicketBAI code
            // carry; the NIF reappears in the keytool name and in the code pattern checked later.
            try (PreparedStatement ps = main.prepareStatement("INSERT INTO EMPRESAS (CODIGO,NOMBRE,DNICIF,TRIBCONFIG,TBAIALTA) VALUES (1,'Ferretería','B12345678',2,?)")) {
                ps.setObject(1, "http://127.0.0.1:" + agency.getAddress().getPort() + "/alta");
                ps.executeUpdate();
            }
        }
        // Opened on the year database NAME_2026_1 and returned open; each test closes it through
        // try-with-resources.
        Connection c = new EngineConnection(TestServer.url(name + "_2026_1"), "DBA", "SQL");
        try (Statement st = c.createStatement()) {
            st.executeUpdate("CREATE TABLE TICKETS (CODIGO INTEGER NOT NULL, ANYO INTEGER, ALMACEN INTEGER, CAJA INTEGER, TIPO CHAR(1),"
                    + " NUMERO INTEGER, FECHA DATE, HORA TIME, TOTAL DECIMAL(2), CLIENTE INTEGER, PRIMARY KEY (CODIGO),"
                    + " INDEX (ANYO,ALMACEN,CAJA,TIPO,NUMERO))");
            st.executeUpdate("CREATE TABLE TICKETSLIN (TICKET INTEGER NOT NULL, LINEA INTEGER NOT NULL, NOMBRE CHAR(40), ARTICULO CHAR(20),"
                    + " UNIDADES DECIMAL(3), PRECIO DECIMAL(4), PRECIOFIN DECIMAL(4), TIPOIVA INTEGER, INVISIBLE BIT, PRIMARY KEY (TICKET,LINEA))");
            st.executeUpdate("CREATE TABLE ARTICULOS (CODIGO CHAR(20) NOT NULL, NOMBRE CHAR(40), PRIMARY KEY (CODIGO))");
            st.executeUpdate("CREATE TABLE CONTACTOS (TIPO CHAR(1) NOT NULL, CODIGO INTEGER NOT NULL, NOMBREF CHAR(40), CPOSTAL CHAR(8),"
                    + " DOMICILIO CHAR(40), DOMICILIO2 CHAR(40), CODPAIS CHAR(2), DNICIF CHAR(20), TIPONIF INTEGER, PRIMARY KEY (TIPO,CODIGO))");
            st.executeUpdate("CREATE TABLE CAJASPVH (ALMACEN INTEGER NOT NULL, NUMERO INTEGER NOT NULL, FECHA DATE NOT NULL, IVAPOR1 DECIMAL(2),"
                    + " IVAPOR2 DECIMAL(2), IVAPOR3 DECIMAL(2), IVAPOR4 DECIMAL(2), IVAPOR5 DECIMAL(2), PRIMARY KEY (ALMACEN,NUMERO,FECHA))");
            st.executeUpdate("CREATE TABLE CAJASPV (ALMACEN INTEGER NOT NULL, NUMERO INTEGER NOT NULL, IVASTIC CHAR(10), IVASFAC CHAR(10), PRIMARY KEY (ALMACEN,NUMERO))");
            st.executeUpdate("CREATE TABLE IVASREP (CODIGO CHAR(10) NOT NULL, NOMBRE CHAR(40), REQUIV BIT, PRIMARY KEY (CODIGO))");
            st.executeUpdate("CREATE TABLE TBAITPV (CODIGO INTEGER NOT NULL, TBAI CHAR(40), XMLENV LONG BINARY, XMLRES LONG BINARY, PRIMARY KEY (CODIGO))");
            st.executeUpdate("INSERT INTO ARTICULOS (CODIGO,NOMBRE) VALUES ('TORN','Tornillo')");
            st.executeUpdate("INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF) VALUES ('C',0,'Contado')");
            // Till 1 of store 1 on 2026-03-15 with rates 21, 10 and 4 in its first three slots;
            // its ticket VAT type is T.
            st.executeUpdate("INSERT INTO CAJASPVH (ALMACEN,NUMERO,FECHA,IVAPOR1,IVAPOR2,IVAPOR3,IVAPOR4,IVAPOR5) VALUES (1,1,'2026-03-15',21,10,4,0,0)");
            st.executeUpdate("INSERT INTO CAJASPV (ALMACEN,NUMERO,IVASTIC,IVASFAC) VALUES (1,1,'T','F')");
            st.executeUpdate("INSERT INTO IVASREP (CODIGO,NOMBRE,REQUIV) VALUES ('T','Tickets',FALSE)");
            st.executeUpdate("INSERT INTO IVASREP (CODIGO,NOMBRE,REQUIV) VALUES ('F','Facturas',FALSE)");
            // Ticket 7 is year 2026, store 1, till 1, type T, number 3, which is how the rejection
            // message names it (2026-1.1.3); its total 24.20 is the line's 2 units at final price
            // 12.10.
            try (PreparedStatement ps = c.prepareStatement("INSERT INTO TICKETS (CODIGO,ANYO,ALMACEN,CAJA,TIPO,NUMERO,FECHA,HORA,TOTAL,CLIENTE)"
                    + " VALUES (7,2026,1,1,'T',3,?,?,24.20,0)")) {
                ps.setObject(1, new XDate(20260315));
                ps.setObject(2, XTime.get("10:30:00"));
                ps.executeUpdate();
            }
            // The line's own name is "x"; the description checked in the body comes from ARTICULOS
            // through the article code.
            st.executeUpdate("INSERT INTO TICKETSLIN (TICKET,LINEA,NOMBRE,ARTICULO,UNIDADES,PRECIO,PRECIOFIN,TIPOIVA,INVISIBLE) VALUES (7,1,'x','TORN',2,10,12.10,1,FALSE)");
            // Only CODIGO is set, so TBAI, XMLENV and XMLRES start null: the ticket is pending.
            st.executeUpdate("INSERT INTO TBAITPV (CODIGO) VALUES (7)");
            st.executeUpdate("CREATE TABLE PARKEYSTORE (CODIGO INTEGER NOT NULL, SELLOBD4 BIT NOT NULL, KEYSTORE LONG BINARY, PASSWD LONG BINARY, PRIMARY KEY (CODIGO))");
            File file = File.createTempFile("tbai", ".p12");
            // The temp file is deleted so keytool gets a path with nothing there and makes a new
            // keystore in it.
            file.delete();
            // keytool of the running JDK makes an RSA key pair with subject CN=B12345678 under
            // store password changeit.
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "empresa",
                    "-keyalg", "RSA", "-dname", "CN=B12345678", "-storetype", "PKCS12", "-keystore", file.getPath(),
                    "-storepass", "changeit").redirectErrorStream(true).start();
            // The merged output is drained before waitFor, so keytool cannot block on a full pipe.
            keytool.getInputStream().readAllBytes();
            assertEquals(0, keytool.waitFor());
            keyStore = java.nio.file.Files.readAllBytes(file.toPath());
            file.delete();
            // The password is stored as bytes; SELLOBD4 is false for this certificate.
            try (PreparedStatement ps = c.prepareStatement("INSERT INTO PARKEYSTORE (CODIGO,SELLOBD4,KEYSTORE,PASSWD) VALUES (1,FALSE,?,?)")) {
                ps.setObject(1, keyStore);
                ps.setObject(2, "changeit".getBytes(StandardCharsets.UTF_8));
                ps.executeUpdate();
            }
        }
        return c;
    }

    /** Polls the check until it gives a value, for at most a minute: the queue's worker sends on its own thread, slowly on a busy machine. */
    private static <T> T waitFor(Callable<T> check) throws Exception {
        // nanoTime gives a deadline unaffected by clock changes; the check runs once before any
        // sleep and again every 100 ms.
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(60);
        T value = check.call();
        while (value == null && System.nanoTime() < end) {
            Thread.sleep(100);
            value = check.call();
        }
        assertNotNull(value, "no answer of the queue within a minute");
        return value;
    }

    @Test
    void aPendingTicketIsSignedStoredAndSentToTheCompanysAddress() throws Exception {
        // Port 0 takes a free port; the server is stopped in finally even when an assertion fails.
        HttpServer agency = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        try (Connection c = open("TBAIG", agency, "00")) {
            try (ResultSet rs = c.createStatement().executeQuery("CALL TBAI_TPVRUN")) {
                rs.next();
                assertEquals(1, rs.getInt("PENDIENTE"));
                // The queue's worker, shared by the whole run, is still active.
                assertNull(rs.getString("ERROR"));
            }
            // A non-null XMLRES means the answer has been stored; the TBAI code is returned then.
            String answer = waitFor(() -> {
                try (ResultSet rs = c.createStatement().executeQuery("SELECT TBAI,XMLRES FROM TBAITPV WHERE CODIGO=7")) {
                    rs.next();
                    return rs.getBytes("XMLRES") == null ? null : rs.getString("TBAI");
                }
            });
            byte[] stored;
            try (ResultSet rs = c.createStatement().executeQuery("SELECT XMLENV FROM TBAITPV WHERE CODIGO=7")) {
                rs.next();
                stored = rs.getBytes("XMLENV");
            }
            // The code holds the NIF, the ticket date as day, month and two-digit year (150326 for
            // 2026-03-15), thirteen characters and three digits.
            assertTrue(answer.matches("TBAI-B12345678-150326-.{13}-\\d{3}"), answer);
            assertEquals(1, received.size());
            assertTrue(received.get(0).contains("<ImporteTotalFactura>24.20</ImporteTotalFactura>"), received.get(0));
            assertTrue(received.get(0).contains("<DescripcionDetalle>Tornillo</DescripcionDetalle>"), received.get(0));
            String xml = new String(stored, StandardCharsets.UTF_8);
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            // Only the TicketBai element is parsed: the stored text has more around it, and 12 is
            // the length of "</TicketBai>". Namespace awareness is needed to find the Signature
            // element by its namespace.
            Document doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(
                    xml.substring(xml.indexOf("<TicketBai>"), xml.indexOf("</TicketBai>") + 12).getBytes(StandardCharsets.UTF_8)));
            // The signature must validate against the public key of the certificate in the
            // keystore the test made.
            DOMValidateContext context = new DOMValidateContext(new Pkcs12KeyStore(keyStore, "changeit").getCertificate().getPublicKey(),
                    doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0));
            assertTrue(XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context).validate(context), xml);
        } finally {
            agency.stop(0);
        }
    }

    @Test
    void aRejectedTicketStaysPendingAndTheQueueReportsWhy() throws Exception {
        HttpServer agency = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        try (Connection c = open("TBAIR", agency, "01")) {
            // The first call starts the work; later calls are polled until one reports an error,
            // and each must still show the ticket pending.
            c.createStatement().executeQuery("CALL TBAI_TPVRUN").close();
            String error = waitFor(() -> {
                try (ResultSet rs = c.createStatement().executeQuery("CALL TBAI_TPVRUN")) {
                    rs.next();
                    assertEquals(1, rs.getInt("PENDIENTE"));
                    return rs.getString("ERROR");
                }
            });
            // The rejected ticket is named by year, store, till and number.
            assertTrue(error.startsWith("Se ha rechazado el ticket 2026-1.1.3."), error);
        } finally {
            agency.stop(0);
        }
    }

    @Test
    void withoutTheCompanysCertificateNothingIsSent() throws Exception {
        HttpServer agency = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        try (Connection c = open("TBAIK", agency, "00")) {
            // With the keystore removed before the first call, the queue reports the missing
            // certificate and the server receives nothing.
            c.createStatement().executeUpdate("DELETE FROM PARKEYSTORE");
            c.createStatement().executeQuery("CALL TBAI_TPVRUN").close();
            String error = waitFor(() -> {
                try (ResultSet rs = c.createStatement().executeQuery("CALL TBAI_TPVRUN")) {
                    rs.next();
                    return rs.getString("ERROR");
                }
            });
            assertTrue(error.contains("No se ha configurado el certificado digital."), error);
            assertEquals(0, received.size());
        } finally {
            agency.stop(0);
        }
    }
}
