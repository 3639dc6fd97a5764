package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.sql.Connection;
import java.util.List;

import org.junit.jupiter.api.Test;

/** What a company's first year holds when the company menu makes it (GEST_CREAR_EMPRESA). */
class NewYearTest {

    @Test
    void theProgramsLookupsFindTheIndexesTheyAskFor() throws Exception {
	DatabaseServer.registerProcedures();
	try (Connection year = CompanyCreationTest.year("GESTNUEVO")) {
	    CompanyCreationTest.execute(year, "INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF,DNICIF) VALUES ('C',7,'Ana',?)", "12345678Z");
	    // XGET_CLIENTE reads CONTACTOS by (TIPO,DNICIF,CODIGO).
	    assertEquals(List.of("7"), CompanyCreationTest.rows(year, "CALL XGET_CLIENTE ('12345678Z')"));
	}
	CompanyCreationTest.main.close();
    }

    @Test
    void aCustomerAndAnArticleAreSavedWithTheDefaultsOfTheYear() throws Exception {
	try (Connection year = CompanyCreationTest.year("GESTNUEVOB")) {
	    ProcedureRegistry2.registerProcedures();
	    // The customer type 1 names payment method 1; the article takes VAT type 1, checked on save.
	    BaseForm card = new OrderLinesForm(CustomerCardTest.context(year), new ManagementParams(year)).linesTable;
	    card.newRecord();
	    card.getRow().set("CODIGO", 7);
	    card.getRow().set("NOMBREF", "Luis Gil");
	    card.save();
	    ArticleStockForm articles = (ArticleStockForm) new ReleaseMenuCatalog().create("FRM_ARTICULOS", CompanyCreationTest.context(year, true),
		    new ManagementParams(year));
	    articles.prepareForms();
	    articles.stockBlock.newRecord();
	    articles.stockBlock.getRow().set("CODIGO", "TOR");
	    articles.stockBlock.getRow().set("NOMBRE", "Tornillo");
	    articles.stockBlock.getRow().set("TIPOIVA", 1);
	    articles.stockBlock.getRow().set("PVENTA1", new java.math.BigDecimal("10"));
	    articles.stockBlock.save();
	    // The customer is billed in the accounting currency; the article keeps no fixed cost, the purchase decimals of the
	    // settings and its price with VAT.
	    assertEquals(List.of("1,1"), CompanyCreationTest.rows(year, "SELECT FORMAPAGO,MONEDA FROM CLIENTES WHERE CODIGO=7"));
	    assertEquals(List.of("0.00,4,12.10"), CompanyCreationTest.rows(year, "SELECT COSTEFIJO,ESCALAC,PVENTAIVA FROM ARTICULOS WHERE CODIGO='TOR'"));
	    assertEquals(List.of("21.00"), CompanyCreationTest.rows(year, "SELECT I.PORCENT FROM ARTICULOS,IVATIPOS I WHERE TIPOIVA=I.CODIGO AND CODIGO='TOR'"));
	    // A delivery note of the article, typed with only its customer, sells it at no cost.
	    SalesDeliveryNotesWindow notes = new SalesDeliveryNotesWindow(CustomerCardTest.context(year), new ManagementParams(year));
	    notes.header.newRecord();
	    notes.header.year.setObject(2026);
	    notes.header.series.setObject("V");
	    notes.header.customer.setObject(7);
	    notes.header.refreshLookups();
	    notes.header.save();
	    notes.lines.newRecord();
	    notes.lines.lineRef.setObject(1);
	    notes.lines.articleCode.setObject("TOR");
	    notes.lines.unitsField.setObject(new java.math.BigDecimal(3));
	    notes.lines.save();
	    assertEquals(List.of("TOR,0.0000"), CompanyCreationTest.rows(year, "SELECT ARTICULO,PCOSTE FROM VENALBLIN"));
	}
	CompanyCreationTest.main.close();
    }

