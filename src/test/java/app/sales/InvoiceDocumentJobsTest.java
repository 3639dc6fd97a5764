package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Statement;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import bd4.jdbc.XDriver;
import lib.util.SmtpSink;

/**
 * The processes of a sales invoice opened from the menu catalog (run under Xvfb): its mail form
 * fills the recipient and the subject from the invoice, and Enviar mails its PDF through the mail
 * settings of the year (here a local SMTP listener); the mailing of the pending invoices, in the program
 * as a client of the BD4 server, sends it to the client's invoicing address through the print job in
 * "Mail" mode and archives its PDF; the archive stores its PDF and XML files.
 */
class InvoiceDocumentJobsTest {

    private static Connection year;
    private static SmtpSink sink;

    @BeforeAll
    static void companyYear() throws Exception {
	// As ProcedureRegistry2 registers them.
	XDriver.addProcedure("INF_VENFACPRN", InvoicePrintQuery.class);
	XDriver.addProcedure("VENFACTURAS_XML", InvoiceLineLoader.class);
	XDriver.addProcedure("VENFACTURAS_ARCHIVAR_PRO", InvoiceBatch.class);
	XDriver.addProcedure("FACTURA_BORRADOR", InvoiceDraftChecker.class);
	year = CompanyCreationTest.year("GESTMAILS");
	sink = new SmtpSink();
	try (Statement st = year.createStatement()) {
	    st.executeUpdate("UPDATE PARVENTAS SET MAILSMTP='localhost',MAILPORT=" + sink.port()
		    + ",MAILFROM='tienda@example.com',MAILSECUR=NULL,MAILTRUST=FALSE WHERE CODIGO=1");
	    st.executeUpdate("INSERT INTO VENSEGUROS (CODIGO,NOMBRE) VALUES (1,'SIN SEGURO')");
	    st.executeUpdate("INSERT INTO FORMASPAGO (CODIGO,NOMBRE) VALUES (9,'CONTADO')");
	    st.executeUpdate(CompanyCreationTest.rows(year, "SELECT CODIGO FROM IVASREP WHERE CODIGO='V'").isEmpty()
		    ? "INSERT INTO IVASREP (CODIGO,FORMATO) VALUES ('V',9)" : "UPDATE IVASREP SET FORMATO=9 WHERE CODIGO='V'");
	    st.executeUpdate("UPDATE MEMBRETES SET MEMBRETN='FERRETERIA EJEMPLO' WHERE CODIGO=1");
	    st.executeUpdate("INSERT INTO FORVENFAC (CODIGO,NOMBRE,FACTURA,FECHA,PAGINA,CLIENTE,ARTICULO,CONCEPTO,UNIDADES,PRECIO,"
		    + "IMPORTE,SUMAYSIGUE,SUMA,BASE,IVAPOR,IVAIMP,RECPOR,RECIMP,TOTALF,ORDENALB,FFECHA,MEMBRETE,RESMEMBRETE,ENVASES,XENVASES,MAILTEXT) VALUES (9,'FACTURA',"
		    + "'Factura','Fecha','Página','Cliente','Artículo','Concepto','Unidades','Precio','Importe','Suma y sigue','Suma',"
		    + "'Base','IVA','Cuota','R.E.','Recargo','Total factura','N','dd/MM/yyyy',1,1,'Envases',FALSE,'Le enviamos su factura.')");
	    st.executeUpdate("INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF,EMAIL) VALUES ('C',7,'OBRAS DEL NORTE SL','obras@example.com')");
	    st.executeUpdate("INSERT INTO CLIENTES (CODIGO,TIPO,MONEDA,FORVENFAC,NCOPIASF,SEGUROCOD,FACMAIL) VALUES (7,'C',1,9,0,1,'facturas@example.com')");
	    st.executeUpdate("INSERT INTO VENFACTURAS (ANYO,SERIE,NUMERO,IMPRIMIR,CLIENTE,FECHA,DTOCOM,DTOESP,DTOPPAG,PGASFIN,PORTES,"
		    + "EMBALAJES,BRUTOX,BRUTO1,BRUTO2,BRUTO3,BRUTO4,BRUTO5) VALUES (2026,'V',20,TRUE,7,'2026-03-31',0,0,0,0,0,0,0,40,0,0,0,0)");
	    st.executeUpdate("INSERT INTO IVAREP (ANYO,SERIE,NUMERO,FORMAPAGO,IVABIM1,IVAPOR1,IVAIMP1,RECPOR1,RECIMP1,IVABIM2,IVABIM3,"
		    + "IVABIM4,IVABIM5,BASEEX,GASTOSF,SUPLIDOS,BASERET,PORRET,IMPRET,CAMBIO,CONCOD,FECHAREG) VALUES (2026,'V',20,9,40,21,8.4,0,0,0,0,0,0,0,0,0,0,0,0,1,7,'2026-03-31')");
	    st.executeUpdate("INSERT INTO ARTICULOS (CODIGO,NOMBRE,FAMILIA,MEDIDA) VALUES ('TOR10','TORNILLO 10 MM','F1','UD')");
	    st.executeUpdate("INSERT INTO VENALBARANES (ANYO,SERIE,NUMERO,FECHA,CLIENTE,FACANYO,FACSERIE,FACNUMERO) "
		    + "VALUES (2026,'V',15,'2026-03-10',7,2026,'V',20)");
	    st.executeUpdate("INSERT INTO VENALBLIN (ANYO,SERIE,NUMERO,LINEA,ARTICULO,NOMBRE,UNIDADES,PRECIO,DESCUENTO,TIPOIVA) "
		    + "VALUES (2026,'V',15,1,'TOR10','TORNILLO 10 MM',160,0.25,0,1)");
	}
    }

