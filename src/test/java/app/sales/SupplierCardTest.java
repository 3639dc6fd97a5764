package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import bd4.jdbc.EngineConnection;
import lib.util.XDate;

/**
 * The suppliers' card (FRM_PROVEEDORES): a supplier is stored as a CONTACTOS row of type P together
 * with its PROVEEDORES row, which takes the payment method and discounts of its supplier type and no pending payments; the
 * card prints it alone; the suppliers' inquiry shows it, keeps its classification and lists its invoices with their delivery notes;
 * opened from the menu, the inquiry shows the first supplier and closes without a warning; Buscar in its pending
 * payments lists the supplier's pending payments alone; a card read after another of another type keeps its own
 * discounts when its unchanged type is left and saved.
 */
class SupplierCardTest {

    @Test
    void aSupplierIsStoredWithItsOwnRow() throws Exception {
	CompanyCreationTest.mainDatabase("GESTSUPPCARD");
	CompanyCreationTest.create(1);
	try (Connection year = new EngineConnection("jdbc:bd4://GESTSUPPCARD_2026_1", "DBA", "SQL"); Statement st = year.createStatement()) {
	    st.executeUpdate("INSERT INTO FORMASPAGO (CODIGO,NOMBRE) VALUES (2,'Contado')");
	    st.executeUpdate("DELETE FROM PROVEEDOREST WHERE CODIGO = 1");
	    st.executeUpdate("INSERT INTO PROVEEDOREST (CODIGO,NOMBRE,FORMAPAGO,DTOCOM) VALUES (1,'General',2,3)");
	    ProcedureRegistry2.registerProcedures();
	    ReportJob[] printed = new ReportJob[1];
	    SupplierForm window = new SupplierForm(CustomerCardTest.printing(year, printed), new AccountingParams(year));
	    BaseForm card = window.detailPanel;
	    for (int code : new int[] { 5, 4 }) {
		card.newRecord();
		card.getRow().set("CODIGO", code);
		card.getRow().set("NOMBREF", code == 4 ? "Maderas Sur" : "Hierros Norte");
		card.setValue("TPORTES", 1);
		card.save();
	    }
	    // Imprimir prints the card of the supplier shown alone ("FichasProveedores").
	    window.print();
	    String page = CompanyCreationTest.pdfPages(printed[0], printed[0].getFrame().getParams(), year, java.io.File.createTempFile("fichaspro", ".pdf")).get(0);
	    assertTrue(page.contains("4  Maderas Sur") && !page.contains("Hierros Norte"), page);
	    assertEquals(List.of("P,4,Maderas Sur"), CompanyCreationTest.rows(year, "SELECT TIPO,CODIGO,NOMBREF FROM CONTACTOS WHERE TIPO = 'P' AND CODIGO = 4"));
	    assertEquals(List.of("P,4,1,2,3.00,0.00"), CompanyCreationTest.rows(year, "SELECT TIPO,CODIGO,TIPOG,FORMAPAGO,DTOCOM,PAGOSPDT FROM PROVEEDORES WHERE CODIGO = 4"));
	    // The card's Menú opens "ProveedoresConsulta" on the supplier: its data, terms and classification.
	    SalesForm inquiry = (SalesForm) new ReleaseMenuCatalog().create("FRM_PROVEEDORESCONSULTA", CustomerCardTest.context(year), new ManagementParams(year));
	    DataRow key = new DataRow("CODIGO");
	    key.set("CODIGO", 4);
	    inquiry.onRecord(key);
	    assertEquals("Maderas Sur", inquiry.generalPanel.getRow().getValue("NOMBREF"));
	    st.executeUpdate("INSERT INTO TIPOSPRO (CODIGO,NOMBRE) VALUES ('MAD','Maderas')");
	    for (String type : new String[] { "XX", "MAD" }) {
		inquiry.classificationForm.newRecord();
		((TextField) inquiry.classificationForm.getRow().getField("TIPO")).setText(type);
		if (type.equals("XX")) assertEquals("Tipos", assertThrows(ValidationException.class, inquiry.classificationForm::save).getMessage());
		else inquiry.classificationForm.save();
	    }
	    assertEquals(List.of("4,MAD"), CompanyCreationTest.rows(year, "SELECT PROVEEDOR,TIPO FROM PROTIPOS"));
	    // Its invoices list; the invoice chosen lists its delivery notes.
	    st.executeUpdate("INSERT INTO COMFACTURAS (PROVEEDOR,FECHA,NUMERO) VALUES (4,'2026-02-01','F1')");
	    st.executeUpdate("INSERT INTO COMALBARANES (PROVEEDOR,FECHA,NUMERO,FACFECHA,FACNUMERO) VALUES (4,'2026-01-20','A1','2026-02-01','F1')");
	    inquiry.onRecord(key);
	    assertTrue(inquiry.invoicesPanel.getTable().select(inquiry.invoicesPanel.getTable().getRows().get(0)));
	    assertEquals("A1", inquiry.deliveryNoteTab.getTable().getRows().get(0).getValue("NUMERO"));
	}
	CompanyCreationTest.main.close();
    }