    @Test
    void aNewYearStartsWithTheAccountsItsSettingsNameItsBalancesAndRatios() throws Exception {
	try (Connection year = CompanyCreationTest.year("GESTNUEVOC")) {
	    // The sales account of the series accumulates up to its group, the root.
	    assertEquals(List.of("7,null", "70,7", "700,70", "7000,700", "70000000,7000"),
		    CompanyCreationTest.rows(year, "SELECT CODIGO,CACUM FROM CUENTAS WHERE CODIGO>='7' AND CODIGO<'8' ORDER BY CODIGO"));
	    // Every account that a series, a VAT type or the cash settings name stands in the chart.
	    assertEquals(List.of("1", "2", "3", "4", "5"), CompanyCreationTest.rows(year,
		    "SELECT CODIGO FROM IVATIPOS,CUENTAS R,CUENTAS S WHERE CIVAR=R.CODIGO AND CIVAS=S.CODIGO ORDER BY CODIGO"));
	    assertEquals(List.of("57000000,Caja, euros"), CompanyCreationTest.rows(year, "SELECT C.CODIGO,C.NOMBRE FROM PARCYP,CUENTAS C WHERE CUENTACAJA=C.CODIGO"));
	    assertEquals(List.of("6", "7", "8"), CompanyCreationTest.rows(year, "SELECT CODIGO FROM BALANCES ORDER BY CODIGO"));
	    // Each ratio names epigraphs of the balances, which name accounts.
	    assertEquals(CompanyCreationTest.rows(year, "SELECT RATIO,CODIGO FROM RATIOSEPI ORDER BY RATIO,CODIGO"), CompanyCreationTest.rows(year,
		    "SELECT RATIO,CODIGO FROM RATIOSEPI,BALANEPI E WHERE BALANCE=E.BALANCE AND GRUPO=E.GRUPO AND EPIGRAFE=E.EPIGRAFE ORDER BY RATIO,CODIGO"));
	    assertEquals(List.of("6,1,B.VI"), CompanyCreationTest.rows(year, "SELECT BALANCE,GRUPO,EPIGRAFE FROM BALEPICU WHERE CUENTA='57'"));
	}
	CompanyCreationTest.main.close();
    }

