/*
 * Three tests build a year database with CompanyCreationTest, register the procedures and drive
 * windows made by ReleaseMenuCatalog. Data goes from the form panels (newRecord, set, save) into
 * the contract tables. The preview is rendered to a temporary PDF whose text is checked, the
 * invoicing and parts jobs run when their dialogs are accepted, and the results are read back by
 * SQL as comma-joined rows. The last two tests type into real Swing fields, so they are skipped
 * without a display, and the third disposes every window and closes the menu's connection in a
 * finally block.
 */
package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.awt.Window;

import java.io.File;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.Test;

import lib.util.XDate;

/**
 * A contract saved from its window with no representative, no customer invoiced and empty discounts: the invoicing
 * preview lists it, the contracts' invoicing (PRO_CONTRATOSFACTURAR) makes its delivery note and the generation of
 * parts (PRO_CONTRATOSPARTES) the job of its action. A contract of a customer with a representative but no commission
 * line of its own is saved with the representative's rate, previewed on the letter series typed in the preview's window, and
 * billed with that rate. In the preview's and the invoicing's windows opened from the menu, the names follow the codes
 * typed as the user leaves them.
 */
class ContractBillingJobTest {

    @Test
    void aContractWithoutRepresentativeIsPreviewedBilledAndGetsItsJob() throws Exception {
	Connection year = CompanyCreationTest.year("GESTCTOFAC");
	ProcedureRegistry2.registerProcedures();
	try (Statement st = year.createStatement()) {
	    st.executeUpdate("INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF) VALUES ('C',7,'OBRAS DEL NORTE SL')");
	    // The three discounts are stored as NULL, so saving and billing have to cope with empty
	    // discounts.
	    st.executeUpdate("INSERT INTO CLIENTES (CODIGO,TIPO,MONEDA,IVA,FORMAPAGO,PDTSERV,PDTFACT,PAGOSPDT,DTOCOM,DTOESP,DTOPPAG) VALUES (7,'C',1,TRUE,2,0,0,0,NULL,NULL,NULL)");
	    st.executeUpdate("INSERT INTO FORMASPAGO (CODIGO,NOMBRE) VALUES (2,'RECIBO A 30 DÍAS')");
	    st.executeUpdate("INSERT INTO ARTICULOS (CODIGO,NOMBRE,TIPOIVA,COSTEBRUTO,COSTEFIJO) VALUES ('MANT','MANTENIMIENTO',1,0,0)");
	    st.executeUpdate("INSERT INTO DEPARTAMENTOS (CODIGO,NOMBRE) VALUES ('T1','TALLER')");
	}
	year.commit();
	// Every call except hasModule is passed by reflection to this context.
	AppContext2 granted = CompanyCreationTest.context(year, true);
	// The company has no module of representatives: the window hides the field.
	AppContext2 context = (AppContext2) Proxy.newProxyInstance(AppContext2.class.getClassLoader(), new Class<?>[] { AppContext2.class },
		(proxy, method, args) -> method.getName().equals("hasModule") ? Boolean.FALSE : method.invoke(granted, args));
	ReleaseMenuCatalog catalog = new ReleaseMenuCatalog();
	// The form and the preview get ManagementParams, and the jobs get AccountingParams.
	ContractForm window = (ContractForm) catalog.create("FRM_CONTRATOS", context, new ManagementParams(year));
	window.contractPanel.newRecord();
	window.contractPanel.getRow().set("CODIGO", 1);
	window.contractPanel.getRow().set("CLIENTE", 7);
	window.contractPanel.getRow().set("VENSERIE", "V");
	window.contractPanel.getRow().set("PERIODO", 1);
	window.contractPanel.getRow().set("FECHAINI", new XDate(20260301));
	window.contractPanel.getRow().set("DTOCOM", null);
	window.contractPanel.save();
	window.lines.newRecord();
	window.lines.getRow().set("ARTICULO", "MANT");
	window.lines.getRow().set("UNIDADES", BigDecimal.ONE);
	window.lines.getRow().set("PRECIO", new BigDecimal("100"));
	window.lines.save();
	window.actions.newRecord();
	window.actions.getRow().set("FECHAINI", new XDate(20260310));
	window.actions.getRow().set("DEPARTAMENTO", "T1");
	window.actions.getRow().set("PERIODO", 6);
	window.actions.getRow().set("TIPO", "T");
	window.actions.getRow().set("DESCRIP", "Revisión de la caldera");
	window.actions.save();
	// All three are null: there is no customer invoiced, no representative and no commercial
	// discount.
	assertEquals(List.of("null,null,null"), CompanyCreationTest.rows(year, "SELECT CFACTURAR,REPRESENTANTE,DTOCOM FROM CONTRATOS"));

	ReportJob preview = (ReportJob) catalog.create("INF_CONTRATOSFACTURAR", context, new ManagementParams(year));
	DataRow params = preview.frame.getParams();
	params.set("FECHA", new XDate(20260331));
	params.set("FECHADOC", new XDate(20260331));
	JobRunner runner = new JobRunner(preview, params);
	File file = File.createTempFile("previo", ".pdf");
	// The pages are written to the temporary PDF, and get(0) takes the first page's text.
	String text = CompanyCreationTest.pdfPages(runner, runner.collectPages(null, preview.createPrintable(runner.getPageArea(), year, params)), file).get(0);
	file.delete();
	// The expected €100,00 is the single line's 1 × 100, with no discount applied.
	assertTrue(text.contains("OBRAS DEL NORTE SL") && text.contains("Total facturación:€100,00"), text);

	ContractBillingJob billing = (ContractBillingJob) catalog.create("PRO_CONTRATOSFACTURAR", context, new AccountingParams(year));
	billing.dialog.getParams().set("FECHA", new XDate(20260331));
	billing.dialog.getParams().set("FECHADOC", new XDate(20260331));
	billing.dialog.accept();
	// The delivery note uses the contract's series V and customer 7, and its total of 100.00 is 1
	// × 100 with the empty discounts adding nothing.
	assertEquals(List.of("V,7,100.00"), CompanyCreationTest.rows(year, "SELECT SERIE,CLIENTE,TOTALBARAN FROM VENALBARANES"));
	// CONTRATOS_FACHASTA gives each line's billed-up-to date, which after billing is the FECHA of
	// 31-03-2026.
	assertEquals(List.of("1,31-03-2026"), CompanyCreationTest.rows(year, "SELECT LINEA,H.FACHASTA FROM CTOSLIN,CONTRATOS_FACHASTA (CONTRATO,LINEA) H"));

	ContractPartsJob parts = (ContractPartsJob) catalog.create("PRO_CONTRATOSPARTES", context, new AccountingParams(year));
	parts.dialog.getParams().set("FECHA", new XDate(20260331));
	parts.dialog.accept();
	// The job takes the action's department and description, and the customer comes from the
	// contract.
	assertEquals(List.of("T1,7,Revisión de la caldera"), CompanyCreationTest.rows(year, "SELECT DEPARTAMENTO,CLIENTE,DESCRIP FROM TRABAJOS"));
	// The parts row records the action's own date, 10-03-2026, not the job's FECHA of 31 March.
	assertEquals(List.of("1,10-03-2026"), CompanyCreationTest.rows(year, "SELECT LINEA,FECHA FROM CTOSPARTES"));
	year.close();
	CompanyCreationTest.main.close();
    }