    @AfterAll
    static void close() throws Exception {
	sink.close();
	year.close();
	CompanyCreationTest.main.close();
    }

    /** Opens the mail process of the code on the document of the year and presses Enviar; the session that the SMTP listener takes. */
    static String send(Connection year, SmtpSink sink, String code, DataRow document) throws Exception {
	assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
	FormDialog process = (FormDialog) new ReleaseMenuCatalog().create(code, CompanyCreationTest.context(year, true),
		new ManagementParams(year));
	EventQueue.invokeLater(() -> {
	    try {
		process.load(document);
	    } catch (Exception e) {
		throw new AssertionError(e);
	    }
	});
	EmailForm form = null;
	for (int i = 0; i < 200 && form == null; i++) {
	    Thread.sleep(50);
	    for (Window w : Window.getWindows()) if (w.isShowing() && w instanceof EmailForm f) form = f;
	}
	EmailForm shown = form;
	Exception[] error = new Exception[1];
	// Enviar: the form mails the report and closes.
	EventQueue.invokeAndWait(() -> {
	    try {
		shown.send();
	    } catch (Exception e) {
		error[0] = e;
	    } finally {
		shown.dispose();
	    }
	});
	if (error[0] != null) throw error[0];
	return sink.sessions.poll(20, TimeUnit.SECONDS);
    }

    /** The item of the form's Menú, and Enviar in the mail window that it opens: the session that the SMTP server received. */
    static String sendFromMenu(SmtpSink sink, BaseForm document, String item) throws Exception {
	DesktopStartTest.chooseFromMenu(document::showMenu, item);
	EmailForm form = DesktopStartTest.find(EmailForm.class);
	DesktopStartTest.onEdt(() -> {
	    List<JButton> buttons = new java.util.ArrayList<>();
	    DesktopStartTest.collect(form.getContentPane(), JButton.class, buttons);
	    for (JButton b : buttons) if (b.getText().equals("Enviar")) b.doClick();
	    return null;
	});
	return sink.sessions.poll(20, TimeUnit.SECONDS);
    }

    @Test
    void anInvoiceIsMailedToItsClientWithItsPdf() throws Exception {
	DataRow invoice = new DataRow("ANYO", "SERIE", "NUMERO");
	invoice.set("ANYO", 2026);
	invoice.set("SERIE", "V");
	invoice.set("NUMERO", 20);
	String session = send(year, sink, "PRO_MAILVENFACTURAS", invoice);
	assertTrue(session != null && session.contains("RCPT TO:<obras@example.com>"), session);
	assertTrue(session.contains("Factura: 2026-V.20") && session.contains("Le enviamos su factura."), session);
	assertTrue(session.contains("Factura_2026-V-20.pdf"), session);
    }