    @Test
    void everyDocumentPrintsWithTheFormatItsSeriesNames() throws Exception {
	try (Connection year = CompanyCreationTest.year("GESTNUEVOD")) {
	    ProcedureRegistry2.registerProcedures();
	    AppContext2 context = CompanyCreationTest.context(year, true);
	    CompanyCreationTest.insert(year, "INSERT INTO TRASPASOS (ANYO,NUMERO,FECHA,ALMSAL,ALMENT) VALUES (2026,3,?,1,1)", 20260312);
	    CompanyCreationTest.execute(year, "INSERT INTO TRASPLIN (ANYO,NUMERO,LINEA,ARTICULO,UNIDADES,ALMSAL,ALMENT) VALUES (2026,3,1,'1',4,1,1)");
	    // The transfer note's print dialog offers format 1.
	    DataRow transfer = new DataRow("ANYO", "NUMERO", "FORMATO", "NUMCOPIAS");
	    for (Object[] value : new Object[][] { { "ANYO", 2026 }, { "NUMERO", 3 }, { "FORMATO", 1 }, { "NUMCOPIAS", 0 } }) transfer.set((String) value[0], value[1]);
	    String text = String.join("", CompanyCreationTest.pdfPages((ReportJob) new ReleaseMenuCatalog().create("INF_TraspasosFichas", context,
		    new ManagementParams(year)), transfer, year, File.createTempFile("traspaso", ".pdf")));
	    assertTrue(text.contains("TRASPASO") && text.contains("2026-3") && text.contains("Ferretería Ejemplo"), text);
	    // The delivery notes chosen in the pending-print window print with the format of their series.
	    CompanyCreationTest.insert(year, "INSERT INTO VENALBARANES (ANYO,SERIE,NUMERO,FECHA,CLIENTE,FORMAPAGO,MONEDA,DTOCOM,DTOESP,DTOPPAG,PORTES,EMBALAJES) "
		    + "VALUES (2026,'V',5,?,1,1,1,0,0,0,0,0)", 20260312);
	    CompanyCreationTest.execute(year, "INSERT INTO VENALBLIN (ANYO,SERIE,NUMERO,LINEA,NOMBRE,UNIDADES,PRECIO,DESCUENTO,TIPOIVA) VALUES (2026,'V',5,1,'Montaje',2,7.5,0,1)");
	    PendingPrintReport job = new PendingPrintReport(context, new ManagementParams(year), false);
	    DataRow notes = new DataRow("ALBPRN", "PDTFACT", "ANYO", "SERIE", "NUMINI", "NUMFIN", "CLIENTE", "FECHAINI", "FECHAFIN", "OBTENER");
	    notes.set("ANYO", 2026);
	    notes.set("SERIE", "V");
	    JobRunner runner = new JobRunner(job, notes);
	    ReportTemplate document = job.createDocument();
	    ReportSection2 sheet = document.createSheet(runner.getPageArea(), year, notes);
	    text = String.join("", CompanyCreationTest.pdfPages(runner, runner.collectPages(sheet, document.render(sheet.getBounds(), year, notes)),
		    File.createTempFile("albaran", ".pdf")));
	    assertTrue(text.contains("ALBARÁN") && text.contains("2026-V.5") && text.contains("Montaje"), text);
	    // A quote series made in its window prints with quote format 1.
	    BaseFrame series = (BaseFrame) new ReleaseMenuCatalog().create("FRM_PRESUPSERIES", context, new ManagementParams(year));
	    series.prepareForms();
	    series.currentForm().newRecord();
	    series.currentForm().getRow().set("CODIGO", "A");
	    series.currentForm().getRow().set("NOMBRE", "Obras");
	    series.currentForm().getRow().set("IVASERIE", "V");
	    series.currentForm().save();
	    // Each series, and each print window's default format 1, finds its format with its logo and letterhead.
	    for (String sql : new String[] { "SELECT F.NOMBRE FROM VENSERIES,FORVENALB F WHERE FORMATO=F.CODIGO", "SELECT F.NOMBRE FROM PRESUPSERIES,FORPRESUP F WHERE FORMATO=F.CODIGO",
		    "SELECT F.NOMBRE FROM VENPEDSER,FORVENPED F WHERE FORMATO=F.CODIGO",
		    "SELECT F.NOMBRE FROM IVASREP,FORVENFAC F WHERE CODIGO='V' AND FORMATO=F.CODIGO", "SELECT F.NOMBRE FROM FORPRESUP F,LOGOTIPOS L,MEMBRETES M WHERE F.LOGOTIPO=L.CODIGO AND F.MEMBRETE=M.CODIGO",
		    "SELECT F.NOMBRE FROM FORCOMOFER F,MEMBRETES M WHERE F.MEMBRETE=M.CODIGO", "SELECT F.NOMBRE FROM FORCOMFAC F,MEMBRETES M WHERE F.MEMBRETE=M.CODIGO", "SELECT F.NOMBRE FROM FORCOMPED F,LOGOTIPOS S WHERE F.LOGOFIRMA=S.CODIGO",
		    "SELECT NOMBRE FROM FORIVAREP", "SELECT NOMBRE FROM FORARTICETIQ", "SELECT NOMBRE FROM FORATBULTOS", "SELECT NOMBRE FROM FORTALONARIO" })
		assertEquals(List.of("Formato"), CompanyCreationTest.rows(year, sql), sql);
	}
	CompanyCreationTest.main.close();
    }

