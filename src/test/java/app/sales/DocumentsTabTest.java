/*
 * Checks that a lines controller attached to a purchase-invoice form lists the DOCIVASOP documents
 * whose year, series and number equal the invoice's IVAANYO, IVASERIE and IVANUMERO. The form and
 * the controller share an application context built as a dynamic proxy that answers getConnection
 * with the embedded database opened in openDatabase. Loading invoice 7/F-1 must fill the
 * controller's table with the two documents of that record and leave out the one filed under
 * number 16.
 */
package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import bd4.jdbc.LDriver;
import lib.util.XDate;

/**
 * The documents tab of a purchase invoice on an embedded database: the invoice's VAT record
 * (IVAANYO, IVASERIE, IVANUMERO) names the documents of DOCIVASOP that the tab lists.
 */
class DocumentsTabTest {
    private static Connection db;

    @BeforeAll
    static void openDatabase() throws Exception {
	File data = Files.createTempDirectory("bd4docs").toFile();
	System.setProperty("security.data", data.getPath());
	new File(data, "DOCSTEST/wal").mkdirs();
	new LDriver();
	Class.forName("bd4.jdbc.XDriver");
	db = DriverManager.getConnection("jdbc:bd4://DOCSTEST", "DBA", "SQL");
	try (Statement s = db.createStatement()) {
	    s.executeUpdate("CREATE TABLE COMFACTURAS (PROVEEDOR INTEGER NOT NULL,FECHA DATE NOT NULL,NUMERO CHAR(15) NOT NULL,"
		    + "IVAANYO INTEGER,IVASERIE CHAR(2),IVANUMERO INTEGER,PRIMARY KEY (PROVEEDOR,FECHA,NUMERO))");
	    s.executeUpdate("CREATE TABLE DOCIVASOP (ANYO INTEGER NOT NULL,SERIE CHAR(2) NOT NULL,NUMERO INTEGER NOT NULL,"
		    + "FILE INTEGER NOT NULL,NOMBRE CHAR(60),FECHA DATE,PRIMARY KEY (ANYO,SERIE,NUMERO,FILE))");
	    // The invoice's VAT record is 2026/A/15. Two documents below share that key and a third
	    // uses number 16, so a count of 2 shows the match uses all three columns.
	    s.executeUpdate("INSERT INTO COMFACTURAS (PROVEEDOR,FECHA,NUMERO,IVAANYO,IVASERIE,IVANUMERO) VALUES (7,'2026-03-02','F-1',2026,'A',15)");
	    s.executeUpdate("INSERT INTO DOCIVASOP (ANYO,SERIE,NUMERO,FILE,NOMBRE,FECHA) VALUES (2026,'A',15,1,'factura.pdf','2026-03-02')");
	    s.executeUpdate("INSERT INTO DOCIVASOP (ANYO,SERIE,NUMERO,FILE,NOMBRE,FECHA) VALUES (2026,'A',15,2,'albaran.pdf','2026-03-02')");
	    s.executeUpdate("INSERT INTO DOCIVASOP (ANYO,SERIE,NUMERO,FILE,NOMBRE,FECHA) VALUES (2026,'A',16,3,'otra.pdf','2026-03-02')");
	}
    }

    @AfterAll
    static void close() throws Exception {
	db.close();
    }

    @Test
    void listsTheDocumentsOfTheInvoicesVatRecord() {
	// Any context method other than getConnection answers null.
	AppContext2 context = (AppContext2) Proxy.newProxyInstance(getClass().getClassLoader(),
		new Class<?>[] { AppContext2.class }, (p, m, args) -> m.getName().equals("getConnection") ? db : null);
	BaseForm invoice = new BaseForm(context, "COMFACTURAS", "Compras - Facturas");
	// The row carries the VAT record columns as well as the key, since those are the values the
	// controller matches against ANYO, SERIE and NUMERO.
	for (String column : new String[] { "PROVEEDOR", "FECHA", "NUMERO", "IVAANYO", "IVASERIE", "IVANUMERO" })
	    invoice.getRow().addColumn(column);
	invoice.setKeyColumns("PROVEEDOR,FECHA,NUMERO");
	LinesController documents = new LinesController(context, invoice, "IVASOP", "IVAANYO,IVASERIE,IVANUMERO",
		"ANYO,SERIE,NUMERO");
	documents.createPanel();
	invoice.load(7, XDate.get("2026-03-02"), "F-1");
	CobrosTable list = documents.getTable();
	assertEquals(2, list.getRowCount());
	// trim removes the CHAR(60) padding, and the first row is expected to be the document with
	// FILE 1.
	assertEquals("factura.pdf", list.getRow(0).getString("NOMBRE").trim());
    }
}
