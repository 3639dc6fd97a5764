package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.junit.jupiter.api.Test;

import bd4.jdbc.XDriver;
import lib.util.SmtpSink;
import lib.util.XDate;
import stubs.TaxAgencyStandIn;

/**
 * The SII send (PRO_SIIENVIAR) in the main window of a company year on the SII, against the tax
 * agency stand-in (tax.host), with its mail typed in the VAT settings and its series in the issued series' window: the certificate saved in "Certificado digital" is used at once, the
 * two pending issued VAT records and a received one typed in its register are accepted, and one sent again as new is refused with the
 * agency's reason, which is mailed to the SII recipient.
 */
class SiiSendRunTest {

    @Test
    void pendingRecordsAreSentAndARefusalReported() throws Exception {
	assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
	try (TaxAgencyStandIn agency = new TaxAgencyStandIn(); SmtpSink mail = new SmtpSink()) {
	    System.setProperty("tax.host", agency.host());
	    System.setProperty("javax.net.ssl.trustStore", agency.trustStore().getPath());
	    System.setProperty("javax.net.ssl.trustStorePassword", TaxAgencyStandIn.PASSWORD);
	    System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
	    MenuWindowsTest.companyWithFirstYear("GESTSII");
	    XDriver.addProcedure("SII_RUN", SiiInvoiceSync.class);
	    try (Connection main = new bd4.jdbc.EngineConnection("jdbc:bd4://GESTSII", "DBA", "SQL")) {
		CompanyCreationTest.execute(main, "UPDATE EMPRESAS SET DNICIF=?,CODPAIS=?,TRIBCONFIG=? WHERE CODIGO=1", "B11111111", "ES", 3);
	    }
	    EmpresaMenu menu = DesktopStartTest.onEdt(() -> new EmpresaMenu("1", "GESTSII", "", "GEST_CREAR_EMPRESA", "GEST_CREAR_EJERCICIO"));
	    try {
		DesktopStartTest.login("DBA", "SQL");
		for (int i = 0; i < 400 && DesktopStartTest.onEdt(() -> menu.getJMenuBar() == null || menu.getJMenuBar().getMenuCount() < 2); i++)
		    Thread.sleep(50);
		Connection year = menu.getConnection();
		// The mail of the SII's messages is typed in the VAT settings (FRM_PARIVA), series A in its window (FRM_IVASREP).
		DesktopStartTest.onEdt(() -> {
		    BaseFrame settings = (BaseFrame) menu.createCatalog().create("FRM_PARIVA", menu, new AccountingParams(year));
		    settings.prepareForms();
		    DataRow row = settings.currentForm().getRow();
		    row.set("MAILFROM", "sii@empresa.es");
		    row.set("MAILTO", "admin@empresa.es");
		    row.set("MAILSMTP", "localhost");
		    row.set("MAILPORT", mail.port());
		    row.set("MAILTRUST", false);
		    settings.currentForm().save();
		    BaseFrame series = (BaseFrame) menu.createCatalog().create("FRM_IVASREP", menu, new AccountingParams(year));
		    series.prepareForms();
		    series.currentForm().getRow().set("CODIGO", "A");
		    series.currentForm().getRow().set("NOMBRE", "VENTAS");
		    series.currentForm().save();
		    return null;
		});
		CompanyCreationTest.execute(year, "INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF,DNICIF,CODPAIS,TIPONIF) VALUES ('C',71,?,?,?,1)",
			"CLIENTE UNO", "B22222222", "ES");
		// Two pending records of one VAT bracket each, the other brackets empty.
		for (int number = 1; number <= 2; number++)
		    CompanyCreationTest.insert(year, "INSERT INTO IVAREP (FECHAREG,FECHAOPE,ANYO,SERIE,NUMERO,CONTIP,CONCOD,CAMBIO,BASEEX,GASTOSF,"
			    + "IVABIM1,IVAPOR1,IVAIMP1,TRIBPDTENV) VALUES (?,?,2026,'A',?,'C',71,1,0,0,100,21,21,TRUE)", 20260315,
			    new XDate(20260315), number);
		// A received invoice of series C typed in the supported-VAT register (FRM_IVASOP).
		CompanyCreationTest.execute(year, "INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF,DNICIF,CODPAIS,TIPONIF) VALUES ('P',7,?,?,?,1)",
			"PROVEEDOR UNO", "B33333333", "ES");
		year.commit();
		DesktopStartTest.onEdt(() -> {
		    SupportedVatRegister received = (SupportedVatRegister) menu.createCatalog().create("FRM_IVASOP", menu, new AccountingParams(year));
		    received.prepareForms();
		    DataRow row = received.detailPanel.getRow();
		    for (Object[] value : new Object[][] { { "ANYO", 2026 }, { "SERIE", "C" }, { "NUMERO", 1 }, { "FECHAREG", new XDate(20260316) },
			    { "FECHADOC", new XDate(20260314) }, { "DOCUMENTO", "F-7" }, { "CONTIP", "P" }, { "CONCOD", 7 }, { "IVABIM1", new java.math.BigDecimal("50") },
			    { "IVAPOR1", new java.math.BigDecimal("21") }, { "IVAIMP1", new java.math.BigDecimal("10.50") } })
			row.set((String) value[0], value[1]);
		    received.detailPanel.save();
		    return null;
		});
		year.commit();
		// The certificate is saved in its window and taken up without reopening the year.
		DigitalCertificateConfig certificate = DesktopStartTest.onEdt(() -> (DigitalCertificateConfig) menu.createCatalog()
			.create("PRO_PARKEYSTORE", menu, new AccountingParams(year)));
		DesktopStartTest.onEdt(() -> {
		    certificate.nameField.setObject("empresa.p12");
		    certificate.keystoreField.setObject(Files.readAllBytes(agency.trustStore().toPath()));
		    certificate.passwordField.setObject(TaxAgencyStandIn.PASSWORD);
		    certificate.signCheck.setSelected(true);
		    certificate.dialog.save();
		    return null;
		});
		for (int i = 0; i < 100 && menu.getSigner() == null; i++) Thread.sleep(50);

		SiiSendFrame frame = DesktopStartTest.onEdt(() -> (SiiSendFrame) menu.createCatalog().create("PRO_SIIENVIAR", menu, new AccountingParams(year)));
		assertEquals("121.00", send(frame, 0));
		List<String> sent = waitFor(year, "SELECT NUMERO,ESTADO FROM SIIIVAREP ORDER BY NUMERO", 2);
		assertEquals(List.of("1,Correcto", "2,Correcto"), sent);
		for (int i = 0; i < 100 && frame.sending; i++) Thread.sleep(50);
		SiiSendFrame receivedFrame = DesktopStartTest.onEdt(() -> (SiiSendFrame) menu.createCatalog().create("PRO_SIIENVIAR", menu, new AccountingParams(year)));
		assertEquals("60.50", send(receivedFrame, 1));
		assertEquals(List.of("1,Correcto"), waitFor(year, "SELECT NUMERO,ESTADO FROM SIIIVASOP", 1));
		assertEquals(List.of(), CompanyCreationTest.rows(year, "SELECT NUMERO FROM IVAREP WHERE TRIBPDTENV=TRUE"));

		CompanyCreationTest.execute(year, "UPDATE IVAREP SET TRIBPDTENV=TRUE WHERE NUMERO=?", 1);
		year.commit();
		frame = DesktopStartTest.onEdt(() -> (SiiSendFrame) menu.createCatalog().create("PRO_SIIENVIAR", menu, new AccountingParams(year)));
		send(frame, 0);
		List<String> refused = waitFor(year, "SELECT NUMERO,OBSERV FROM SIIIVAREP WHERE ESTADO='Incorrecto'", 1);
		assertEquals(List.of("1,Registro de factura duplicado"), refused);
		String message = mail.sessions.poll(10, TimeUnit.SECONDS);
		assertTrue(message.contains("admin@empresa.es") && message.contains("duplicado"), message);
		for (int i = 0; i < 100 && frame.sending; i++) Thread.sleep(50);
		EventQueue.invokeAndWait(() -> {});
	    } finally {
		EventQueue.invokeAndWait(() -> {
		    for (Window w : Window.getWindows()) w.dispose();
		});
		if (menu.getConnection() != null) menu.getConnection().close();
	    }
	} finally {
	    System.clearProperty("tax.host");
	}
    }