    @Test
    void theTillOfANewYearSellsInCashAndByCardAndIsClosed() throws Exception {
	DatabaseServer.registerProcedures();
	try (Connection year = CompanyCreationTest.year("GESTNUEVOE")) {
	    CompanyCreationTest.execute(year, "INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF) VALUES ('R',1,'ANA RUIZ')");
	    CompanyCreationTest.execute(year, "INSERT INTO REPRESENTANTES (TIPO,CODIGO) VALUES ('R',1)");
	    PosScreen screen = new PosScreen(CompanyCreationTest.context(year, true), new ManagementParams(year), 1, 1);
	    PosWindow frame = screen.frame;
	    frame.seller.setObject(1);
	    frame.prepareSave();
	    // Article 1 sold to the cash customer, as "Ticket directo - efectivo" and "Ticket directo - tarjeta" finish it.
	    SaleTicketDialog payment = new SaleTicketDialog(screen);
	    for (boolean card : new boolean[] { false, true }) {
		frame.enterLineMode();
		frame.setLineMode(true);
		PosTillDayTest.line(frame, "1", "1");
		payment.resetFields(card);
		payment.printTicket();
		assertTrue(payment.isAccepted());
	    }
	    assertEquals(List.of("1,13.92,null", "1,13.92,1"), CompanyCreationTest.rows(year, "SELECT CLIENTE,TOTAL,BANTARJETA FROM TICKETS ORDER BY CODIGO"));
	    // A receipt of 30.00 in "Cobros y pagos varios" from a customer typed in its card, which has no account.
	    CustomerCardTest.typed(year, 21, "CONSTRUCCIONES ALBA SL", 1);
	    CashMovementDialog movement = new CashMovementDialog(screen);
	    PosTillDayTest.accept(movement, () -> {
		movement.codigo.setObject(21);
		movement.getParams().set("IMPORTE", new java.math.BigDecimal("30.00"));
		movement.getParams().set("OBSERV", "Fianza");
	    });
	    // "Arqueo de caja": the cash taken out, no difference; the close posts the cash and the card to their accounts.
	    CashCountDialog count = new CashCountDialog(screen, 3, "Punto de venta");
	    PosTillDayTest.accept(count, () -> {
		List<DecimalField> amounts = new java.util.ArrayList<>();
		DesktopStartTest.collect(count.getContentPane(), DecimalField.class, amounts);
		// The amount withdrawn, typed as the user leaves the field.
		DecimalField withdrawn = amounts.stream().filter(DecimalField::isEnabled).findFirst().get();
		for (java.awt.event.FocusListener l : withdrawn.getFocusListeners()) l.focusGained(new java.awt.event.FocusEvent(withdrawn, java.awt.event.FocusEvent.FOCUS_GAINED));
		withdrawn.setObject(new java.math.BigDecimal("43.92"));
		for (java.awt.event.FocusListener l : withdrawn.getFocusListeners()) l.focusLost(new java.awt.event.FocusEvent(withdrawn, java.awt.event.FocusEvent.FOCUS_LOST));
	    });
	    // The cash to the cash account and the card to the card bank's, both from the cash customer's account; the receipt
	    // from till 1's account of miscellaneous collections and payments (CUENTACPV).
	    assertEquals(List.of("43000001,false,13.92,27", "43000001,false,13.92,28", "55500000,false,30.00,29", "57000000,true,13.92,27",
		    "57000000,true,30.00,29", "57200001,true,13.92,28"),
		    CompanyCreationTest.rows(year, "SELECT CUENTA,ESDEBE,VALOR,CONCEP FROM APUNTES WHERE CONCEP>=27 ORDER BY CUENTA,CONCEP"));
	    assertEquals(List.of("Partidas pendientes de aplicación"), CompanyCreationTest.rows(year, "SELECT C.NOMBRE FROM CAJASPV,CUENTAS C WHERE CUENTACPV=C.CODIGO"));
	}
	CompanyCreationTest.main.close();
    }
}
