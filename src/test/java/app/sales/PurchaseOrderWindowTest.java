package app.sales;

import static org.junit.jupiter.api.Assertions.*;

import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lib.util.XDate;

/**
 * The purchase orders window (menu FRM_COMPEDIDOS) and the purchase delivery notes window (menu
 * FRM_COMALBARANES) on a company year: an order with a line is received into a delivery note whose
 * units enter the stock, whose received line shows its total and is changed in the window, and a line added to the note adds to its total and to the stock, the order short
 * of its units being in the reception deviations, the served orders and the date lags of its date (INF_COMPEDDESFASE,
 * INF_PEDIDOS, INF_PEDIDOS_DESFASE_FECHA), and the note deleted leaves the order pending, to be received again; a note whose
 * order's served lines were deleted is changed and deleted with its stock, touching no order; the purchase
 * forecasts (FRM_COMPREVISION) of the articles under their minimum become lines of the supplier's order, which adds them
 * up and is received into the stock;
 * a CSV file of lines is imported as an order (PRO_IMPORTARCOMPEDIDOS), and one of delivery-note lines as a note
 * whose new articles take the family chosen (PRO_IMPORTARCOMALBARANES) and are in the stock by supplier.
 */
class PurchaseOrderWindowTest {

	private static Connection year;

	@BeforeAll
	static void companyYear() throws Exception {
		year = CompanyCreationTest.year("GESTCOMPED");
		ProcedureRegistry2.registerProcedures();
		try (Statement st = year.createStatement()) {
			st.executeUpdate("INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF) VALUES ('P',7,'SUMINISTROS NORTE SL')");
			st.executeUpdate("INSERT INTO FORMASPAGO (CODIGO,NOMBRE) VALUES (9,'RECIBO 30 DIAS')");
			st.executeUpdate("INSERT INTO PROVEEDORES (CODIGO,TIPO,MONEDA,IVA,FORMAPAGO,DTOCOM,DTOESP,DTOPPAG,PDTSERV,PDTFACT,PAGOSPDT) VALUES (7,'P',1,TRUE,9,0,0,0,0,0,0)");
			st.executeUpdate("INSERT INTO ARTICULOS (CODIGO,NOMBRE,TIPOIVA) VALUES ('TOR10','TORNILLO 10 MM',1)");
		}
	}

	@AfterAll
	static void close() throws Exception {
		year.close();
		CompanyCreationTest.main.close();
	}

