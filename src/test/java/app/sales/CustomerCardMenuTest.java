package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.sql.Connection;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * The Menú of the customers' card (FRM_CLIENTES) in the main window (run under Xvfb): "Consulta de
 * clientes" opens the customer inquiry on the customer shown, and "Tarifa especial" offers a
 * customer without one to create it, then opens it; "Asignar tarifa a los pedidos pendientes" gives
 * the customer's pending orders its tariff, the inquiry's orders tab showing the order.
 */
class CustomerCardMenuTest {

    @Test
    void theCardsMenuOpensTheInquiryAndTheSpecialTariffOfTheCustomer() throws Exception {
	assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
	MenuWindowsTest.companyWithFirstYear("GESTCLIMENU");
	EmpresaMenu menu = DesktopStartTest.onEdt(() -> new EmpresaMenu("1", "GESTCLIMENU", "", "GEST_CREAR_EMPRESA", "GEST_CREAR_EJERCICIO"));
	try {
	    DesktopStartTest.login("DBA", "SQL");
	    for (int i = 0; i < 400 && DesktopStartTest.onEdt(() -> menu.getJMenuBar() == null || menu.getJMenuBar().getMenuCount() < 2); i++)
		Thread.sleep(50);
	    Connection year = menu.getConnection();
	    if (CompanyCreationTest.rows(year, "SELECT CODIGO FROM FORMASPAGO WHERE CODIGO = 1").isEmpty())
		CompanyCreationTest.execute(year, "UPDATE FORMASPAGO SET NOMBRE='Contado' WHERE CODIGO=1");
	    EventQueue.invokeLater(() -> menu.openForm("CLIENTES", null));
	    OrderLinesForm window = DesktopStartTest.frame(menu, OrderLinesForm.class);
	    CustomerForm card = window.linesTable;
	    DesktopStartTest.onEdt(() -> {
		card.newRecord();
		card.getRow().set("CODIGO", 7);
		card.getRow().set("NOMBREF", "Luis Gil");
		card.save();
		card.handleMenuChoice("Consulta de clientes");
		return null;
	    });
	    ContractWindow inquiry = DesktopStartTest.frame(menu, ContractWindow.class);
	    assertEquals("Luis Gil", DesktopStartTest.onEdt(() -> inquiry.linesTab.getRow().getValue("NOMBREF")));

	    // The card gives the new customer today as the date he came, so the contact listing, which hides the ones not
	    // registered on its date, lists him.
	    ContactListing listing = (ContactListing) menu.getReport("ContactosListado");
	    DataRow listed = listing.getFrame().getParams();
	    listed.set("CONTIP", "C");
	    java.io.File sheet = java.io.File.createTempFile("contactos", ".xlsx");
	    try (lib.io.XlsxFileOutput out = new lib.io.XlsxFileOutput(sheet)) {
		RowReader rows = listing.createRunner(null).createStreamWriter(out, year, listed);
		while (rows.nextRow())
		    ;
	    }
	    try (org.dhatim.fastexcel.reader.ReadableWorkbook book = new org.dhatim.fastexcel.reader.ReadableWorkbook(sheet)) {
		assertTrue(book.getFirstSheet().read().stream().anyMatch(r -> "Luis Gil".equals(r.getCellText(1))));
	    }

	    // "Consumo de artículos por cliente" lists what the customer shown bought of each article, and only his.
	    CompanyCreationTest.execute(year, "INSERT INTO ARTICULOS (CODIGO,NOMBRE) VALUES ('TOR10','TORNILLO 10 MM')");
	    for (Object[] note : new Object[][] { { 1, 7, 40 }, { 2, 8, 900 } }) {
		CompanyCreationTest.insert(year, "INSERT INTO VENALBARANES (FECHA,ANYO,SERIE,NUMERO,CLIENTE) VALUES (?,2026,'A',?,?)", 20260302, note[0], note[1]);
		CompanyCreationTest.insert(year, "INSERT INTO VENALBLIN (FECHA,ANYO,SERIE,NUMERO,LINEA,CLIENTE,ARTICULO,TIPOLIN,CAJAS,UNIDADES,PRECIO,DESCUENTO)"
			+ " VALUES (?,2026,'A',?,1,?,'TOR10','A',1,?,0.15,0)", 20260302, note[0], note[1], note[2]);
	    }
	    EventQueue.invokeLater(() -> menu.execute(() -> card.handleMenuChoice("Consumo de artículos por cliente")));
	    for (int i = 0; i < 200 && !DesktopStartTest.onEdt(() -> java.util.Arrays.stream(((javax.swing.JDesktopPane) menu.getContentPane().getComponent(0)).getAllFrames())
		    .anyMatch(f -> "Consumo de artículos por cliente".equals(f.getTitle()) && !(f instanceof JobFrame))); i++)
		Thread.sleep(50);
	    ReportJob consumption = menu.getReport("ClientesConsumo");
	    DataRow options = consumption.getFrame().getSessionState();
	    options.set("CLIENTE", 7);
	    String text = CompanyCreationTest.pdfPages(consumption, options, year, java.io.File.createTempFile("consumo", ".pdf")).get(0);
	    assertTrue(text.contains("TOR10") && text.contains("40,00") && !text.contains("900"), text);

	    EventQueue.invokeLater(() -> menu.execute(() -> card.handleMenuChoice("Tarifa especial")));
	    JOptionPane question = DesktopStartTest.find(JOptionPane.class);
	    EventQueue.invokeAndWait(() -> {
		question.setValue("S\u00ed");
		SwingUtilities.getWindowAncestor(question).dispose();
	    });
	    SpecialTariffWindow tariff = DesktopStartTest.frame(menu, SpecialTariffWindow.class);
	    assertEquals(List.of("7,Luis Gil"), CompanyCreationTest.rows(year, "SELECT CODIGO,NOMBRE FROM TARIFAS"));
	    assertEquals("7", DesktopStartTest.onEdt(() -> tariff.currentForm().getRow().getValue("CODIGO")));

	    // A pending order of the customer takes the tariff the customer has now.
	    EventQueue.invokeLater(() -> menu.openForm("VENPEDIDOS", null));
	    OrderContext orders = DesktopStartTest.frame(menu, OrderContext.class);
	    DesktopStartTest.onEdt(() -> {
		orders.orderForm.newRecord();
		orders.orderForm.year.setObject(2026);
		orders.orderForm.series.setObject("P");
		orders.orderForm.department.setObject(7);
		orders.orderForm.refreshLookups();
		orders.orderForm.save();
		card.rate.setObject(2);
		card.save();
		return null;
	    });
	    EventQueue.invokeLater(() -> menu.execute(() -> card.handleMenuChoice("Asignar tarifa a los pedidos pendientes")));
	    AssignRateDialog assign = DesktopStartTest.find(AssignRateDialog.class);
	    EventQueue.invokeAndWait(() -> {
		assign.onCalculate();
		assign.dispose();
	    });
	    assertEquals(List.of("2"), CompanyCreationTest.rows(year, "SELECT TARIFA FROM VENPEDIDOS WHERE CLIENTE=7"));
	    // The inquiry's orders tab shows the order on the date that its window wrote (FPEDIDO).
	    assertEquals(orders.orderForm.orderDate.getObject(), DesktopStartTest.onEdt(() -> {
		inquiry.documentsTab.getTable().reload();
		return inquiry.documentsTab.getTable().grid.getValueAt(0, 3);
	    }));
	} finally {
	    EventQueue.invokeAndWait(() -> {
		for (Window w : Window.getWindows()) w.dispose();
	    });
	    if (menu.getConnection() != null) menu.getConnection().close();
	}
    }
}