    @Test
    void theInquiryOpensFromTheMenuOnASupplierAndClosesWithoutAWarning() throws Exception {
	assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
	MenuWindowsTest.companyWithFirstYear("GESTSUPPINQ");
	EmpresaMenu menu = DesktopStartTest.started("GESTSUPPINQ");
	try {
	    BaseForm card = DesktopStartTest.open(menu, "FRM_PROVEEDORES", SupplierForm.class).detailPanel;
	    DesktopStartTest.saved(card, 4, "Maderas Sur");
	    // The inquiry opens on the first supplier, not on the year's other contacts (its bank); closed, it warns of nothing.
	    SalesForm inquiry = DesktopStartTest.open(menu, "FRM_PROVEEDORESCONSULTA", SalesForm.class);
	    for (int i = 0; i < 40 && DesktopStartTest.onEdt(() -> !inquiry.isSelected()); i++) Thread.sleep(50);
	    assertEquals("Maderas Sur", DesktopStartTest.onEdt(() -> inquiry.generalPanel.getRow().getValue("NOMBREF")));
	    EventQueue.invokeLater(inquiry::doDefaultCloseAction);
	    List<JOptionPane> warnings = new ArrayList<>();
	    for (int i = 0; i < 20 && warnings.isEmpty(); i++) {
		Thread.sleep(50);
		DesktopStartTest.onEdt(() -> {
		    for (Window w : Window.getWindows()) if (w.isShowing() && w instanceof JDialog d) DesktopStartTest.collect(d.getContentPane(), JOptionPane.class, warnings);
		    return null;
		});
	    }
	    assertTrue(inquiry.isClosed());
	    assertEquals(List.of(), warnings.stream().map(JOptionPane::getMessage).toList());
	} finally {
	    EventQueue.invokeAndWait(() -> {
		for (Window w : Window.getWindows()) w.dispose();
	    });
	    if (menu.getConnection() != null) menu.getConnection().close();
	}
    }