    @Test
    void archivingStoresThePdfOfEachInvoiceOfTheYearAndSeries() throws Exception {
	// The documents go under the base folder of the program.
	System.setProperty("security.home", Files.createTempDirectory("archivo").toString());
	AppContext2 main = CompanyCreationTest.context(year, true);
	ByteArrayOutputStream log = new ByteArrayOutputStream();
	PrintStream logStream = new PrintStream(log, true);
	AppContext2 context = (AppContext2) Proxy.newProxyInstance(AppContext2.class.getClassLoader(), new Class<?>[] { AppContext2.class },
		(p, m, a) -> m.getName().equals("getLogStream") ? logStream : m.invoke(main, a));
	InvoiceArchiveDialog process = (InvoiceArchiveDialog) new ReleaseMenuCatalog().create("PRO_VENFACTURASARCHIVAR", context,
		new AccountingParams(year));
	EventQueue.invokeAndWait(() -> {
	    process.panel.yearField.setObject(2026);
	    process.panel.serieField.setObject("V");
	    process.panel.accept();
	});
	List<String> files = List.of();
	for (int i = 0; i < 200 && files.isEmpty(); i++) {
	    Thread.sleep(50);
	    files = CompanyCreationTest.rows(year, "SELECT ANYO,SERIE,NUMERO,F.NAME FROM DOCIVAREP,FILES F WHERE FILE=F.CODE");
	}
	System.clearProperty("security.home");
	// The task lists each invoice that the procedure went through.
	for (int i = 0; i < 100 && log.size() == 0; i++) Thread.sleep(50);
	assertEquals("2026-V.20", log.toString().trim());
	assertEquals(List.of("2026,V,20,Factura_2026-V-20.xml", "2026,V,20,Factura_2026-V-20.pdf"), files);
    }