    @Test
    void aContractOfACustomerWithoutACommissionLineIsSavedPreviewedOnALetterSeriesAndBilled() throws Exception {
	// The test types into Swing components, so it is skipped when the JVM is headless.
	assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
	Connection year = CompanyCreationTest.year("GESTCTOREP");
	ProcedureRegistry2.registerProcedures();
	// Representative 3 at 5 % and its customer 21, typed in their windows; the customer has no commission line.
	RepCommissionDialogTest.typed(year, 3, "ANA RUIZ", "5");
	CustomerCardTest.typed(year, 21, "CONSTRUCCIONES ALBA SL", 3);
	ReleaseMenuCatalog catalog = new ReleaseMenuCatalog();
	ContractForm window = (ContractForm) catalog.create("FRM_CONTRATOS", QuoteWindowTest.context(year), new ManagementParams(year));
	// This is called before contractPanel.client is typed into below.
	window.prepareForms();
	window.contractPanel.newRecord();
	window.contractPanel.getRow().set("CODIGO", 1);
	// The code is typed into the client field rather than set in the row. The assertion 21,3,5.00
	// shows that the customer's representative 3 and the representative's 5 % are filled in on the
	// contract.
	DesktopStartTest.type(window.contractPanel.client, 21);
	window.contractPanel.getRow().set("VENSERIE", "V");
	window.contractPanel.getRow().set("PERIODO", 1);
	window.contractPanel.getRow().set("FECHAINI", new XDate(20260301));
	window.contractPanel.save();
	window.lines.newRecord();
	window.lines.getRow().set("NOMBRE", "Mantenimiento mensual");
	window.lines.getRow().set("UNIDADES", BigDecimal.ONE);
	window.lines.getRow().set("PRECIO", new BigDecimal("100"));
	window.lines.save();
	assertEquals(List.of("21,3,5.00"), CompanyCreationTest.rows(year, "SELECT CLIENTE,REPRESENTANTE,COMISION FROM CONTRATOS"));

	// The preview's window: the series typed is letters, the date of the notes is left as it starts (today).
	ReportJob preview = (ReportJob) catalog.create("INF_CONTRATOSFACTURAR", CustomerCardTest.context(year), new ManagementParams(year));
	DataRow params = preview.frame.getParams();
	// getField is cast to a text component so that the series can be typed as the user would.
	DesktopStartTest.type((javax.swing.text.JTextComponent) params.getField("VENSERIE"), "V");
	params.set("FECHA", new XDate(20260331));
	// FECHADOC is never set here; the check only requires the window to start with a value.
	assertTrue(params.getValue("FECHADOC") != null);
	File file = File.createTempFile("previo", ".pdf");
	// This pdfPages overload takes the job itself, and all pages are joined so that the name and
	// the total can appear on any page.
	String text = String.join("\n", CompanyCreationTest.pdfPages(preview, params, year, file));
	file.delete();
	assertTrue(text.contains("CONSTRUCCIONES ALBA SL") && text.contains("Total facturación:€100,00"), text);

	ContractBillingJob billing = (ContractBillingJob) catalog.create("PRO_CONTRATOSFACTURAR", CustomerCardTest.context(year), new AccountingParams(year));
	billing.dialog.getParams().set("FECHA", new XDate(20260331));
	// Unlike the first test, the dialog's FECHADOC is left as it starts.
	billing.dialog.accept();
	// The delivery note carries the contract's representative 3 and commission 5.00, and its total
	// is 100.00.
	assertEquals(List.of("V,21,3,5.00,100.00"), CompanyCreationTest.rows(year, "SELECT SERIE,CLIENTE,REPRESENTANTE,COMISION,TOTALBARAN FROM VENALBARANES"));
	year.close();
	CompanyCreationTest.main.close();
    }