    @Test
    void theSearchOfThePendingPaymentsListsThePendingOnesAlone() throws Exception {
	assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
	MenuWindowsTest.companyWithFirstYear("GESTSUPPPEND");
	EmpresaMenu menu = DesktopStartTest.started("GESTSUPPPEND");
	try (Connection check = new EngineConnection("jdbc:bd4://GESTSUPPPEND_2026_1", "DBA", "SQL")) {
	    DesktopStartTest.saved(DesktopStartTest.open(menu, "FRM_PROVEEDORES", SupplierForm.class).detailPanel, 4, "Maderas Sur");
	    // Payments 1 and 2 typed in the payments' window go in a payment order of the bank 1, which pays them; payment 3 stays pending.
	    payment(menu, "FP-1");
	    payment(menu, "FP-2");
	    EventQueue.invokeLater(() -> {
		try {
		    menu.openProgram("PRO_ORDENESPAGOREALIZAR");
		} catch (Exception e) {
		    throw new IllegalStateException(e);
		}
	    });
	    DialogWindow chosen = DesktopStartTest.find(DialogWindow.class);
	    EventQueue.invokeLater(() -> chosen.runTask(chosen::accept));
	    PaymentOrderPanel2 order = DesktopStartTest.find(PaymentOrderPanel2.class);
	    DesktopStartTest.onEdt(() -> {
		order.chargeDate.setObject(new XDate(20260410));
		DesktopStartTest.type(order.bankField, 1);
		order.calculate();
		order.dispose();
		return null;
	    });
	    for (int i = 0; i < 200 && !CompanyCreationTest.rows(check, "SELECT CODIGO FROM PAGOS WHERE SITUACION='0'").isEmpty(); i++) Thread.sleep(50);
	    payment(menu, "FP-3");
	    assertEquals(List.of("1,2", "2,2", "3,0"), CompanyCreationTest.rows(check, "SELECT CODIGO,SITUACION FROM PAGOS"));
	    // A click into the grid of the tab "Pagos pendientes" of the supplier shown, then Buscar: the list keeps to the grid's payments.
	    SalesForm inquiry = DesktopStartTest.open(menu, "FRM_PROVEEDORESCONSULTA", SalesForm.class);
	    CobrosTable grid = inquiry.pendingPaymentsForm.getTable();
	    for (int i = 0; i < 100 && DesktopStartTest.onEdt(() -> inquiry.currentForm() != inquiry.pendingPaymentsForm); i++) {
		Thread.sleep(50);
		DesktopStartTest.onEdt(() -> {
		    for (java.awt.Component c = grid; c != null; c = c.getParent()) if (c.getParent() instanceof JTabbedPane tabs) tabs.setSelectedComponent(c);
		    return grid.grid.requestFocusInWindow();
		});
	    }
	    assertEquals(List.of(3), DesktopStartTest.onEdt(() -> grid.getRows().stream().map(r -> r.getValue("CODIGO")).toList()));
	    EventQueue.invokeLater(inquiry.searchButton::doClick);
	    TableDefinition list = DesktopStartTest.find(TableDefinition.class);
	    assertEquals(List.of(3), DesktopStartTest.onEdt(() -> list.getRows().stream().map(r -> r.getValue("CODIGO")).toList()));
	    EventQueue.invokeAndWait(() -> SwingUtilities.getWindowAncestor(list).dispose());
	} finally {
	    DesktopStartTest.close(menu);
	}
    }