    /**
     * Lists the pending records of series A of the tab of issued VAT (0), or of series C of the tab of received VAT (1) (first
     * Aceptar), then sends them all (second Aceptar, answered Sí); the invoice total listed for the first record is returned.
     */
    private static String send(SiiSendFrame frame, int tab) throws Exception {
	String total = DesktopStartTest.onEdt(() -> {
	    List<TabbedPane> tabs = new java.util.ArrayList<>();
	    DesktopStartTest.collect(frame.dialog.getContentPane(), TabbedPane.class, tabs);
	    tabs.get(0).setSelectedIndex(tab);
	    frame.dialog.getParams().set(tab == 0 ? "IVASREP" : "IVASSOP", tab == 0 ? "A" : "C");
	    frame.dialog.accept();
	    javax.swing.table.TableModel rows = (tab == 0 ? frame.repTable : frame.sopTable).grid.getModel();
	    return String.valueOf(rows.getValueAt(0, rows.getColumnCount() - 1));
	});
	EventQueue.invokeLater(() -> {
	    try {
		frame.dialog.accept();
	    } catch (Exception e) {
		throw new IllegalStateException(e);
	    }
	});
	for (int i = 0; i < 200; i++) {
	    Thread.sleep(50);
	    boolean[] answered = { false };
	    EventQueue.invokeAndWait(() -> {
		for (Window w : Window.getWindows())
		    if (w.isShowing() && w instanceof JDialog d && d.getContentPane().getComponentCount() > 0
			    && d.getContentPane().getComponent(0) instanceof JOptionPane pane) {
			pane.setValue(pane.getOptions()[0]);
			answered[0] = true;
		    }
	    });
	    if (answered[0]) break;
	}
	return total;
    }

    private static List<String> waitFor(Connection year, String sql, int count) throws Exception {
	List<String> rows = List.of();
	for (int i = 0; i < 300 && rows.size() < count; i++) {
	    Thread.sleep(50);
	    rows = CompanyCreationTest.rows(year, sql);
	}
	return rows;
	}
}