	/**
	 * On a year made from the company menu, a purchase order's new line of an article whose series type has only sizes
	 * takes "Introducir tallas y colores" from the lines' Menú: the sizes typed in the grid ("Tallas") and accepted are
	 * one order line each; the order received from the header's Menú ("Recibir el pedido"), then with only a return line
	 * pending received into a note of its negative units, and received again, with nothing pending, is refused and stores no
	 * delivery note.
	 */
	@Test
	void theLinesMenuTakesSizesTypedInItsGrid() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
		String data = System.getProperty("security.data");
		MenuWindowsTest.companyWithFirstYear("GESTCOMTALLAS");
		EmpresaMenu menu = DesktopStartTest.started("GESTCOMTALLAS");
		try (Connection other = new bd4.jdbc.EngineConnection("jdbc:bd4://" + menu.getDatabase(), "DBA", "SQL"); Statement st = other.createStatement()) {
			st.executeUpdate("INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF) VALUES ('P',7,'SUMINISTROS NORTE SL')");
			st.executeUpdate("INSERT INTO PROVEEDORES (CODIGO,TIPO,MONEDA,IVA,FORMAPAGO,DTOCOM,DTOESP,DTOPPAG,PDTSERV,PDTFACT,PAGOSPDT) VALUES (7,'P',1,TRUE,1,0,0,0,0,0,0)");
			st.executeUpdate("INSERT INTO ARTSERTIP (CODIGO,NOMBRE,NUMERACION,VENTADISP,IMPRIMIR,PRECIOSER) VALUES (2,'Pantalones','A',FALSE,FALSE,FALSE)");
			for (String size : new String[] { "L", "XL" }) st.executeUpdate("INSERT INTO ARTTALLAS (SERTIP,CODIGO) VALUES (2,'" + size + "')");
			st.executeUpdate("INSERT INTO ARTICULOS (CODIGO,NOMBRE,TIPOIVA,ESCALAC,ESCALAV,SERTIP) VALUES ('PANT','Pantalon',1,4,2,2)");
			st.executeUpdate("INSERT INTO ARTICULOS (CODIGO,NOMBRE,TIPOIVA) VALUES ('TOR','Tornillo',1)");
			PurchaseOrderWindow window = DesktopStartTest.open(menu, "FRM_COMPEDIDOS", PurchaseOrderWindow.class);
			PurchaseOrderLines lines = window.purchaseLines;
			DesktopStartTest.onEdt(() -> {
				window.purchaseHeader.newRecord();
				window.purchaseHeader.series.setObject("A");
				DesktopStartTest.type(window.purchaseHeader.department, 7);
				window.purchaseHeader.save();
				lines.newRecord();
				DesktopStartTest.type(lines.article, "PANT");
				lines.warehouse.setObject(1);
				lines.price.setObject(new BigDecimal("15"));
				return null;
			});
			DesktopStartTest.chooseFromMenu(lines::showMenu, "Introducir tallas y colores");
			SizeForm grid = DesktopStartTest.find(SizeForm.class);
			SalesOrderWindowTest.typed(grid, 0, 0, "L\t2\t\tXL\t1\t");
			EventQueue.invokeLater(grid::pressAccept);
			for (int i = 0; i < 100 && CompanyCreationTest.rows(other, "SELECT LINEA FROM COMPEDLIN").size() < 2; i++) Thread.sleep(50);
			assertEquals(List.of("1,PANT,L,2.000,15.0000,1", "2,PANT,XL,1.000,15.0000,1"),
					CompanyCreationTest.rows(other, "SELECT LINEA,ARTICULO,ARTSERIE,UNIDADES,PRECIO,ALMACEN FROM COMPEDLIN"));
			// The header's Menú "Recibir el pedido", the note's number typed and Aceptar: the order is received into note A1; a return
			// line (TOR -2) typed then is its only line pending, received into A2; received again into A3, with nothing pending, it
			// is refused with the message of the sales service window and stores no note.
			for (String note : new String[] { "A1", "A2", "A3" }) {
				if (note.equals("A2")) DesktopStartTest.onEdt(() -> {
					lines.newRecord();
					DesktopStartTest.type(lines.article, "TOR");
					lines.warehouse.setObject(1);
					lines.units.setObject(new BigDecimal(-2));
					lines.price.setObject(new BigDecimal("1.5"));
					lines.save();
					return null;
				});
				DesktopStartTest.chooseFromMenu(window.purchaseHeader::showMenu, "Recibir el pedido");
				PurchaseOrderReceiveDialog receive = DesktopStartTest.find(PurchaseOrderReceiveDialog.class);
				DesktopStartTest.onEdt(() -> {
					DesktopStartTest.type(receive.number, note);
					return null;
				});
				EventQueue.invokeLater(receive::pressAccept);
				for (int i = 0; i < 100 && DesktopStartTest.onEdt(receive::isShowing); i++) Thread.sleep(50);
			}
			javax.swing.JOptionPane refusal = DesktopStartTest.find(javax.swing.JOptionPane.class);
			assertEquals("No hay líneas pendientes en el pedido", DesktopStartTest.onEdt(refusal::getMessage));
			DesktopStartTest.close(menu);
			try (Connection read = new bd4.jdbc.EngineConnection("jdbc:bd4://" + menu.getDatabase(), "DBA", "SQL")) {
				assertEquals(List.of("A1,45.00", "A2,-3.00"), CompanyCreationTest.rows(read, "SELECT NUMERO,TOTALBARAN FROM COMALBARANES"));
				assertEquals(List.of("A2,TOR,-2.000,-2.000"), CompanyCreationTest.rows(read, "SELECT L.NUMERO,L.ARTICULO,L.UNIDADES,S.STOCKUNI FROM COMALBLIN L,ARTICALM S WHERE L.ARTICULO='TOR' AND S.ARTICULO='TOR' AND S.ALMACEN=1"));
				assertEquals(List.of("-2.000,true,true"), CompanyCreationTest.rows(read, "SELECT L.UNISERVIDO,L.SERVIDO,P.SERVIDO FROM COMPEDLIN L,COMPEDIDOS P WHERE L.ARTICULO='TOR' AND P.NUMERO=L.NUMERO"));
			}
		} finally {
			EventQueue.invokeAndWait(() -> {
				for (java.awt.Window w : java.awt.Window.getWindows()) w.dispose();
			});
			menu.getConnection().close();
			System.setProperty("security.data", data);
		}
	}

	@Test
	void orderIsReceivedIntoADeliveryNoteThatMovesTheStock() throws Exception {
		AppContext2 context = QuoteWindowTest.context(year);
		PurchaseOrderWindow window = (PurchaseOrderWindow) new ReleaseMenuCatalog().create("FRM_COMPEDIDOS", context, new ManagementParams(year));
		PurchaseOrderHeader header = window.purchaseHeader;
		header.newRecord();
		header.year.setObject(2026);
		header.series.setObject("A");
		header.department.setObject(7);
		header.refreshLookups();
		header.save();
		PurchaseOrderLines lines = window.purchaseLines;
		// A line typed and deleted (Borrar, "Sí"): the window shows the order's total back at nothing; the line typed next is the order's.
		lines.newRecord();
		lines.article.setObject("TOR10");
		lines.warehouse.setObject(1);
		lines.units.setObject(BigDecimal.ONE);
		lines.price.setObject(new BigDecimal("2"));
		lines.save();
		lines.delete();
		assertEquals(0, BigDecimal.ZERO.compareTo(header.totalOrdered.getDecimal()));
		lines.newRecord();
		lines.article.setObject("TOR10");
		lines.description.setObject("TORNILLO 10 MM");
		lines.warehouse.setObject(1);
		lines.units.setObject(new BigDecimal("100"));
		lines.price.setObject(new BigDecimal("2"));
		lines.serviceDate.setObject(new XDate(20260310));
		// 40 of them annulled: 60 are left to receive.
		lines.cancelledUnits.setObject(new BigDecimal("40"));
		lines.save();
		Object number = header.number.getObject();
		assertEquals(List.of("7,200.00,1,TOR10,100.000"), CompanyCreationTest.rows(year,
				"SELECT PROVEEDOR,TOTPEDIDO,L.LINEA,L.ARTICULO,L.UNIDADES FROM COMPEDIDOS,COMPEDLIN L WHERE ANYO=2026 AND SERIE='A' AND NUMERO="
						+ number + " AND L.ANYO=ANYO AND L.SERIE=SERIE AND L.NUMERO=NUMERO"));
		assertEquals(0, new BigDecimal("200").compareTo(header.totalOrdered.getDecimal()));
		// The header's menu item "Recibir el pedido": the supplier's note of 15 March, number A-51.
		PurchaseOrderReceiveDialog receive = new PurchaseOrderReceiveDialog(header);
		receive.date.setObject(new XDate(20260315));
		receive.number.setObject("A-51");
		receive.onCalculate();
		assertEquals(List.of("7,A-51,120.00,1,TOR10,60.000,2026,1"), CompanyCreationTest.rows(year,
				"SELECT PROVEEDOR,NUMERO,TOTALBARAN,L.ALMACEN,L.ARTICULO,L.UNIDADES,L.PEDANYO,L.PEDLINEA FROM COMALBARANES,COMALBLIN L"
						+ " WHERE L.PROVEEDOR=PROVEEDOR AND L.FECHA=FECHA AND L.NUMERO=NUMERO"));
		assertEquals(List.of("60.000,true"), CompanyCreationTest.rows(year, "SELECT UNISERVIDO,SERVIDO FROM COMPEDLIN"));
		// The order's totals follow its lines: nothing is left pending, 120.00 served and 80.00 annulled, as its window shows.
		assertEquals(List.of("200.00,0.00,120.00,80.00"), CompanyCreationTest.rows(year, "SELECT TOTPEDIDO,TOTPENDIENTE,TOTSERVIDO,TOTANULADO FROM COMPEDIDOS WHERE SERIE='A'"));
		assertEquals(0, BigDecimal.ZERO.compareTo(header.totalPending.getDecimal()));
		assertEquals(List.of("60.000"), CompanyCreationTest.rows(year, "SELECT STOCKUNI FROM ARTICALM WHERE ARTICULO='TOR10' AND ALMACEN=1"));

		// The note opens in its window (openForm("COMALBARANES", key)), and a line typed there adds to it.
		PurchaseDeliveryNotesWindow notes = (PurchaseDeliveryNotesWindow) new ReleaseMenuCatalog().create("FRM_COMALBARANES", context, new ManagementParams(year));
		DataRow key = new DataRow("PROVEEDOR", "FECHA", "NUMERO");
		key.set("PROVEEDOR", 7);
		key.set("FECHA", new XDate(20260315));
		key.set("NUMERO", "A-51");
		notes.onRecord(key);
		assertEquals(0, new BigDecimal("120").compareTo(notes.header.totalAmount.getDecimal()));
		PurchaseDeliveryLines noteLines = notes.lines;
		// Its lines' grid shows the line's total and that it comes from an order.
		javax.swing.table.TableModel grid = noteLines.getTable().grid.getModel();
		assertEquals(List.of(new BigDecimal("120.00"), true), List.of(grid.getValueAt(0, grid.getColumnCount() - 2), grid.getValueAt(0, grid.getColumnCount() - 1)));
		// The received line is changed in the window.
		noteLines.load(7, new XDate(20260315), "A-51", 1);
		noteLines.notesField.setObject("REVISADO");
		noteLines.save();
		assertEquals(List.of("0,REVISADO"), CompanyCreationTest.rows(year, "SELECT CAJAS,OBSERV FROM COMALBLIN"));
		noteLines.newRecord();
		noteLines.articleCode.setObject("TOR10");
		noteLines.description.setObject("TORNILLO 10 MM");
		noteLines.warehouse.setObject(1);
		noteLines.unitsField.setObject(new BigDecimal("10"));
		noteLines.price.setObject(new BigDecimal("2"));
		noteLines.save();
		assertEquals(0, new BigDecimal("140").compareTo(notes.header.totalAmount.getDecimal()));
		assertEquals(List.of("140.00"), CompanyCreationTest.rows(year, "SELECT TOTALBARAN FROM COMALBARANES"));
		assertEquals(List.of("70.000"), CompanyCreationTest.rows(year, "SELECT STOCKUNI FROM ARTICALM WHERE ARTICULO='TOR10' AND ALMACEN=1"));
		// What the supplier has to invoice follows the note.
		assertEquals(List.of("140.00"), CompanyCreationTest.rows(year, "SELECT PDTFACT FROM PROVEEDORES WHERE CODIGO=7"));
		// The line deleted (Borrar, "Sí"): the window shows 120.00 again, which a change saved on the note keeps, and so does
		// what the supplier has to invoice; the change is the note's remarks, typed in the field that the window shows.
		noteLines.delete();
		assertEquals(0, new BigDecimal("120").compareTo(notes.header.totalAmount.getDecimal()));
		assertTrue(javax.swing.SwingUtilities.isDescendingFrom(notes.header.notesField, notes));
		notes.header.notesField.setObject("REVISADO");
		notes.header.save();
		assertEquals(List.of("120.00,120.00,REVISADO"), CompanyCreationTest.rows(year, "SELECT TOTALBARAN,P.PDTFACT,OBSERV FROM COMALBARANES,PROVEEDORES P"));
		// Received short of the 100 units ordered, the order is in the reception deviations of its date (INF_COMPEDDESFASE).
		DeviationReport deviations = (DeviationReport) new ReleaseMenuCatalog().create("INF_COMPEDDESFASE", context, new AccountingParams(year));
		DataRow range = deviations.getFrame().getParams();
		range.set("FECHAINI", header.orderDate.getObject());
		range.set("FECHAFIN", header.orderDate.getObject());
		bd4.jdbc.SQLQuery gaps = deviations.createQuery(year, range);
		gaps.run();
		assertTrue(gaps.hasNext());
		assertEquals(number, gaps.get("NUMERO"));
		// So are the served orders listed of its date (INF_PEDIDOS) and the lags of its date (INF_PEDIDOS_DESFASE_FECHA): due on
		// 10 March, received on the 15th.
		OrderListingReport listing = new OrderListingReport(context, new ManagementParams(year), "Compras");
		DataRow served = listing.getFrame().getParams();
		served.set("FECHAINI", header.orderDate.getObject());
		served.set("FECHAFIN", header.orderDate.getObject());
		served.set("PENDIENTES", Boolean.FALSE);
		assertEquals(number, listing.runQuery(year, served).get("NUMERO"));
		OrderDateLagReport lags = new OrderDateLagReport(context, new ManagementParams(year), "Compras");
		range = lags.getFrame().getParams();
		range.set("FECHAINI", header.orderDate.getObject());
		range.set("FECHAFIN", header.orderDate.getObject());
		gaps = lags.createQuery(year, range);
		gaps.run();
		assertEquals(List.of(number, header.orderDate.getObject(), new XDate(20260315)), List.of(gaps.get("NUMERO"), gaps.get("FPEDIDO"), gaps.get("FALBARAN")));
		// The note deleted (Borrar, "Sí"): its line gives the order line its 60 units back, the order is pending again and is
		// received again, into A-52.
		notes.header.delete();
		assertEquals(List.of("0.000,false,120.00,false"), CompanyCreationTest.rows(year,
				"SELECT L.UNISERVIDO,L.SERVIDO,TOTPENDIENTE,P.SERVIDO FROM COMPEDIDOS P,COMPEDLIN L WHERE P.SERIE='A' AND L.SERIE='A'"));
		receive.number.setObject("A-52");
		receive.onCalculate();
		assertEquals(List.of("A-52,60.000"), CompanyCreationTest.rows(year, "SELECT NUMERO,UNIDADES FROM COMALBLIN"));
	}

	/**
	 * A note received from an order whose served lines are then deleted (the header's Menú "Borrar líneas servidas", which
	 * deletes the order left without lines) is changed and deleted as a note with no order: its stock and the supplier's
	 * PDTFACT go back, and the order given the deleted one's number, with another article on its line, keeps its units.
	 */
	@Test
	void aNoteWhoseOrderLinesWereDeletedIsChangedAndDeletedWithItsStock() throws Exception {
		AppContext2 context = QuoteWindowTest.context(year);
		PurchaseOrderWindow window = (PurchaseOrderWindow) new ReleaseMenuCatalog().create("FRM_COMPEDIDOS", context, new ManagementParams(year));
		String stock = "SELECT STOCKUNI FROM ARTICALM WHERE ARTICULO='TOR10' AND ALMACEN=1", pending = "SELECT PDTFACT FROM PROVEEDORES WHERE CODIGO=7";
		List<String> before = CompanyCreationTest.rows(year, stock), pendingBefore = CompanyCreationTest.rows(year, pending);
		orderOfSeriesE(window, "TOR10");
		PurchaseOrderReceiveDialog receive = new PurchaseOrderReceiveDialog(window.purchaseHeader);
		receive.date.setObject(new XDate(20260320));
		receive.number.setObject("E-1");
		receive.onCalculate();
		window.purchaseHeader.onMenuAction("Borrar líneas servidas");
		assertEquals(List.of(), CompanyCreationTest.rows(year, "SELECT NUMERO FROM COMPEDIDOS WHERE SERIE='E'"));
		// The note's line changed from 3 to 2 units (Guardar), its order line gone.
		PurchaseDeliveryNotesWindow notes = (PurchaseDeliveryNotesWindow) new ReleaseMenuCatalog().create("FRM_COMALBARANES", context, new ManagementParams(year));
		DataRow key = new DataRow("PROVEEDOR", "FECHA", "NUMERO");
		key.set("PROVEEDOR", 7);
		key.set("FECHA", new XDate(20260320));
		key.set("NUMERO", "E-1");
		notes.onRecord(key);
		notes.lines.load(7, new XDate(20260320), "E-1", 1);
		notes.lines.unitsField.setObject(new BigDecimal("2"));
		notes.lines.save();
		assertEquals(List.of("4.00,2.000"), CompanyCreationTest.rows(year, "SELECT TOTALBARAN,L.UNIDADES FROM COMALBARANES,COMALBLIN L WHERE NUMERO='E-1' AND L.NUMERO='E-1'"));
		// The next order of the series takes number 1 again, with article 1: the note deleted (Borrar, "Sí") leaves its line as it is.
		orderOfSeriesE(window, "1");
		assertEquals(List.of("1"), CompanyCreationTest.rows(year, "SELECT NUMERO FROM COMPEDIDOS WHERE SERIE='E'"));
		notes.header.delete();
		assertEquals(List.of(), CompanyCreationTest.rows(year, "SELECT NUMERO FROM COMALBARANES WHERE NUMERO='E-1'"));
		assertEquals(before.isEmpty() ? List.of("0.000") : before, CompanyCreationTest.rows(year, stock));
		assertEquals(pendingBefore, CompanyCreationTest.rows(year, pending));
		assertEquals(List.of("0.000"), CompanyCreationTest.rows(year, "SELECT UNISERVIDO FROM COMPEDLIN WHERE SERIE='E'"));
	}

	/** A new order of series E for supplier 7, typed in the window, with a line of 3 units of the article at 2. */
	private static void orderOfSeriesE(PurchaseOrderWindow window, String article) throws Exception {
		PurchaseOrderHeader header = window.purchaseHeader;
		header.newRecord();
		header.year.setObject(2026);
		header.series.setObject("E");
		header.department.setObject(7);
		header.refreshLookups();
		header.save();
		PurchaseOrderLines lines = window.purchaseLines;
		lines.newRecord();
		lines.article.setObject(article);
		lines.warehouse.setObject(1);
		lines.units.setObject(new BigDecimal("3"));
		lines.price.setObject(new BigDecimal("2"));
		lines.save();
	}

	@Test
	void theLinesGridShowsEachLinesDescriptionAndNet() throws Exception {
		PurchaseOrderWindow window = (PurchaseOrderWindow) new ReleaseMenuCatalog().create("FRM_COMPEDIDOS", QuoteWindowTest.context(year), new ManagementParams(year));
		PurchaseOrderHeader header = window.purchaseHeader;
		header.newRecord();
		header.year.setObject(2026);
		header.series.setObject("L");
		DesktopStartTest.type(header.department, 7);
		header.save();
		PurchaseOrderLines lines = window.purchaseLines;
		lines.newRecord();
		// The article's lookup gives the line its name; 10 x 0.30 with a 10 % discount.
		DesktopStartTest.type(lines.article, "TOR10");
		lines.warehouse.setObject(1);
		lines.units.setObject(new BigDecimal("10"));
		lines.price.setObject(new BigDecimal("0.30"));
		lines.discount1.setObject(new BigDecimal("10"));
		lines.save();
		// Tab Líneas: Descripción and Neto (the price less its discount).
		javax.swing.table.TableModel grid = lines.getTable().grid.getModel();
		List<String> captions = new java.util.ArrayList<>();
		for (int i = 0; i < grid.getColumnCount(); i++) captions.add(grid.getColumnName(i));
		assertEquals("TORNILLO 10 MM", grid.getValueAt(0, captions.indexOf("Descripción")));
		assertEquals(0, new BigDecimal("0.27").compareTo((BigDecimal) grid.getValueAt(0, captions.indexOf("Neto"))));
	}

	@Test
	void anOrderTypedInItsWindowPrintsOnTheNewYearsFormat(@TempDir Path dir) throws Exception {
		// The print's job builds its options dialog.
		assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
		AppContext2 granted = QuoteWindowTest.context(year);
		DataRow[] printed = new DataRow[1];
		AppContext2 context = (AppContext2) java.lang.reflect.Proxy.newProxyInstance(AppContext2.class.getClassLoader(), new Class<?>[] { AppContext2.class },
				(proxy, method, args) -> "printReport".equals(method.getName()) && "ComPedidosFichas".equals(args[0]) ? printed[0] = (DataRow) args[1] : method.invoke(granted, args));
		PurchaseOrderWindow window = (PurchaseOrderWindow) new ReleaseMenuCatalog().create("FRM_COMPEDIDOS", context, new ManagementParams(year));
		PurchaseOrderHeader header = window.purchaseHeader;
		header.newRecord();
		header.year.setObject(2026);
		// The new year's order series.
		header.series.setObject("P");
		header.department.setObject(7);
		header.refreshLookups();
		header.save();
		PurchaseOrderLines lines = window.purchaseLines;
		lines.newRecord();
		lines.article.setObject("TOR10");
		lines.description.setObject("TORNILLO 10 MM");
		lines.warehouse.setObject(1);
		lines.units.setObject(new BigDecimal("10"));
		lines.price.setObject(new BigDecimal("3"));
		lines.save();
		window.print();
		// The window's Print hands the order and format 1 to INF_COMPEDIDOSFICHAS, whose dialog adds the copies and the valuation.
		ReportJob job = (ReportJob) new ReleaseMenuCatalog().create("INF_COMPEDIDOSFICHAS", context, new ManagementParams(year));
		EventQueue.invokeLater(() -> {
			try {
				job.execute(printed[0]);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		QuotePrintDialog dialog = DesktopStartTest.find(QuotePrintDialog.class);
		// The dialog finds format 1 with its name and printer.
		DataRow params = DesktopStartTest.onEdt(() -> {
			List<TextField> name = new java.util.ArrayList<>();
			DesktopStartTest.collect(dialog.getContentPane(), TextField.class, name);
			assertEquals("Formato", name.get(0).getObject());
			dialog.dispose();
			return dialog.getSessionState();
		});
		assertEquals(List.of(1, 0, true), List.of(params.getValue("FORMATO"), params.getValue("NUMCOPIAS"), params.getValue("VALORAR")));
		JobRunner runner = new JobRunner(job, params);
		List<ReportPage[]> pages = runner.collectPages(null, job.createDocument().render(runner.getPageArea(), year, params));
		String text = String.join("\n", CompanyCreationTest.pdfPages(runner, pages, dir.resolve("pedido.pdf").toFile()));
		assertTrue(text.contains("SUMINISTROS NORTE SL") && text.contains("2026-P." + header.number.getObject()), text);
		assertTrue(text.contains("TORNILLO 10 MM") && text.contains("30,00"), text);
	}

	@Test
	void forecastsOfArticlesUnderTheirMinimumBecomeLinesOfTheSuppliersOrder() throws Exception {
		try (Statement st = year.createStatement()) {
			st.executeUpdate("INSERT INTO ARTICULOS (CODIGO,NOMBRE,TIPOIVA,COSTEBRUTO) VALUES ('TUE08','TUERCA 8 MM',1,0.2)");
			st.executeUpdate("INSERT INTO ARTICALM (ARTICULO,ALMACEN,STOCKUNI,STOCKMIN,STOCKMAX) VALUES ('TUE08',1,2,10,50)");
		}
		AppContext2 granted = QuoteWindowTest.context(year);
		// The forecasts are made by the user logged in.
		AppContext2 context = (AppContext2) java.lang.reflect.Proxy.newProxyInstance(AppContext2.class.getClassLoader(), new Class<?>[] { AppContext2.class },
				(proxy, method, args) -> "getCredentials".equals(method.getName()) ? new AccountCredentials("DBA", "SQL") : method.invoke(granted, args));
		// The forecasts window's menu: "Generar las previsiones de los artículos bajo mínimos".
		PurchaseForecastWindow forecasts = (PurchaseForecastWindow) new ReleaseMenuCatalog().create("FRM_COMPREVISION", context, new ManagementParams(year));
		forecasts.generate();
		List<String> made = CompanyCreationTest.rows(year, "SELECT CODIGO,ARTICULO,UNIDADES FROM COMPREVISION");
		assertEquals(1, made.size());
		assertTrue(made.get(0).endsWith(",TUE08,48.000"), made.get(0));
		// The forecast is given its supplier in the window.
		forecasts.forecast.load(Integer.valueOf(made.get(0).split(",")[0]));
		forecasts.forecast.getRow().set("PROVEEDOR", 7);
		forecasts.forecast.save();

		PurchaseOrderWindow window = (PurchaseOrderWindow) new ReleaseMenuCatalog().create("FRM_COMPEDIDOS", context, new ManagementParams(year));
		PurchaseOrderHeader header = window.purchaseHeader;
		header.newRecord();
		header.year.setObject(2026);
		header.series.setObject("B");
		header.department.setObject(7);
		header.refreshLookups();
		header.save();
		header.onMenuAction("Añadir las previsiones de compra del proveedor");
		assertEquals(List.of("TUE08,48.000"), CompanyCreationTest.rows(year, "SELECT ARTICULO,UNIDADES FROM COMPEDLIN WHERE SERIE='B'"));
		assertEquals(List.of(), CompanyCreationTest.rows(year, "SELECT CODIGO FROM COMPREVISION"));
		// The line enters the purchases' warehouse with nothing served, and the order adds it up; received, its units are in stock.
		assertEquals(List.of("1,0.000,0.000,9.60,9.60"), CompanyCreationTest.rows(year,
				"SELECT L.ALMACEN,L.UNISERVIDO,L.UNIANULADO,TOTPEDIDO,TOTPENDIENTE FROM COMPEDIDOS,COMPEDLIN L WHERE SERIE='B' AND L.ANYO=ANYO AND L.SERIE=SERIE AND L.NUMERO=NUMERO"));
		assertEquals(0, new BigDecimal("9.6").compareTo(header.totalOrdered.getDecimal()));
		PurchaseOrderReceiveDialog receive = new PurchaseOrderReceiveDialog(header);
		receive.date.setObject(new XDate(20260316));
		receive.number.setObject("B-1");
		receive.onCalculate();
		assertEquals(List.of("50.000"), CompanyCreationTest.rows(year, "SELECT STOCKUNI FROM ARTICALM WHERE ARTICULO='TUE08' AND ALMACEN=1"));
		assertEquals(List.of("9.60,0.00"), CompanyCreationTest.rows(year, "SELECT TOTSERVIDO,TOTPENDIENTE FROM COMPEDIDOS WHERE SERIE='B'"));
	}

	@Test
	void aCsvFileOfLinesIsImportedAsAnOrderOfTheSupplier(@TempDir Path dir) throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
		Path file = dir.resolve("pedido.csv");
		// A row of titles, then a row a line: article, supplier's reference, name, serial, measure, units, price, discount, boxes.
		Files.writeString(file, "ARTICULO;REFERENCIA;NOMBRE;SERIE;MEDIDA;UNIDADES;PRECIO;DTO;CAJAS\nTOR10;REF-1;;;;25;1,50;0;0\n;;PORTES;;;1;6;0;0\n",
				StandardCharsets.ISO_8859_1);
		PurchaseOrderImportWindow window = (PurchaseOrderImportWindow) new ReleaseMenuCatalog().create("PRO_IMPORTARCOMPEDIDOS",
				QuoteWindowTest.context(year), new AccountingParams(year));
		PurchaseOrderImportDialog options = window.optionsDialog;
		options.supplierField.setObject(7);
		options.orderDate.setObject(new XDate(20260320));
		options.seriesField.setObject("I");
		options.referenceField.setObject("CSV 1");
		options.warehouseField.setObject(1);
		options.fieldSeparator.setObject(";");
		options.textSeparator.setObject("\"");
		options.decimalComma.setObject(",");
		options.dateFormat.setObject("dd/MM/yyyy");
		// As the dialog's accept starts it with the file chosen, on the event thread.
		TaskBase[] task = new TaskBase[1];
		EventQueue.invokeAndWait(() -> {
			try {
				task[0] = new PurchaseOrderImportTask(window, file.toString());
			} catch (SQLException e) {
				throw new AssertionError(e);
			}
		});
		for (int i = 0; i < 200 && task[0].isRunning(); i++)
			Thread.sleep(50);
		assertEquals(List.of("7,CSV 1,1,TOR10,REF-1,25.000,1.5000,1", "7,CSV 1,2,null,null,1.000,6.0000,1"), CompanyCreationTest.rows(year,
				"SELECT PROVEEDOR,REFERENCIA,L.LINEA,L.ARTICULO,L.SUREFERENCIA,L.UNIDADES,L.PRECIO,L.ALMACEN FROM COMPEDIDOS,COMPEDLIN L"
						+ " WHERE SERIE='I' AND L.ANYO=ANYO AND L.SERIE=SERIE AND L.NUMERO=NUMERO ORDER BY L.LINEA"));
		// The order adds its lines up.
		assertEquals(List.of("43.50,43.50"), CompanyCreationTest.rows(year, "SELECT TOTPEDIDO,TOTPENDIENTE FROM COMPEDIDOS WHERE SERIE='I'"));
	}

	@Test
	void aCsvFileOfDeliveryNoteLinesIsImportedWithItsNewArticles(@TempDir Path dir) throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
		Path file = dir.resolve("albaran.csv");
		// A row of titles, then a row a line: date, note number, article, name, serial, units, boxes, price, discount, VAT type.
		Files.writeString(file, "FECHA;NUMERO;ARTICULO;NOMBRE;SERIE;UNIDADES;CAJAS;PRECIO;DTO;TIPOIVA\n"
				+ "21/03/2026;A-77;TOR10;;;10;0;1,20;0;1\n21/03/2026;A-77;ARANDELA;ARANDELA 10 MM;;100;0;0,05;0;1\n", StandardCharsets.ISO_8859_1);
		importFile(file, 7);
		assertEquals(List.of("ARANDELA,100.000,0.0500", "TOR10,10.000,1.2000"), CompanyCreationTest.rows(year, "SELECT ARTICULO,UNIDADES,PRECIO FROM COMALBLIN WHERE PROVEEDOR=7 AND NUMERO='A-77' ORDER BY ARTICULO"));
		assertEquals(List.of("ARANDELA 10 MM,1"), CompanyCreationTest.rows(year, "SELECT NOMBRE,FAMILIA FROM ARTICULOS WHERE CODIGO='ARANDELA'"));
		// The stock by supplier (INF_PRO_INVENTARIO) takes the new article's units with their cost.
		ReportJob stock = (ReportJob) new ReleaseMenuCatalog().create("INF_PRO_INVENTARIO", QuoteWindowTest.context(year), new ManagementParams(year));
		DataRow params = stock.getFrame().getParams();
		params.set("PROVEEDOR", 7);
		String text = CompanyCreationTest.pdfPages(stock, params, year, dir.resolve("inventario.pdf").toFile()).get(0);
		assertTrue(text.contains("ARANDELA 10 MM") && text.contains("Total general:100"), text);
	}

	@Test
	void aNewArticleWithoutABoxCountIsImported(@TempDir Path dir) throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
		try (Statement st = year.createStatement()) {
			st.executeUpdate("INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF) VALUES ('P',8,'CLAVOS DEL SUR SL')");
			st.executeUpdate("INSERT INTO PROVEEDORES (CODIGO,TIPO,MONEDA,IVA,FORMAPAGO,DTOCOM,DTOESP,DTOPPAG,PDTSERV,PDTFACT,PAGOSPDT) VALUES (8,'P',1,TRUE,9,0,0,0,0,0,0)");
		}
		try {
			Path file = dir.resolve("albaran.csv");
			// The boxes column left empty, as a supplier's file may have it.
			Files.writeString(file, "FECHA;NUMERO;ARTICULO;NOMBRE;SERIE;UNIDADES;CAJAS;PRECIO;DTO;TIPOIVA\n"
					+ "22/03/2026;A-78;CLAVO5;CLAVO 5 CM;;50;;0,02;0;1\n", StandardCharsets.ISO_8859_1);
			importFile(file, 8);
			assertEquals(List.of("CLAVO5,50.000"), CompanyCreationTest.rows(year, "SELECT ARTICULO,UNIDADES FROM COMALBLIN WHERE PROVEEDOR=8 AND NUMERO='A-78'"));
		} finally {
			// The other cases read the notes, articles and suppliers of the whole year.
			try (Statement st = year.createStatement()) {
				for (String table : new String[] {"COMALBLIN WHERE PROVEEDOR=8", "COMALBARANES WHERE PROVEEDOR=8", "ARTICALM WHERE ARTICULO='CLAVO5'",
						"ARTICULOS WHERE CODIGO='CLAVO5'", "PROVEEDORES WHERE CODIGO=8", "CONTACTOS WHERE TIPO='P' AND CODIGO=8"})
					st.executeUpdate("DELETE FROM " + table);
			}
		}
	}

	/** Imports the file in the import window (PRO_IMPORTARCOMALBARANES) for the supplier, as its task runs it. */
	private void importFile(Path file, int supplier) throws Exception {
		DeliveryNoteImportWindow window = (DeliveryNoteImportWindow) new ReleaseMenuCatalog().create("PRO_IMPORTARCOMALBARANES",
				QuoteWindowTest.context(year), new ManagementParams(year));
		DeliveryNoteImportDialog options = window.optionsDialog;
		options.supplierField.setObject(supplier);
		options.warehouseField.setObject(1);
		options.familyField.setObject("1");
		options.fieldSeparator.setObject(";");
		options.textSeparator.setObject("\"");
		options.decimalComma.setObject(",");
		options.dateFormat.setObject("dd/MM/yyyy");
		TaskBase[] task = new TaskBase[1];
		EventQueue.invokeAndWait(() -> {
			try {
				task[0] = new DeliveryNoteImportTask(window, file.toString());
			} catch (SQLException e) {
				throw new AssertionError(e);
			}
		});
		for (int i = 0; i < 200 && task[0].isRunning(); i++)
			Thread.sleep(50);
	}
}