    @Test
    void theBillingWindowsNamesFollowTheCodesTyped() throws Exception {
	assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
	MenuWindowsTest.companyWithFirstYear("GESTCTONOMBRES");
	EmpresaMenu menu = DesktopStartTest.started("GESTCTONOMBRES");
	try {
	    // Customer 7 typed in its card, then in the preview's window (a JobFrame) and left.
	    DesktopStartTest.saved(DesktopStartTest.open(menu, "FRM_CLIENTES", OrderLinesForm.class).linesTable, 7, "Obras del Norte SL");
	    DataRow preview = DesktopStartTest.open(menu, "INF_CONTRATOSFACTURAR", ContractPreviewFrame.class).getParams();
	    // onEdt runs the typing on the event dispatch thread and returns the name that the lookup
	    // put into C.NOMBRE.
	    assertEquals("Obras del Norte SL", DesktopStartTest.onEdt(() -> {
		DesktopStartTest.type((javax.swing.text.JTextComponent) preview.getField("CLIENTE"), 7);
		return preview.getValue("C.NOMBRE");
	    }));
	    // In the invoicing's window (a BaseDialog) customer 7, then 99 (none), and series V typed and left.
	    ContractBillingJob.Options billing = DesktopStartTest.open(menu, "PRO_CONTRATOSFACTURAR", ContractBillingJob.Options.class);
	    // The three expected texts are customer 7's name, an empty name after typing 99, which has
	    // no customer, and the name of series V.
	    assertEquals(List.of("Obras del Norte SL", "", "Ventas"), DesktopStartTest.onEdt(() -> {
		DesktopStartTest.type(billing.customer, 7);
		String known = billing.customerName.getText();
		DesktopStartTest.type(billing.customer, 99);
		DesktopStartTest.type(billing.series, "V");
		return List.of(known, billing.customerName.getText(), billing.seriesName.getText());
	    }));
	} finally {
	    // Windows are disposed on the event dispatch thread and invokeAndWait waits for that, so
	    // the connection is closed only after they are gone.
	    EventQueue.invokeAndWait(() -> {
		for (Window w : Window.getWindows()) w.dispose();
	    });
	    // The connection is closed only when the started menu holds one.
	    if (menu.getConnection() != null) menu.getConnection().close();
	}
    }
}