    @Test
    void aCardReadAfterAnotherOfAnotherTypeKeepsItsOwnTermsAndAsksToSaveATypedOne() throws Exception {
	assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
	MenuWindowsTest.companyWithFirstYear("GESTSUPPTERMS");
	EmpresaMenu menu = DesktopStartTest.started("GESTSUPPTERMS");
	try (Connection check = new EngineConnection("jdbc:bd4://" + menu.getDatabase(), "DBA", "SQL")) {
	    // Supplier type 2 with 6 / 1 / 2; supplier 5 of type 2, supplier 4 of type 1 with his own 4 / 3 / 1.5.
	    BaseForm types = DesktopStartTest.open(menu, "FRM_PROVEEDOREST", SupplierTypesForm.class).currentForm();
	    SupplierForm window = DesktopStartTest.open(menu, "FRM_PROVEEDORES", SupplierForm.class);
	    BaseForm card = window.detailPanel;
	    // The card's Tipo and discounts, as its type's lookup copies them.
	    DataRow terms = card.lookups.stream().filter(l -> l.table.equals("PROVEEDOREST")).findFirst().get().target;
	    TextField type = (TextField) terms.getField("CODIGO");
	    DesktopStartTest.onEdt(() -> {
		types.newRecord();
		types.getRow().set("CODIGO", 2);
		types.getRow().set("NOMBRE", "Importación");
		discounts(types.getRow(), "6", "1", "2");
		types.save();
		card.newRecord();
		card.getRow().set("CODIGO", 5);
		card.getRow().set("NOMBREF", "Hierros Norte");
		DesktopStartTest.type(type, 2);
		card.save();
		card.newRecord();
		card.getRow().set("CODIGO", 4);
		card.getRow().set("NOMBREF", "Maderas Sur");
		discounts(terms, "4", "3", "1.5");
		card.save();
		return null;
	    });
	    // Buscar picks 5, then 4; Tipo is left as it was, and Guardar: supplier 4 keeps his own discounts.
	    picked(window, 5);
	    picked(window, 4);
	    DesktopStartTest.onEdt(() -> {
		DesktopStartTest.type(type, 1);
		window.saveButton.doClick();
		return null;
	    });
	    assertEquals(List.of("1,4.00,3.00,1.50"), CompanyCreationTest.rows(check, "SELECT TIPOG,DTOCOM,DTOESP,DTOPPAG FROM PROVEEDORES WHERE CODIGO = 4"));
	    assertEquals(List.of("4.00", "3.00", "1.50"), DesktopStartTest.onEdt(() -> List.of("DTOCOM", "DTOESP", "DTOPPAG").stream()
		    .map(c -> String.valueOf(terms.getValue(c))).toList()));
	    // DTOCOM 6 typed on the card, and the window closed by its close box: it asks whether to save; Sí stores it.
	    EventQueue.invokeAndWait(() -> DesktopStartTest.type((TextField) terms.getField("DTOCOM"), new BigDecimal("6")));
	    EventQueue.invokeLater(window::doDefaultCloseAction);
	    JOptionPane question = DesktopStartTest.find(JOptionPane.class);
	    EventQueue.invokeAndWait(() -> {
		question.setValue("S\u00ed");
		SwingUtilities.getWindowAncestor(question).dispose();
	    });
	    for (int i = 0; i < 40 && !window.isClosed(); i++) Thread.sleep(50);
	    assertTrue(window.isClosed());
	    assertEquals(List.of("4,6.00"), CompanyCreationTest.rows(check, "SELECT CODIGO,DTOCOM FROM PROVEEDORES WHERE CODIGO = 4"));
	} finally {
	    DesktopStartTest.close(menu);
	}
    }

    /** Sets the commercial, special and prompt payment discounts of a supplier or his type. */
    private static void discounts(DataRow row, String... values) {
	for (int i = 0; i < values.length; i++) row.set(new String[] { "DTOCOM", "DTOESP", "DTOPPAG" }[i], new BigDecimal(values[i]));
    }

    /** Buscar in the window, and the record of the code picked in its list. */
    static void picked(BaseFrame window, int code) throws Exception {
	EventQueue.invokeLater(window.searchButton::doClick);
	TableDefinition list = DesktopStartTest.find(TableDefinition.class);
	EventQueue.invokeAndWait(() -> {
	    for (DataRow r : list.getRows()) if (Integer.valueOf(code).equals(r.getValue("CODIGO"))) list.select(r);
	    ((JDialog) SwingUtilities.getWindowAncestor(list)).getRootPane().getDefaultButton().doClick();
	});
	for (int i = 0; i < 40 && list.isShowing(); i++) Thread.sleep(50);
    }

    /** A payment of 80.25 to supplier 4, typed in the payments' window of the menu. */
    private static void payment(EmpresaMenu menu, String document) throws Exception {
	PaymentWindow window = DesktopStartTest.open(menu, "FRM_PAGOS", PaymentWindow.class);
	DesktopStartTest.onEdt(() -> {
	    BaseForm form = window.currentForm();
	    form.newRecord();
	    DesktopStartTest.type((TextField) form.getRow().getField("CONCOD"), 4);
	    form.getRow().set("DOCUMENTO", document);
	    form.getRow().set("FECHAVEN", new XDate(20260415));
	    form.getRow().set("IMPORTE", new BigDecimal("80.25"));
	    form.save();
	    return null;
	});
    }
}
