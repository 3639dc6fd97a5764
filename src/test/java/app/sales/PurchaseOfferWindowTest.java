package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.Test;

import lib.util.XDate;

/**
 * The purchase offers window (menu FRM_COMOFERTAS) on a company year: an offer is saved through its
 * procedure, and a line saved in its lines tab (FRM_COMOFERLIN) gives the offer its total back; a
 * line of an article without units is refused and a line writes no supplier price; the offer takes its supplier's discounts,
 * typed and left, and prints valued; its line chosen in its Menú once its lines are saved, it makes a purchase order with its
 * totals, received into the stock.
 */
class PurchaseOfferWindowTest {

    @Test
    void savedLineGivesTheOfferItsTotal() throws Exception {
	Connection year = CompanyCreationTest.year("GESTOFERVEN");
	ProcedureRegistry2.registerProcedures();
	try (Statement st = year.createStatement()) {
	    st.executeUpdate("INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF) VALUES ('P',7,'SUMINISTROS NORTE SL')");
	    st.executeUpdate("INSERT INTO PROVEEDORES (CODIGO,TIPO,MONEDA,IVA,DTOCOM) VALUES (7,'P',1,FALSE,5)");
	    st.executeUpdate("INSERT INTO ARTICULOS (CODIGO,NOMBRE,TIPOIVA) VALUES ('TOR10','TORNILLO 10 MM',1)");
	}
	year.commit();
	PurchaseOfferWindow window = (PurchaseOfferWindow) new ReleaseMenuCatalog().create("FRM_COMOFERTAS",
		CompanyCreationTest.context(year, true), new ManagementParams(year));
	window.prepareForms();
	PurchaseOfferPanel offer = window.offerPanel;
	offer.newRecord();
	offer.getRow().set("ANYO", 2026);
	offer.getRow().set("NUMERO", 5);
	// The supplier typed and left: its discounts are read.
	DesktopStartTest.type(offer.supplier, 7);
	offer.getRow().set("FECHA", new XDate(20260310));
	offer.save();

	OfferLineEditor lines = window.offerTab;
	lines.newRecord();
	lines.getRow().set("ARTICULO", "TOR10");
	lines.getRow().set("NOMBRE", "TORNILLO 10 MM");
	lines.getRow().set("UNIDADES", new BigDecimal("100"));
	lines.getRow().set("PRECIO", new BigDecimal("2"));
	lines.getRow().set("DESCUENTO", BigDecimal.ZERO);
	// A line of an article needs units.
	lines.getRow().set("UNIDADES", BigDecimal.ZERO);
	assertThrows(SQLException.class, lines::save);
	lines.getRow().set("UNIDADES", new BigDecimal("100"));
	lines.save();
	assertEquals(List.of("2026,5,1,TOR10"), CompanyCreationTest.rows(year, "SELECT ANYO,NUMERO,LINEA,ARTICULO FROM COMOFERLIN"));
	// With no supplier's reference typed, the line writes no supplier price.
	assertEquals(List.of(), CompanyCreationTest.rows(year, "SELECT ARTICULO FROM TARIFASPRO"));
	// 100 units at 2 with no discount.
	assertEquals(0, new BigDecimal("200").compareTo(offer.total.getDecimal()));
	assertEquals(List.of("200.00"), CompanyCreationTest.rows(year, "SELECT TOTAL FROM COMOFERTAS"));
	// The offer took the supplier's discounts, which its valued print (format 1 of the year) applies.
	assertEquals(List.of("5.00,0.00,0.00"), CompanyCreationTest.rows(year, "SELECT DTOCOM,DTOESP,DTOPPAG FROM COMOFERTAS"));
	DataRow params = new DataRow("ANYO", "NUMERO", "FORMATO", "NUMCOPIAS", "VALORAR");
	for (Object[] value : new Object[][] { { "ANYO", 2026 }, { "NUMERO", 5 }, { "FORMATO", 1 }, { "NUMCOPIAS", 0 }, { "VALORAR", true } })
	    params.set((String) value[0], value[1]);
	PurchaseOfferFrame print = new PurchaseOfferFrame(CompanyCreationTest.context(year, false), new ManagementParams(year), false);
	JobRunner runner = print.createRunner(params);
	ReportTemplate document = print.createDocument(params);
	ReportSection2 sheet = document.createSheet(runner.getPageArea(), year, params);
	String text = String.join("", CompanyCreationTest.pdfPages(runner, runner.collectPages(sheet, document.render(sheet.getBounds(), year, params)),
		java.io.File.createTempFile("oferta", ".pdf")));
	assertTrue(text.contains("-10,00") && text.contains("190,00"), text);
	// The offer's menu "Generar pedido", once its lines are saved: its line chosen, the order made in the year's order series P.
	DesktopStartTest.chooseFromMenu(offer::showMenu, "Generar pedido");
	GenerateOrderDialog generate = DesktopStartTest.find(GenerateOrderDialog.class);
	DesktopStartTest.onEdt(() -> {
	    List<TextField> series = new java.util.ArrayList<>();
	    DesktopStartTest.collect(generate.getContentPane(), TextField.class, series);
	    series.get(0).setObject("P");
	    List<DateField> date = new java.util.ArrayList<>();
	    DesktopStartTest.collect(generate.getContentPane(), DateField.class, date);
	    date.get(0).setObject(new XDate(20260320));
	    List<CobrosTable> chosen = new java.util.ArrayList<>();
	    DesktopStartTest.collect(generate.getContentPane(), CobrosTable.class, chosen);
	    chosen.get(0).selectAll();
	    generate.pressAccept();
	    return null;
	});
	// The order adds up its line, which enters the purchases' warehouse; received, its units are in stock.
	assertEquals(List.of("7,P,200.00,200.00,TOR10,100.000,1"), CompanyCreationTest.rows(year,
		"SELECT PROVEEDOR,SERIE,TOTPEDIDO,TOTPENDIENTE,L.ARTICULO,L.UNIDADES,L.ALMACEN FROM COMPEDIDOS,COMPEDLIN L WHERE L.ANYO=ANYO AND L.SERIE=SERIE AND L.NUMERO=NUMERO"));
	PurchaseOrderWindow orders = (PurchaseOrderWindow) new ReleaseMenuCatalog().create("FRM_COMPEDIDOS", CompanyCreationTest.context(year, true), new ManagementParams(year));
	orders.purchaseHeader.load(2026, "P", 1);
	PurchaseOrderReceiveDialog receive = new PurchaseOrderReceiveDialog(orders.purchaseHeader);
	receive.number.setObject("A-5");
	receive.onCalculate();
	assertEquals(List.of("100.000"), CompanyCreationTest.rows(year, "SELECT STOCKUNI FROM ARTICALM WHERE ARTICULO='TOR10' AND ALMACEN=1"));
	year.close();
    }
}