    @Test
    void thePendingInvoicesAreMailedEachToItsClient() throws Exception {
	assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
	// The program as a client of the BD4 server, the company's NIF given (without it its invoices are proformas,
	// neither mailed nor archived), and invoice 21 of customer 7 pending beside 20.
	asClientOfTheServer();
	Path home = Files.createTempDirectory("archivo");
	System.setProperty("security.home", home.toString());
	CompanyCreationTest.execute(CompanyCreationTest.main, "UPDATE EMPRESAS SET DNICIF=? WHERE CODIGO=1", "B12345674");
	CompanyCreationTest.main.commit();
	try (Statement st = year.createStatement()) {
	    st.executeUpdate("INSERT INTO VENFACTURAS (ANYO,SERIE,NUMERO,IMPRIMIR,CLIENTE,FECHA,DTOCOM,DTOESP,DTOPPAG,PGASFIN,PORTES,"
		    + "EMBALAJES,BRUTOX,BRUTO1,BRUTO2,BRUTO3,BRUTO4,BRUTO5) VALUES (2026,'V',21,TRUE,7,'2026-03-31',0,0,0,0,0,0,0,40,0,0,0,0)");
	    st.executeUpdate("INSERT INTO IVAREP (ANYO,SERIE,NUMERO,FORMAPAGO,IVABIM1,IVAPOR1,IVAIMP1,RECPOR1,RECIMP1,IVABIM2,IVABIM3,"
		    + "IVABIM4,IVABIM5,BASEEX,GASTOSF,SUPLIDOS,BASERET,PORRET,IMPRET,CAMBIO,CONCOD,FECHAREG) VALUES (2026,'V',21,9,40,21,8.4,0,0,0,0,0,0,0,0,0,0,0,0,1,7,'2026-03-31')");
	}
	EmpresaMenu program = DesktopStartTest.started("GESTMAILS");
	System.clearProperty(BaseMenu.SERVER_SETTING);
	try {
	    // "Envío de facturas por e-mail": the row of invoice 21 clicked, Aceptar, and "Sí" to mail it without a digital signature.
	    EmailInvoicesPanel process = DesktopStartTest.open(program, "PRO_MAILVENFACTURASPDTES", EmailInvoicesPanel.class);
	    EventQueue.invokeAndWait(() -> {
		List<CobrosTable> grids = new java.util.ArrayList<>();
		DesktopStartTest.collect(process.getContentPane(), CobrosTable.class, grids);
		javax.swing.JTable rows = grids.get(0).grid;
		for (int i = 0; i < rows.getRowCount(); i++) if (Integer.valueOf(21).equals(rows.getValueAt(i, 2))) rows.setRowSelectionInterval(i, i);
		List<JButton> buttons = new java.util.ArrayList<>();
		DesktopStartTest.collect(process.getRootPane(), JButton.class, buttons);
		for (JButton b : buttons) if (b.getText().equals("Aceptar")) EventQueue.invokeLater(b::doClick);
	    });
	    javax.swing.JOptionPane question = DesktopStartTest.find(javax.swing.JOptionPane.class);
	    assertTrue(String.valueOf(question.getMessage()).contains("las facturas seleccionadas sin firma digital"));
	    EventQueue.invokeAndWait(() -> question.setValue("S\u00ed"));
	    // One mail, with the invoice's PDF; the invoice is no longer pending, its PDF is archived, and the program's
	    // connection goes on.
	    String session = sink.sessions.poll(20, TimeUnit.SECONDS);
	    assertTrue(session != null && session.contains("RCPT TO:<facturas@example.com>"), session);
	    assertTrue(session.contains("Factura_2026-V-21.pdf"), session);
	    assertEquals(null, sink.sessions.poll(3, TimeUnit.SECONDS));
	    assertEquals(List.of("20,true", "21,false"), TestServer.rows(program.getConnection(),
		    "SELECT NUMERO,IMPRIMIR FROM VENFACTURAS WHERE ANYO=? AND SERIE=? ORDER BY ANYO,SERIE,NUMERO", 2026, "V"));
	    List<String> pdf = TestServer.rows(year, "SELECT F.CODE FROM DOCIVAREP,FILES F WHERE FILE=F.CODE AND F.NAME=?", "Factura_2026-V-21.pdf");
	    assertEquals(1, pdf.size());
	    byte[] stored = Files.readAllBytes(home.resolve("files").resolve("GESTMAILS_2026_1").resolve(pdf.get(0)));
	    assertEquals("%PDF", new String(stored, 0, 4));
	    // Opened again, the list holds only the invoices still to mail (20, not 21); Aceptar, with 21's row not
	    // there to click, counts the rows listed, and Sí mails 20 alone: 21 is not mailed a second time.
	    EmailInvoicesPanel again = DesktopStartTest.open(program, "PRO_MAILVENFACTURASPDTES", EmailInvoicesPanel.class);
	    List<Object> listed = List.of();
	    for (int tries = 0; tries < 100 && listed.isEmpty(); tries++) {
		Thread.sleep(50);
		listed = DesktopStartTest.onEdt(() -> {
		    List<CobrosTable> grids = new java.util.ArrayList<>();
		    DesktopStartTest.collect(again.getContentPane(), CobrosTable.class, grids);
		    javax.swing.JTable rows = grids.get(0).grid;
		    List<Object> numbers = new java.util.ArrayList<>();
		    for (int i = 0; i < rows.getRowCount(); i++) {
			numbers.add(rows.getValueAt(i, 2));
			if (Integer.valueOf(21).equals(numbers.get(i))) rows.setRowSelectionInterval(i, i);
		    }
		    List<JButton> buttons = new java.util.ArrayList<>();
		    DesktopStartTest.collect(again.getRootPane(), JButton.class, buttons);
		    for (JButton b : buttons) if (b.getText().equals("Aceptar") && !numbers.isEmpty()) EventQueue.invokeLater(b::doClick);
		    return numbers;
		});
	    }
	    assertEquals(List.of(20), listed);
	    javax.swing.JOptionPane second = DesktopStartTest.find(javax.swing.JOptionPane.class);
	    assertTrue(String.valueOf(second.getMessage()).contains("todas las facturas pendientes sin firma digital?\n\nN\u00ba de facturas: 1"),
		    String.valueOf(second.getMessage()));
	    EventQueue.invokeAndWait(() -> second.setValue("S\u00ed"));
	    session = sink.sessions.poll(20, TimeUnit.SECONDS);
	    assertTrue(session != null && session.contains("Factura_2026-V-20.pdf") && !session.contains("Factura_2026-V-21.pdf"), session);
	    assertEquals(null, sink.sessions.poll(3, TimeUnit.SECONDS));
	    program.getConnection().close();
	} finally {
	    System.clearProperty("security.home");
	    EventQueue.invokeAndWait(() -> {
		for (Window w : Window.getWindows()) w.dispose();
	    });
	    CompanyCreationTest.execute(CompanyCreationTest.main, "UPDATE EMPRESAS SET DNICIF=NULL WHERE CODIGO=1");
	    CompanyCreationTest.main.commit();
	}
    }

