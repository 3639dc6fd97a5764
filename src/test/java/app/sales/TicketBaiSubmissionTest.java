package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.security.KeyStore;
import java.sql.Connection;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.Test;

import bd4.jdbc.XDriver;
import lib.util.XArray;
import lib.util.XDate;
import stubs.TaxAgencyStandIn;

/**
 * A ticket of the till of a TicketBAI company (a year made by GEST_CREAR_EMPRESA, its TicketBAI
 * address EMPRESAS.TBAIALTA pointing at the tax agency stand-in), closed at the till, is signed and
 * queued in TBAITPV, sent by the tax submission batch (TRIB_RUN), and keeps its TicketBAI code and the answer; so does an
 * invoice of a delivery note typed in its window, which then opens in the invoice window and prints its code and QR.
 */
class TicketBaiSubmissionTest {

    @Test
    void aQueuedTicketIsSentByTheBatchAndAccepted() throws Exception {
	SSLContext before = SSLContext.getDefault();
	try (TaxAgencyStandIn agency = new TaxAgencyStandIn(); Connection year = CompanyCreationTest.year("GESTTBAI")) {
	    // The TicketBAI address is reached through the default SSL context: it trusts the stand-in.
	    KeyStore store = KeyStore.getInstance("PKCS12");
	    try (InputStream in = new FileInputStream(agency.trustStore())) {
		store.load(in, TaxAgencyStandIn.PASSWORD.toCharArray());
	    }
	    TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
	    trust.init(store);
	    SSLContext context = SSLContext.getInstance("TLS");
	    context.init(null, trust.getTrustManagers(), null);
	    SSLContext.setDefault(context);
	    XDriver.addProcedure("TBAI_TPVRUN", TbaiQueueProcessor.class);
	    CompanyCreationTest.execute(CompanyCreationTest.main, "UPDATE EMPRESAS SET DNICIF=?,CODPAIS=?,TRIBCONFIG=2,TBAIALTA=? WHERE CODIGO=1",
		    "B11111111", "ES", "https://" + agency.host() + "/tbai/alta");
	    CompanyCreationTest.main.commit();
	    CompanyCreationTest.execute(year, "INSERT INTO PARKEYSTORE (CODIGO,SELLOBD4,KEYSTORE,PASSWD,PASSWSIG) VALUES (1,FALSE,?,?,TRUE)",
		    Files.readAllBytes(agency.trustStore().toPath()), TaxAgencyStandIn.PASSWORD.getBytes("UTF-8"));
	    // Ticket 7 of the year's till 1 (series T), closed at the till: signed and queued in TBAITPV.
	    CompanyCreationTest.execute(year, "UPDATE CAJASPV SET IVASFAC=IVASTIC WHERE ALMACEN=1 AND NUMERO=1");
	    VerifactuTicketTest.closeTicket(year, 7);
	    assertEquals(List.of("7"), CompanyCreationTest.rows(year, "SELECT CODIGO FROM TBAITPV WHERE XMLRES=NULL"));
	    // A customer typed in his card, and his delivery note typed in its window and invoiced from it (2026-V.1, on the
	    // note's date), its VAT record pending: the batch signs and sends it too.
	    CompanyCreationTest.execute(year, "UPDATE IVASREP SET TIPOFAC=?,TIPOPER=?,TIPOREG=? WHERE CODIGO=?", "N", "N", "V", "V");
	    BaseForm card = new OrderLinesForm(CustomerCardTest.context(year), new ManagementParams(year)).linesTable;
	    card.newRecord();
	    card.getRow().set("CODIGO", 7);
	    for (String[] value : new String[][] { { "NOMBREF", "OBRAS DEL NORTE SL" }, { "DNICIF", "B22222222" }, { "CODPAIS", "ES" },
		    { "CPOSTAL", "48001" }, { "DOMICILIO", "Calle Mayor 1" } })
		card.getRow().set(value[0], value[1]);
	    card.save();
	    SalesDeliveryNotesWindow notes = new SalesDeliveryNotesWindow(CustomerCardTest.context(year), new ManagementParams(year));
	    notes.header.newRecord();
	    notes.header.year.setObject(2026);
	    notes.header.series.setObject("V");
	    notes.header.customer.setObject(7);
	    notes.header.refreshLookups();
	    notes.header.issueDate.setObject(new XDate(20260315));
	    notes.header.save();
	    notes.lines.newRecord();
	    notes.lines.lineRef.setObject(1);
	    notes.lines.articleCode.setObject("1");
	    notes.lines.unitsField.setObject(new BigDecimal(10));
	    notes.lines.price.setObject(new BigDecimal("2"));
	    notes.lines.taxHandler.setObject(1);
	    notes.lines.save();
	    notes.header.invoice();
	    // Opened in the invoice window, with its TicketBAI tabs (the send and the cancellation); printed before the send
	    // (INF_VENFACPRN, as the window's print dialog asks it), it is a draft.
	    InvoiceWindow invoices = (InvoiceWindow) new ReleaseMenuCatalog().create("FRM_VENFACTURAS", CompanyCreationTest.context(year, true),
		    new ManagementParams(year));
	    invoices.prepareForms();
	    assertTrue(invoices.invoiceList.load(2026, "V", 1));
	    ReportJob print = (ReportJob) new ReleaseMenuCatalog().create("INF_VENFACPRN", CompanyCreationTest.context(year, true),
		    new ManagementParams(year));
	    SalesInvoiceView shown = invoices.invoiceList;
	    DataRow key = new DataRow("ANYO", "SERIE", "NUMERO", "NUMCOPIAS", "FORMATO");
	    Object[] values = { shown.year.getObject(), shown.series.getObject(), shown.number.getObject(), shown.copies.getObject(), shown.format.getObject() };
	    for (int i = 0; i < values.length; i++) key.set(i + 1, values[i]);
	    assertTrue(InvoicePrintTest.document(print, year, key).contains("BORRADOR"));
	    year.commit();

	    File home = Files.createTempDirectory("trib").toFile();
	    System.setProperty("security.home", home.getPath());
	    new TaxSubmission().execute(new XArray());
	    assertTrue(Files.readString(new File(home, "trib.log").toPath()).contains("GESTTBAI_2026_1;tbai;certificado"));
	    List<String> sent = List.of();
	    for (int i = 0; i < 600 && sent.isEmpty(); i++) {
		Thread.sleep(100);
		sent = CompanyCreationTest.rows(year, "SELECT TBAI FROM TBAITPV WHERE CODIGO=7 AND XMLRES<>NULL");
	    }
	    assertEquals(1, sent.size());
	    assertTrue(sent.get(0).startsWith("TBAI-B11111111-150326-"), sent.get(0));
	    List<String> invoice = CompanyCreationTest.rows(year, "SELECT ENVIO,TBAI FROM TBAIFAC WHERE ANYO=2026 AND SERIE='V' AND NUMERO=1 AND XMLRES<>NULL");
	    assertEquals(1, invoice.size());
	    assertTrue(invoice.get(0).startsWith("1,TBAI-B11111111-150326-"), invoice.get(0));
	    assertEquals(List.of(), CompanyCreationTest.rows(year, "SELECT NUMERO FROM IVAREP WHERE TRIBPDTENV=TRUE"));
	    // Sent, it prints its TicketBAI identifier under its QR.
	    String page = InvoicePrintTest.document(print, year, key);
	    assertTrue(page.contains(invoice.get(0).substring(2)) && page.contains("24,20") && !page.contains("BORRADOR"), page);
	} finally {
	    SSLContext.setDefault(before);
	    System.clearProperty("security.home");
	}
    }
}