    @Test
    void aDocumentOfTheInvoiceIsKeptInTheServersFolder() throws Exception {
	assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
	// The program as a client of the BD4 server, as on two machines: the server's threads see the server's base
	// folder, the program's another; invoice W 22 of a day of its own.
	asClientOfTheServer();
	Path serverHome = Files.createTempDirectory("servidor"), home = Files.createTempDirectory("escritorio");
	java.util.Properties settings = System.getProperties(), split = new java.util.Properties() {
	    @Override
	    public String getProperty(String key) {
		return !key.equals("security.home") ? super.getProperty(key)
			: (Thread.currentThread().getName().equals("BD4 server") ? serverHome : home).toString();
	    }
	};
	split.putAll(settings);
	System.setProperties(split);
	try (Statement st = year.createStatement()) {
	    st.executeUpdate("INSERT INTO VENFACTURAS (ANYO,SERIE,NUMERO,IMPRIMIR,CLIENTE,FECHA,DTOCOM,DTOESP,DTOPPAG,PGASFIN,PORTES,"
		    + "EMBALAJES,BRUTOX,BRUTO1,BRUTO2,BRUTO3,BRUTO4,BRUTO5) VALUES (2026,'W',22,FALSE,7,'2026-04-15',0,0,0,0,0,0,0,40,0,0,0,0)");
	    st.executeUpdate("INSERT INTO IVAREP (ANYO,SERIE,NUMERO,FORMAPAGO,IVABIM1,IVAPOR1,IVAIMP1,RECPOR1,RECIMP1,IVABIM2,IVAIMP2,RECIMP2,"
		    + "IVABIM3,IVAIMP3,RECIMP3,IVABIM4,IVAIMP4,RECIMP4,IVABIM5,IVAIMP5,RECIMP5,BASEEX,GASTOSF,SUPLIDOS,BASERET,PORRET,IMPRET,CAMBIO,"
		    + "CONTIP,CONCOD,FECHAREG) VALUES (2026,'W',22,9,40,21,8.4,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,1,'C',7,'2026-04-15')");
	}
	year.commit();
	Path note = Files.writeString(Files.createTempDirectory("origen").resolve("nota.txt"), "Entregar por la tarde.");
	EmpresaMenu program = DesktopStartTest.started("GESTMAILS");
	System.clearProperty(BaseMenu.SERVER_SETTING);
	try (Connection web = java.sql.DriverManager.getConnection(TestServer.url("GESTMAILS_2026_1"), "DBA", "SQL")) {
	    // FRM_VENFACTURAS, invoice 22, Documentos: Añadir and nota.txt chosen.
	    InvoiceWindow invoices = DesktopStartTest.open(program, "FRM_VENFACTURAS", InvoiceWindow.class);
	    DesktopStartTest.onEdt(() -> invoices.invoiceList.load(2026, "W", 22));
	    click(invoices.vatReport.createPanel(), "A\u00f1adir");
	    javax.swing.JFileChooser chooser = DesktopStartTest.find(javax.swing.JFileChooser.class);
	    EventQueue.invokeAndWait(() -> {
		chooser.setSelectedFile(note.toFile());
		chooser.approveSelection();
	    });
	    for (int i = 0; i < 200 && DesktopStartTest.onEdt(() -> invoices.vatReport.getTable().getRowCount()) == 0; i++) Thread.sleep(50);
	    // The web shop's WEB_DOCUMENTO gives its name and bytes.
	    List<String> code = TestServer.rows(web, "SELECT FILE FROM DOCIVAREP WHERE ANYO=? AND SERIE=? AND NUMERO=?", 2026, "W", 22);
	    assertEquals(1, code.size());
	    try (java.sql.PreparedStatement ps = web.prepareStatement("CALL WEB_DOCUMENTO (?)")) {
		ps.setObject(1, Integer.valueOf(code.get(0)));
		java.sql.ResultSet rs = ps.executeQuery();
		assertTrue(rs.next());
		assertEquals("nota.txt", rs.getString("NOMBRE").trim());
		assertEquals("Entregar por la tarde.", new String(rs.getBytes("DATOS")));
	    }
	    // PRO_EXPORTARDOCIVAREP of the day's records into a folder: the same bytes.
	    FolderPickAction export = DesktopStartTest.open(program, "PRO_EXPORTARDOCIVAREP", FolderPickAction.class);
	    Path target = Files.createTempDirectory("destino");
	    EventQueue.invokeAndWait(() -> {
		List<DateField> dates = new java.util.ArrayList<>();
		DesktopStartTest.collect(export.getContentPane(), DateField.class, dates);
		for (DateField date : dates) DesktopStartTest.type(date, lib.util.XDate.get("2026-04-15"));
	    });
	    click(export.getRootPane(), "Aceptar");
	    javax.swing.JFileChooser folder = DesktopStartTest.find(javax.swing.JFileChooser.class);
	    EventQueue.invokeAndWait(() -> {
		folder.setSelectedFile(target.toFile());
		folder.approveSelection();
	    });
	    Path copy = target.resolve("2026-W-22 nota.txt");
	    for (int i = 0; i < 200 && !Files.exists(copy); i++) Thread.sleep(50);
	    assertEquals("Entregar por la tarde.", Files.readString(copy));
	    // Eliminar and Sí: its row, its FILES entry and the server's file go, read once the program's connection is closed.
	    EventQueue.invokeAndWait(() -> invoices.vatReport.getTable().grid.setRowSelectionInterval(0, 0));
	    click(invoices.vatReport.createPanel(), "Eliminar");
	    javax.swing.JOptionPane question = DesktopStartTest.find(javax.swing.JOptionPane.class);
	    EventQueue.invokeAndWait(() -> question.setValue("S\u00ed"));
	    Path stored = serverHome.resolve("files").resolve("GESTMAILS_2026_1").resolve(code.get(0));
	    for (int i = 0; i < 200 && Files.exists(stored); i++) Thread.sleep(50);
	    program.getConnection().close();
	    assertFalse(Files.exists(stored));
	    assertEquals(List.of(), TestServer.rows(web, "SELECT FILE FROM DOCIVAREP WHERE ANYO=? AND SERIE=? AND NUMERO=?", 2026, "W", 22));
	    assertEquals(List.of(), TestServer.rows(web, "SELECT CODE FROM FILES WHERE CODE=?", Integer.valueOf(code.get(0))));
	    assertFalse(Files.exists(home.resolve("files")));
	} finally {
	    System.setProperties(settings);
	    EventQueue.invokeAndWait(() -> {
		for (Window w : Window.getWindows()) w.dispose();
	    });
	}
    }

    /** The program started next logs in to the in-process BD4 server, which runs the program's procedures. */
    private static void asClientOfTheServer() throws Exception {
	DatabaseServer.registerProcedures();
	String data = System.getProperty("security.data");
	System.setProperty(BaseMenu.SERVER_SETTING, "127.0.0.1:" + TestServer.get().getPort());
	System.setProperty("security.data", data);
    }

    /** Presses the button of the text among the components, leaving the dialog it opens to the test. */
    static void click(java.awt.Container within, String text) throws Exception {
	List<JButton> buttons = new java.util.ArrayList<>();
	DesktopStartTest.onEdt(() -> {
	    DesktopStartTest.collect(within, JButton.class, buttons);
	    return null;
	});
	for (JButton b : buttons) if (b.getText().equals(text)) EventQueue.invokeLater(b::doClick);
    }
}
