package app.sales;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Statement;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The sales orders window (menu FRM_VENPEDIDOS) on a company year: an order saved with two lines through its forms,
 * a line deleted through its Borrar, and the credit left to its customer on its header. */
class SalesOrderWindowTest {

	private static Connection year;

	@BeforeAll
	static void companyYear() throws Exception {
		// As ProcedureRegistry2 registers it.
		bd4.jdbc.XDriver.addProcedure("FRM_PEDIDOS", OrderLineManager.class);
		bd4.jdbc.XDriver.addProcedure("FRM_PEDIDOS_LIN", LineEditor.class);
		bd4.jdbc.XDriver.addProcedure("FRM_DOCS", DocumentStore.class);
		bd4.jdbc.XDriver.addProcedure("CBARTICULO", ArticleLookup.class);
		year = CompanyCreationTest.year("GESTPEDWIN");
		try (Statement st = year.createStatement()) {
			st.executeUpdate("INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF) VALUES ('C',7,'OBRAS DEL NORTE SL')");
			st.executeUpdate("UPDATE FORMASPAGO SET NOMBRE='CONTADO' WHERE CODIGO=1");
			st.executeUpdate("INSERT INTO CLIENTES (CODIGO,TIPO,MONEDA,NCOPIASA,PDTSERV,PDTFACT,PAGOSPDT,FORMAPAGO,BLOQUEADO) VALUES (7,'C',1,1,0,0,0,1,FALSE)");
		}
	}

	@AfterAll
	static void close() throws Exception {
		year.close();
		CompanyCreationTest.main.close();
	}

	/** The orders window of the catalog, on the year, with an order of customer 7 in the series saved through its header. */
	private static OrderContext savedOrder(String series) throws Exception {
		OrderContext window = (OrderContext) new ReleaseMenuCatalog().create("FRM_VENPEDIDOS", QuoteWindowTest.context(year), new ManagementParams(year));
		SalesOrderHeader header = window.orderForm;
		header.newRecord();
		header.year.setObject(2026);
		header.series.setObject(series);
		header.department.setObject(7);
		// As when the user leaves the customer field: its lookups read the customer.
		header.refreshLookups();
		header.save();
		return window;
	}

	/** A new line typed in the lines form and saved. */
	private static void addLine(SalesOrderLines lines, String name, String units, String price) throws Exception {
		lines.newRecord();
		lines.description.setObject(name);
		lines.units.setObject(new BigDecimal(units));
		lines.price.setObject(new BigDecimal(price));
		lines.save();
	}

	@Test
	void orderWithTwoLinesIsSaved() throws Exception {
		OrderContext window = savedOrder("P");
		SalesOrderHeader header = window.orderForm;
		addLine(window.linesForm, "MONTAJE", "2", "10");
		addLine(window.linesForm, "PORTES", "1", "5");
		assertEquals(List.of("7,25.00,1,MONTAJE,2.000,10.0000", "7,25.00,2,PORTES,1.000,5.0000"), CompanyCreationTest.rows(year,
				"SELECT CLIENTE,TOTPEDIDO,L.LINEA,L.NOMBRE,L.UNIDADES,L.PRECIO FROM VENPEDIDOS,VENPEDLIN L WHERE ANYO=2026 AND SERIE='P' AND NUMERO="
						+ header.number.getObject() + " AND L.ANYO=ANYO AND L.SERIE=SERIE AND L.NUMERO=NUMERO ORDER BY L.LINEA"));
		// The lines are still to be served.
		assertEquals(List.of("false", "false"), CompanyCreationTest.rows(year, "SELECT SERVIDO FROM VENPEDLIN WHERE ANYO=2026 AND SERIE='P' AND NUMERO="
				+ header.number.getObject()));
		// The order's total, as the line procedure gives it back, is shown on the header.
		assertEquals(0, new BigDecimal("25").compareTo(header.totalOrdered.getDecimal()));
		// The lines' grid shows each line's description and net price (columns Descripción and Neto).
		javax.swing.table.TableModel grid = window.linesForm.getTable().grid.getModel();
		assertEquals(List.of("MONTAJE", new BigDecimal("10.00")), java.util.Arrays.asList(grid.getValueAt(0, 2), grid.getValueAt(0, 6)));
		// Opened on the order's key, as a quote made into an order opens it (openForm("VENPEDIDOS", key)).
		OrderContext shown = (OrderContext) new ReleaseMenuCatalog().create("FRM_VENPEDIDOS", QuoteWindowTest.context(year), new ManagementParams(year));
		DataRow key = new DataRow("ANYO", "SERIE", "NUMERO");
		key.set("ANYO", 2026);
		key.set("SERIE", "P");
		key.set("NUMERO", header.number.getObject());
		shown.onRecord(key);
		assertEquals(7, shown.orderForm.department.getObject());
		assertEquals(0, new BigDecimal("25").compareTo(shown.orderForm.totalOrdered.getDecimal()));
	}

	@Test
	void aDeletedLineLeavesTheHeaderItsTotalsAsStored() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
		OrderContext window = savedOrder("B");
		SalesOrderHeader header = window.orderForm;
		addLine(window.linesForm, "MONTAJE", "2", "12");
		addLine(window.linesForm, "PORTES", "1", "10.80");
		QuoteWindowTest.deletedThroughBorrar(window, window.linesForm);
		assertEquals(0, new BigDecimal("24").compareTo(header.totalOrdered.getDecimal()));
		// A header field changed and saved afterwards keeps the totals of the lines that are left.
		header.reference.setObject("OBRA NORTE");
		header.save();
		assertEquals(List.of("24.00,24.00"), CompanyCreationTest.rows(year, "SELECT TOTPEDIDO,TOTPENDIENTE FROM VENPEDIDOS WHERE ANYO=2026 AND SERIE='B' AND NUMERO="
				+ header.number.getObject()));
	}

	@Test
	void anOrderWithDocumentsIsDeletedWithThem() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
		WebTableRegistry.registerWebTables();
		java.nio.file.Path home = java.nio.file.Files.createTempDirectory("pedidos");
		System.setProperty("security.home", home.toString());
		try {
			OrderContext window = savedOrder("W");
			Object number = window.orderForm.number.getObject();
			java.io.File folder = home.resolve("files").resolve("GESTPEDWIN_2026_1").toFile();
			try (Connection shop = new bd4.jdbc.EngineConnection("jdbc:bd4://GESTPEDWIN_2026_1", "DBA", "SQL")) {
				for (String name : new String[] { "plano.pdf", "foto.jpg" })
					CompanyCreationTest.execute(shop, "CALL WEB_DOCVENPEDIDOS_INSERT (?,?,?,?,?,?)", 2026, "W", number, name, 3, new java.io.ByteArrayInputStream(new byte[3]));
				assertEquals(java.util.Set.of("1", "2"), java.util.Set.of(folder.list()));
				// The shop deletes the first document by the order's key and its FILE: the second stays.
				CompanyCreationTest.execute(shop, "CALL WEB_DOCVENPEDIDOS_DELETE (?,?,?,?)", 2026, "W", number, 1);
				assertEquals(List.of("2,foto.jpg"), CompanyCreationTest.rows(shop, "SELECT FILE,F.NAME FROM DOCVENPEDIDOS,FILES F WHERE FILE=F.CODE"));
				assertEquals(List.of("2"), List.of(folder.list()));
				// The order read again lists the shop's document in its Documentos tab; nota.txt added there with Añadir is
				// listed by the shop's WEB_DOCVENPEDIDOS, and WEB_DOCUMENTO gives its bytes.
				window.orderForm.load(window.orderForm.getKey());
				java.awt.Container tab = DesktopStartTest.onEdt(() -> {
					List<TabbedPane> tabs = new java.util.ArrayList<>();
					DesktopStartTest.collect(window.orderForm.getContentPanel(), TabbedPane.class, tabs);
					return (java.awt.Container) tabs.get(0).getComponentAt(tabs.get(0).indexOfTab("Documentos"));
				});
				List<javax.swing.JTable> documents = new java.util.ArrayList<>();
				DesktopStartTest.collect(tab, javax.swing.JTable.class, documents);
				assertEquals(1, documents.size());
				assertEquals("foto.jpg", documents.get(0).getValueAt(0, 0));
				java.nio.file.Path note = java.nio.file.Files.writeString(home.resolve("nota.txt"), "Entregar por la tarde.");
				InvoiceDocumentJobsTest.click(tab, "A\u00f1adir");
				javax.swing.JFileChooser chooser = DesktopStartTest.find(javax.swing.JFileChooser.class);
				EventQueue.invokeAndWait(() -> {
					chooser.setSelectedFile(note.toFile());
					chooser.approveSelection();
				});
				for (int i = 0; i < 200 && DesktopStartTest.onEdt(documents.get(0)::getRowCount) < 2; i++) Thread.sleep(50);
				assertEquals(List.of("2,foto.jpg", "3,nota.txt"), TestServer.rows(shop, "CALL WEB_DOCVENPEDIDOS (?,?,?)", 2026, "W", number)
						.stream().map(row -> row.substring(0, row.lastIndexOf(','))).toList());
				assertEquals("Entregar por la tarde.", new String(LinesController.read(shop, 3)));
			}
			// The order with the other documents deleted through the tool bar's Borrar, "Sí".
			QuoteWindowTest.deletedThroughBorrar(window, window.orderForm);
			year.close();
			year = new bd4.jdbc.EngineConnection("jdbc:bd4://GESTPEDWIN_2026_1", "DBA", "SQL");
			assertEquals(List.of(), CompanyCreationTest.rows(year, "SELECT NUMERO FROM VENPEDIDOS WHERE SERIE='W'"));
			assertEquals(List.of(), CompanyCreationTest.rows(year, "SELECT FILE FROM DOCVENPEDIDOS"));
			assertEquals(List.of(), CompanyCreationTest.rows(year, "SELECT CODE FROM FILES"));
			assertEquals(List.of(), List.of(folder.list()));
		} finally {
			System.clearProperty("security.home");
		}
	}

	@Test
	void aCustomerCodeThatNamesNoCustomerIsRefused() throws Exception {
		OrderContext window = (OrderContext) new ReleaseMenuCatalog().create("FRM_VENPEDIDOS", QuoteWindowTest.context(year), new ManagementParams(year));
		SalesOrderHeader header = window.orderForm;
		header.newRecord();
		header.year.setObject(2026);
		header.series.setObject("P");
		header.department.setObject(99);
		header.refreshLookups();
		// The customer's lookup refuses it, as for any code that names nothing.
		ValidationException refused = assertThrows(ValidationException.class, header::save);
		assertEquals("cliente", refused.getMessage());
	}

	@Test
	void anOrdersRateFollowsItsCustomersCurrency() throws Exception {
		try (Statement st = year.createStatement()) {
			st.executeUpdate("INSERT INTO MONEDAS (CODIGO,NOMBRE) VALUES (3,'DOLAR')");
			st.executeUpdate("INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF) VALUES ('C',9,'IMPORTACIONES SA')");
			st.executeUpdate("INSERT INTO CLIENTES (CODIGO,TIPO,MONEDA,NCOPIASA,PDTSERV,PDTFACT,PAGOSPDT,FORMAPAGO,BLOQUEADO) VALUES (9,'C',3,1,0,0,0,1,FALSE)");
			st.executeUpdate("INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF) VALUES ('C',10,'SIN MONEDA SL')");
			st.executeUpdate("INSERT INTO CLIENTES (CODIGO,TIPO,MONEDA,NCOPIASA,PDTSERV,PDTFACT,PAGOSPDT,FORMAPAGO,BLOQUEADO) VALUES (10,'C',NULL,1,0,0,0,1,FALSE)");
		}
		SalesOrderHeader header = ((OrderContext) new ReleaseMenuCatalog().create("FRM_VENPEDIDOS", QuoteWindowTest.context(year), new ManagementParams(year))).orderForm;
		for (int customer : new int[] {9, 10}) {
			header.newRecord();
			header.year.setObject(2026);
			header.series.setObject("P");
			header.department.setObject(customer);
			header.refreshLookups();
			if (customer == 10) header.save();
			// Customer 9's currency has no rate in CAMBIOS: refused as the delivery notes' window does, and nothing is stored.
			else assertEquals("Cambio", assertThrows(ValidationException.class, header::save).getMessage());
		}
		assertEquals(List.of(), CompanyCreationTest.rows(year, "SELECT NUMERO FROM VENPEDIDOS WHERE CLIENTE=9"));
		// Customer 10 has no currency: the order is in the company's own, rate 1, as a delivery note of the customer is.
		assertEquals(List.of("1.000000"), CompanyCreationTest.rows(year, "SELECT CAMBIO FROM VENPEDIDOS WHERE CLIENTE=10"));
	}

	/** An order typed Fecha, then Cliente, takes the rate on that date of the currency that the customer brings. */
	@Test
	void anOrderTypedDateThenCustomerTakesTheRateOfItsCustomersCurrency() throws Exception {
		try (Statement st = year.createStatement()) {
			st.executeUpdate("INSERT INTO MONEDAS (CODIGO,NOMBRE) VALUES (2,'DOLAR USA')");
			st.executeUpdate("INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF) VALUES ('C',15,'IMPORTACIONES USA SL')");
			st.executeUpdate("INSERT INTO CLIENTES (CODIGO,TIPO,MONEDA) VALUES (15,'C',2)");
		}
		try (java.sql.PreparedStatement ps = year.prepareStatement("INSERT INTO CAMBIOS (MONEDA,FECHA,CAMBIO) VALUES (2,?,2)")) {
			ps.setObject(1, new lib.util.XDate(20240101));
			ps.executeUpdate();
		}
		SalesOrderHeader header = ((OrderContext) new ReleaseMenuCatalog().create("FRM_VENPEDIDOS", QuoteWindowTest.context(year), new ManagementParams(year))).orderForm;
		header.newRecord();
		header.year.setObject(2024);
		header.series.setObject("P");
		DesktopStartTest.type(header.orderDate, new lib.util.XDate(20240420));
		DesktopStartTest.type(header.department, 15);
		assertEquals("DOLAR USA", header.currencyName.getObject());
		header.save();
		assertEquals(List.of("2.000000"), CompanyCreationTest.rows(year, "SELECT CAMBIO FROM VENPEDIDOS WHERE CLIENTE=15"));
	}

	/** F3 in an order line's Artículo prices the article at the order's rate, as CBARTICULO works it out. */
	@Test
	void anOrderLinesArticleSearchTakesTheOrdersRate() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
		try (Statement st = year.createStatement()) {
			st.executeUpdate("INSERT INTO MONEDAS (CODIGO,NOMBRE) VALUES (5,'LIBRA')");
			st.executeUpdate("INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF) VALUES ('C',16,'IMPORTACIONES UK LTD')");
			st.executeUpdate("INSERT INTO CLIENTES (CODIGO,TIPO,MONEDA) VALUES (16,'C',5)");
			st.executeUpdate("INSERT INTO ARTICULOS (CODIGO,NOMBRE,TIPOIVA,ESCALAC,ESCALAV,PVENTA1) VALUES ('TOR','Tornillo',1,4,2,2)");
		}
		CompanyCreationTest.insert(year, "INSERT INTO CAMBIOS (FECHA,MONEDA,CAMBIO) VALUES (?,5,2)", 20260101);
		OrderContext window = (OrderContext) new ReleaseMenuCatalog().create("FRM_VENPEDIDOS", QuoteWindowTest.context(year), new ManagementParams(year));
		window.orderForm.newRecord();
		window.orderForm.year.setObject(2026);
		window.orderForm.series.setObject("P");
		DesktopStartTest.type(window.orderForm.department, 16);
		window.orderForm.save();
		window.linesForm.newRecord();
		OrderServiceTest.chooseArticle(window.linesForm.article, "TOR");
		assertEquals(0, BigDecimal.ONE.compareTo(window.linesForm.price.getDecimal()));
	}

	@Test
	void changeOfCustomerMovesThePendingBalance() throws Exception {
		try (Statement st = year.createStatement()) {
			st.executeUpdate("INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF) VALUES ('C',8,'REFORMAS DEL SUR SL')");
			st.executeUpdate("INSERT INTO CLIENTES (CODIGO,TIPO,MONEDA,NCOPIASA,PDTSERV,PDTFACT,PAGOSPDT,FORMAPAGO,BLOQUEADO) VALUES (8,'C',1,1,0,0,0,1,FALSE)");
		}
		OrderContext window = savedOrder("C");
		SalesOrderHeader header = window.orderForm;
		// Saved again before it has lines, the order has nothing pending to move.
		header.reference.setObject("OBRA NORTE");
		header.save();
		addLine(window.linesForm, "PINTURA", "4", "5");
		List<String> before = CompanyCreationTest.rows(year, "SELECT PDTSERV FROM CLIENTES WHERE CODIGO>=7 AND CODIGO<=8 ORDER BY CODIGO");
		// The order header procedure (FRM_PEDIDOS) moves what is pending from the old customer to the new one.
		header.department.setObject(8);
		header.refreshLookups();
		header.save();
		List<String> after = CompanyCreationTest.rows(year, "SELECT PDTSERV FROM CLIENTES WHERE CODIGO>=7 AND CODIGO<=8 ORDER BY CODIGO");
		assertEquals(0, new BigDecimal(before.get(0)).subtract(new BigDecimal("20")).compareTo(new BigDecimal(after.get(0))));
		assertEquals(0, new BigDecimal(before.get(1)).add(new BigDecimal("20")).compareTo(new BigDecimal(after.get(1))));
		assertEquals(List.of("8"), CompanyCreationTest.rows(year, "SELECT CLIENTE FROM VENPEDIDOS WHERE ANYO=2026 AND SERIE='C' AND NUMERO="
				+ header.number.getObject()));
	}

	/** The customer's "Pdte. de servir" (PDTSERV) follows its order's pending total: lines typed, served by a note and
	 * deleted, and the order deleted. */
	@Test
	void theCustomersPendingToServeFollowsItsOrder() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
		try (Statement st = year.createStatement()) {
			st.executeUpdate("INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF) VALUES ('C',12,'FERRETERIA DEL ESTE SL')");
			st.executeUpdate("INSERT INTO CLIENTES (CODIGO,TIPO,MONEDA,NCOPIASA,PDTSERV,PDTFACT,PAGOSPDT,FORMAPAGO,BLOQUEADO) VALUES (12,'C',1,1,0,0,0,1,FALSE)");
		}
		OrderContext window = savedOrder("S");
		SalesOrderHeader header = window.orderForm;
		header.department.setObject(12);
		header.refreshLookups();
		header.save();
		addLine(window.linesForm, "TORNILLOS", "4", "2");
		addLine(window.linesForm, "BROCAS", "3", "3");
		String pending = "SELECT PDTSERV FROM CLIENTES WHERE CODIGO=12";
		assertEquals(List.of("17.00"), CompanyCreationTest.rows(year, pending));
		// 1 of the 3 BROCAS served by a delivery note's line, through FRM_PEDIDOS_LIN's IUPDATE.
		try (java.sql.PreparedStatement ps = year.prepareStatement("CALL FRM_PEDIDOS_LIN (?,?,?,?,?,?,?,?)")) {
			Object[] args = { "IUPDATE", "VENPEDLIN", 2026, "S", header.number.getObject(), 2, null, BigDecimal.ONE };
			for (int i = 0; i < args.length; i++) ps.setObject(i + 1, args[i]);
			ps.executeUpdate();
		}
		assertEquals(List.of("14.00"), CompanyCreationTest.rows(year, pending));
		QuoteWindowTest.deletedThroughBorrar(window, window.linesForm);
		assertEquals(List.of("8.00"), CompanyCreationTest.rows(year, pending));
		QuoteWindowTest.deletedThroughBorrar(window, header);
		assertEquals(List.of("0.00"), CompanyCreationTest.rows(year, pending));
	}

	/** The header's "Riesgo disp.": the limit of the customer typed (RLIMITE) less what it has pending, its invoicing
	 * customer's (CFACTURAR) when it has one, nothing with no limit; as its saved line and the order read again give it. */
	@Test
	void theHeaderShowsTheCreditLeftToTheCustomer() throws Exception {
		try (Statement st = year.createStatement()) {
			st.executeUpdate("INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF) VALUES ('C',13,'GRUAS DEL OESTE SL')");
			st.executeUpdate("INSERT INTO CLIENTES (CODIGO,TIPO,MONEDA,NCOPIASA,PDTSERV,PDTFACT,PAGOSPDT,FORMAPAGO,BLOQUEADO,RLIMITE) VALUES (13,'C',1,1,0,0,0,1,FALSE,15)");
			st.executeUpdate("INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF) VALUES ('C',14,'GRUAS OESTE OBRA 2')");
			st.executeUpdate("INSERT INTO CLIENTES (CODIGO,TIPO,MONEDA,NCOPIASA,PDTSERV,PDTFACT,PAGOSPDT,FORMAPAGO,BLOQUEADO,CFACTURAR) VALUES (14,'C',1,1,0,0,2,1,FALSE,13)");
		}
		OrderContext window = (OrderContext) new ReleaseMenuCatalog().create("FRM_VENPEDIDOS", QuoteWindowTest.context(year), new ManagementParams(year));
		SalesOrderHeader header = window.orderForm;
		header.newRecord();
		header.year.setObject(2026);
		header.series.setObject("R");
		DesktopStartTest.type(header.department, 13);
		assertEquals("15.00", String.valueOf(header.riskAvailable.getObject()));
		header.save();
		Object[] order = header.getKey();
		addLine(window.linesForm, "VALLAS", "2", "10");
		assertEquals("-5.00", String.valueOf(header.riskAvailable.getObject()));
		// 14 is invoiced to 13: 13's limit less 13's pending and 14's own PAGOSPDT; 7 has no limit.
		header.newRecord();
		DesktopStartTest.type(header.department, 14);
		assertEquals("-7.00", String.valueOf(header.riskAvailable.getObject()));
		DesktopStartTest.type(header.department, 7);
		assertNull(header.riskAvailable.getObject());
		// Read again, as the window's search or onRecord reads it, the order shows its own customer's.
		header.load(order);
		assertEquals("-5.00", String.valueOf(header.riskAvailable.getObject()));
		// A new order, with no customer yet, shows nothing.
		header.newRecord();
		assertNull(header.riskAvailable.getObject());
	}

	/** A line whose article is typed and then cleared takes a description of its own, as a free-text line. */
	@Test
	void aLineWithItsArticleClearedTakesItsOwnDescription() throws Exception {
		try (Statement st = year.createStatement()) {
			st.executeUpdate("INSERT INTO ARTICULOS (CODIGO,NOMBRE,TIPOIVA,ESCALAC,ESCALAV,PVENTA1) VALUES ('CLV','Clavo',1,4,2,1)");
		}
		OrderContext window = savedOrder("P");
		SalesOrderLines lines = window.linesForm;
		lines.newRecord();
		DesktopStartTest.type(lines.article, "CLV");
		// The code deleted in the field (one the user can type in) and the field left: its check, then its change actions.
		assertTrue(lines.article.isEditable());
		for (java.awt.event.FocusListener l : lines.article.getFocusListeners()) l.focusGained(new java.awt.event.FocusEvent(lines.article, java.awt.event.FocusEvent.FOCUS_GAINED));
		lines.article.setText("");
		lines.article.verify(true);
		for (java.awt.event.FocusListener l : lines.article.getFocusListeners()) l.focusLost(new java.awt.event.FocusEvent(lines.article, java.awt.event.FocusEvent.FOCUS_LOST));
		assertTrue(lines.description.isEditable() && lines.description.isEnabled());
	}

	@Test
	void clonedLineIsTheOrdersNextLine() throws Exception {
		OrderContext window = savedOrder("P");
		SalesOrderHeader header = window.orderForm;
		SalesOrderLines lines = window.linesForm;
		addLine(lines, "ANDAMIO", "3", "5");
		// The line form's menu item "Clonar línea de pedido" ('CLONAR' of FRM_PEDIDOS_LIN).
		lines.duplicate();
		assertEquals(List.of("1,ANDAMIO,3.000,5.0000", "2,ANDAMIO,3.000,5.0000"), CompanyCreationTest.rows(year,
				"SELECT LINEA,NOMBRE,UNIDADES,PRECIO FROM VENPEDLIN WHERE ANYO=2026 AND SERIE='P' AND NUMERO=" + header.number.getObject()));
		// The form shows the copy, and the header the order's new total.
		assertEquals(2, lines.lineNo.getObject());
		assertEquals(0, new BigDecimal("30").compareTo(header.totalOrdered.getDecimal()));
	}

	/**
	 * On a year made from the company menu, a new line of an article whose series type has sizes and colours takes
	 * "Introducir tallas y colores" from the lines' Menú: the grid shown, typed with the keys, adds nothing when it is
	 * cancelled and one order line a grid line (size-colour, units, the line's price) when it is accepted. A line that its
	 * checks refuse (a colour not in the series type) shows its message once and keeps the grid open at Aceptar, storing
	 * nothing, until it is corrected; then a sizes-only article's grid ("Tallas") stores its own size, a code that the
	 * first series type has too, typed below a line left empty with its units passed over: that line alone is stored, with
	 * one unit.
	 */
	@Test
	void theLinesMenuTakesSizesAndColoursTypedInItsGrid() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
		// The desktop's year is made in a data folder of its own; the class's year goes on in its folder afterwards.
		String data = System.getProperty("security.data");
		MenuWindowsTest.companyWithFirstYear("GESTPEDTALLAS");
		EmpresaMenu menu = DesktopStartTest.started("GESTPEDTALLAS");
		try (Connection other = new bd4.jdbc.EngineConnection("jdbc:bd4://" + menu.getDatabase(), "DBA", "SQL"); Statement st = other.createStatement()) {
			st.executeUpdate("INSERT INTO ARTSERTIP (CODIGO,NOMBRE,NUMERACION,VENTADISP,IMPRIMIR,PRECIOSER) VALUES (1,'Ropa','A',FALSE,FALSE,FALSE)");
			st.executeUpdate("INSERT INTO ARTSERTIP (CODIGO,NOMBRE,NUMERACION,VENTADISP,IMPRIMIR,PRECIOSER) VALUES (2,'Pantalones','A',FALSE,FALSE,FALSE)");
			for (String size : new String[] { "S", "M" }) for (int type = 1; type <= 2; type++) st.executeUpdate("INSERT INTO ARTTALLAS (SERTIP,CODIGO) VALUES (" + type + ",'" + size + "')");
			for (String colour : new String[] { "ROJO", "AZUL" }) st.executeUpdate("INSERT INTO ARTCOLORES (SERTIP,CODIGO) VALUES (1,'" + colour + "')");
			st.executeUpdate("INSERT INTO ARTICULOS (CODIGO,NOMBRE,TIPOIVA,ESCALAC,ESCALAV,SERTIP,PVENTA1) VALUES ('SER','Camiseta',1,4,2,1,10)");
			st.executeUpdate("INSERT INTO ARTICULOS (CODIGO,NOMBRE,TIPOIVA,ESCALAC,ESCALAV,SERTIP,PVENTA1) VALUES ('SERT','Pantalon',1,4,2,2,20)");
			OrderContext window = DesktopStartTest.open(menu, "FRM_VENPEDIDOS", OrderContext.class);
			SalesOrderLines lines = window.linesForm;
			// An order of customer 1 (the year's "Ventas contado"), and new lines at 10.
			DesktopStartTest.onEdt(() -> {
				window.orderForm.newRecord();
				window.orderForm.series.setObject("A");
				DesktopStartTest.type(window.orderForm.department, 1);
				window.orderForm.save();
				return null;
			});
			for (boolean accept : new boolean[] { false, true }) {
				SizeColorForm grid = typedInGrid(lines, "SER", SizeColorForm.class, "S\tROJO\t2\t\tM\tAZUL\t3\t");
				EventQueue.invokeLater(accept ? grid::pressAccept : grid::onClose);
				for (int i = 0; i < 100 && DesktopStartTest.onEdt(grid::isShowing); i++) Thread.sleep(50);
				DesktopStartTest.onEdt(() -> null);
				if (!accept) assertEquals(List.of(), CompanyCreationTest.rows(other, "SELECT LINEA FROM VENPEDLIN"));
			}
			assertEquals(List.of("1,SER,S-ROJO,2.000,10.0000", "2,SER,M-AZUL,3.000,10.0000"),
					CompanyCreationTest.rows(other, "SELECT LINEA,ARTICULO,ARTSERIE,UNIDADES,PRECIO FROM VENPEDLIN WHERE SERIE='A'"));
			// VERDE is no colour of the type: its message; Aceptar then keeps the grid, asking nothing more, and stores nothing.
			SizeColorForm grid = typedInGrid(lines, "SER", SizeColorForm.class, "S\tVERDE\t");
			JOptionPane refusal = DesktopStartTest.find(JOptionPane.class);
			assertEquals("No se ha encontrado: ARTCOLORES", DesktopStartTest.onEdt(() -> {
				SwingUtilities.getWindowAncestor(refusal).dispose();
				return refusal.getMessage();
			}));
			EventQueue.invokeLater(grid::pressAccept);
			Thread.sleep(500);
			assertEquals(List.of(true, List.of()), DesktopStartTest.onEdt(() -> {
				List<JOptionPane> shown = new java.util.ArrayList<>();
				for (java.awt.Window w : java.awt.Window.getWindows()) if (w.isShowing() && w instanceof javax.swing.JDialog d) DesktopStartTest.collect(d.getContentPane(), JOptionPane.class, shown);
				return List.of(grid.isShowing(), shown);
			}));
			assertEquals(2, CompanyCreationTest.rows(other, "SELECT LINEA FROM VENPEDLIN").size());
			// Corrected to AZUL, with its units, the line is stored.
			typed(grid, 1, 0, "\b\b\b\b\bAZUL\t4\t");
			accepted(grid);
			// A sizes-only article after that grid: its Tallas grid keeps the line's series type and stores its own size.
			accepted(typedInGrid(lines, "SERT", SizeForm.class, "\t\t\tS\t\t"));
			assertEquals(List.of("3,SER,S-AZUL,4.000,10.0000", "4,SERT,S,1.000,10.0000"), CompanyCreationTest.rows(other,
					"SELECT LINEA,ARTICULO,ARTSERIE,UNIDADES,PRECIO FROM VENPEDLIN WHERE SERIE='A' AND LINEA>2"));
		} finally {
			EventQueue.invokeAndWait(() -> {
				for (java.awt.Window w : java.awt.Window.getWindows()) w.dispose();
			});
			menu.getConnection().close();
			System.setProperty("security.data", data);
		}
	}

	/**
	 * On a year made from the company menu, the lines' Menú "Asignar tarifa al pedido", answered Sí, gives the customer's
	 * pending orders, of every series, the special tariff he has now: their lines are repriced and their totals follow.
	 */
	@Test
	void theLinesMenuGivesThePendingOrdersTheCustomersTariff() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
		String data = System.getProperty("security.data");
		MenuWindowsTest.companyWithFirstYear("GESTPEDTARIFA");
		EmpresaMenu menu = DesktopStartTest.started("GESTPEDTARIFA");
		try (Connection other = new bd4.jdbc.EngineConnection("jdbc:bd4://" + menu.getDatabase(), "DBA", "SQL"); Statement st = other.createStatement()) {
			st.executeUpdate("INSERT INTO ARTICULOS (CODIGO,NOMBRE,TIPOIVA,ESCALAC,ESCALAV,PVENTA1) VALUES ('A','Tornillo',1,4,2,10)");
			st.executeUpdate("INSERT INTO TARIFAS (CODIGO,NOMBRE,MONEDA) VALUES ('T8','Especial',1)");
			st.executeUpdate("INSERT INTO TARIFASPRE (TARIFA,ARTICULO,PRECIO) VALUES ('T8','A',8)");
			OrderContext window = DesktopStartTest.open(menu, "FRM_VENPEDIDOS", OrderContext.class);
			SalesOrderLines lines = window.linesForm;
			// Orders of customer 1 in series P and Q, A x 2 and A x 3 at 10.
			for (Object[] order : new Object[][] { { "P", 2 }, { "Q", 3 } })
				DesktopStartTest.onEdt(() -> {
					window.orderForm.newRecord();
					window.orderForm.series.setObject(order[0]);
					DesktopStartTest.type(window.orderForm.department, 1);
					window.orderForm.save();
					lines.newRecord();
					DesktopStartTest.type(lines.article, "A");
					DesktopStartTest.type(lines.units, new BigDecimal(order[1].toString()));
					DesktopStartTest.type(lines.price, BigDecimal.TEN);
					lines.save();
					return null;
				});
			assertEquals(List.of("P,20.00", "Q,30.00"), CompanyCreationTest.rows(other, "SELECT SERIE,TOTPEDIDO FROM VENPEDIDOS ORDER BY SERIE"));
			// The customer is given the special tariff T8 (A at 8); Q's order is the one shown.
			st.executeUpdate("UPDATE CLIENTES SET TARIFACLI='T8' WHERE CODIGO=1");
			DesktopStartTest.chooseFromMenu(lines::showMenu, "Asignar tarifa al pedido");
			javax.swing.JOptionPane question = DesktopStartTest.find(javax.swing.JOptionPane.class);
			assertEquals("\u00bfDesea asignar la tarifa actual del cliente a sus pedidos pendientes?", question.getMessage());
			EventQueue.invokeAndWait(() -> {
				question.setValue("S\u00ed");
				javax.swing.SwingUtilities.getWindowAncestor(question).dispose();
			});
			DesktopStartTest.onEdt(() -> null); // the job that the answer runs ends
			assertEquals(List.of("P,8.0000,16.00", "Q,8.0000,24.00"), CompanyCreationTest.rows(other,
					"SELECT SERIE,L.PRECIO,TOTPEDIDO FROM VENPEDIDOS,VENPEDLIN L WHERE L.ANYO=ANYO AND L.SERIE=SERIE AND L.NUMERO=NUMERO ORDER BY SERIE"));
			// The order shown is read again.
			assertEquals(0, new BigDecimal("24").compareTo(DesktopStartTest.onEdt(window.orderForm.totalOrdered::getDecimal)));
		} finally {
			EventQueue.invokeAndWait(() -> {
				for (java.awt.Window w : java.awt.Window.getWindows()) w.dispose();
			});
			menu.getConnection().close();
			System.setProperty("security.data", data);
		}
	}

	/**
	 * On a year made from the company menu, the articles TOR and CLA typed in their card (FRM_ARTICULOS) as ones not allowing
	 * negative stock, TOR with 6 units typed on its warehouse line, ordered 12 and 5 and 2 of each served (PRO_VENPEDIDOSSERVIR):
	 * the order's Menú "Anular restos de los artículos sin stock", answered Sí, annuls the 6 pending units of TOR that its stock
	 * of 4 can't cover, and the 3 of CLA, whose stock is -2, and the order's totals follow; TOR, which has movements now, can't
	 * be switched to keep no stock.
	 */
	@Test
	void theOrdersMenuAnnulsWhatTheStockOfArticlesWithoutNegativeStockCantCover() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
		String data = System.getProperty("security.data");
		MenuWindowsTest.companyWithFirstYear("GESTPEDSINSTOCK");
		EmpresaMenu menu = DesktopStartTest.started("GESTPEDSINSTOCK");
		try (Connection other = new bd4.jdbc.EngineConnection("jdbc:bd4://" + menu.getDatabase(), "DBA", "SQL")) {
			ArticleStockForm articles = DesktopStartTest.open(menu, "FRM_ARTICULOS", ArticleStockForm.class);
			StockBlock card = articles.stockBlock;
			ComboBox stockControl = (ComboBox) card.getRow().getField("PSTOCKN");
			for (String article : new String[] { "TOR", "CLA" }) {
				DesktopStartTest.onEdt(() -> {
					card.newRecord();
					DesktopStartTest.type(card.articleCode, article);
					DesktopStartTest.type((TextField) card.getRow().getField("NOMBRE"), article);
					DesktopStartTest.type((TextField) card.getRow().getField("TIPOIVA"), 1);
					return stockControl.requestFocusInWindow();
				});
				for (int i = 0; i < 100 && !DesktopStartTest.onEdt(stockControl::isFocusOwner); i++) Thread.sleep(50);
				// "No permite negativo", chosen with its first letter.
				RatioSummaryTest.type("N");
				DesktopStartTest.onEdt(() -> {
					card.save();
					return null;
				});
			}
			DesktopStartTest.onEdt(() -> {
				card.load("TOR");
				articles.warehouseBlock.newRecord();
				DesktopStartTest.type((TextField) articles.warehouseBlock.getRow().getField("ALMACEN"), 1);
				articles.warehouseBlock.unitStockField.setText("6");
				articles.warehouseBlock.unitStockField.setModified(true);
				articles.warehouseBlock.unitStockField.verify(true);
				articles.warehouseBlock.save();
				return null;
			});
			OrderContext window = DesktopStartTest.open(menu, "FRM_VENPEDIDOS", OrderContext.class);
			Object number = DesktopStartTest.onEdt(() -> {
				window.orderForm.newRecord();
				window.orderForm.series.setObject("P");
				DesktopStartTest.type(window.orderForm.department, 1);
				window.orderForm.save();
				for (Object[] line : new Object[][] { { "TOR", 12 }, { "CLA", 5 } }) {
					window.linesForm.newRecord();
					DesktopStartTest.type(window.linesForm.article, line[0]);
					DesktopStartTest.type(window.linesForm.units, new BigDecimal((Integer) line[1]));
					DesktopStartTest.type(window.linesForm.price, BigDecimal.TEN);
					window.linesForm.save();
				}
				return window.orderForm.number.getObject();
			});
			// 2 of each line served: the order's lines loaded in the service window, the first chosen, 2 typed as the units of
			// each, and a new note V.
			OrderServeWindow serve = DesktopStartTest.open(menu, "PRO_VENPEDIDOSSERVIR", OrderServeWindow.class);
			DesktopStartTest.onEdt(() -> {
				serve.seriesField.setObject("P");
				serve.numberField.setObject(number);
				return serve.numberField.requestFocusInWindow();
			});
			for (int i = 0; i < 100 && !DesktopStartTest.onEdt(serve.numberField::isFocusOwner); i++) Thread.sleep(50);
			java.awt.KeyboardFocusManager focus = java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager();
			DesktopStartTest.onEdt(() -> {
				serve.accept();
				List<OrderLineGrid> grid = new java.util.ArrayList<>();
				DesktopStartTest.collect(serve.getContentPane(), OrderLineGrid.class, grid);
				grid.get(0).grid.setRowSelectionInterval(0, 0);
				return null;
			});
			// The units are typed where the focus stands once it has reached them (it may pass through other fields first).
			for (int line = 0; line < 2; line++) {
				boolean typed = false;
				for (int i = 0; i < 100 && !typed; i++) {
					typed = DesktopStartTest.onEdt(() -> {
						if (!(focus.getFocusOwner() instanceof DecimalField units)) return false;
						units.setObject(new BigDecimal(2));
						serve.accept();
						return true;
					});
					if (!typed) Thread.sleep(50);
				}
			}
			EventQueue.invokeLater(() -> {
				try {
					serve.accept();
				} catch (Exception e) {
					throw new AssertionError(e);
				}
			});
			DeliveryTransferForm note = DesktopStartTest.find(DeliveryTransferForm.class);
			DesktopStartTest.onEdt(() -> {
				note.newDocumentCheckBox.setSelected(true);
				note.seriesField.setObject("V");
				((NavigationToolBar) note.getToolBarComponent()).newButton.doClick();
				return null;
			});
			for (int i = 0; i < 100 && CompanyCreationTest.rows(other, "SELECT UNIDADES FROM VENALBLIN").size() < 2; i++) Thread.sleep(50);
			assertEquals(List.of("CLA,false,-2.000", "TOR,false,4.000"), CompanyCreationTest.rows(other,
					"SELECT CODIGO,PSTOCKN,A.STOCKUNI FROM ARTICULOS,ARTICALM A WHERE A.ARTICULO=CODIGO AND CODIGO>'B' ORDER BY CODIGO"));
			DesktopStartTest.chooseFromMenu(window.orderForm::showMenu, "Anular restos de los art\u00edculos sin stock");
			JOptionPane question = DesktopStartTest.find(JOptionPane.class);
			EventQueue.invokeAndWait(() -> {
				question.setValue("S\u00ed");
				SwingUtilities.getWindowAncestor(question).dispose();
			});
			DesktopStartTest.onEdt(() -> null); // the job that the answer runs ends
			assertEquals(List.of("TOR,2.000,6.000,170.00,40.00,90.00,40.00", "CLA,2.000,3.000,170.00,40.00,90.00,40.00"), CompanyCreationTest.rows(other,
					"SELECT L.ARTICULO,L.UNISERVIDO,L.UNIANULADO,TOTPEDIDO,TOTSERVIDO,TOTANULADO,TOTPENDIENTE FROM VENPEDIDOS,VENPEDLIN L"
							+ " WHERE L.ANYO=ANYO AND L.SERIE=SERIE AND L.NUMERO=NUMERO ORDER BY L.LINEA"));
			// Switched to keep no stock ("Sin gestión"), TOR is refused.
			Exception refused = assertThrows(java.util.concurrent.ExecutionException.class, () -> DesktopStartTest.onEdt(() -> {
				card.load("TOR");
				stockControl.setSelectedIndex(0);
				card.save();
				return null;
			}));
			assertEquals("No se puede modificar la gesti\u00f3n de stock ni el control por series porque el art\u00edculo tiene movimientos.",
					lib.util.Errors.describe(refused.getCause()));
			assertEquals(List.of("false"), CompanyCreationTest.rows(other, "SELECT PSTOCKN FROM ARTICULOS WHERE CODIGO='TOR'"));
		} finally {
			EventQueue.invokeAndWait(() -> {
				for (java.awt.Window w : java.awt.Window.getWindows()) w.dispose();
			});
			menu.getConnection().close();
			System.setProperty("security.data", data);
		}
	}

	/** A new line of the article at 10, its grid chosen from the lines' Menú, and the keys typed in it from its first cell. */
	private static <G extends VariantForm> G typedInGrid(SalesOrderLines lines, String article, Class<G> type, String keys) throws Exception {
		DesktopStartTest.onEdt(() -> {
			lines.newRecord();
			DesktopStartTest.type(lines.article, article);
			lines.price.setObject(new BigDecimal("10"));
			return null;
		});
		DesktopStartTest.chooseFromMenu(lines::showMenu, "Introducir tallas y colores");
		G grid = DesktopStartTest.find(type);
		typed(grid, 0, 0, keys);
		return grid;
	}

	/** The keys typed in the grid from its cell of the column and line, the grid's window focused again as after a message. */
	static void typed(VariantForm grid, int column, int line, String keys) throws Exception {
		EventQueue.invokeAndWait(() -> grid.table.cellAt(column, line).getComponent().requestFocus());
		for (int i = 0; i < 100 && !DesktopStartTest.onEdt(() -> grid.table.cellAt(column, line).hasFocus()); i++) Thread.sleep(50);
		RatioSummaryTest.type(keys);
	}

	/** The grid accepted with its Aceptar, once it has closed. */
	private static void accepted(VariantForm grid) throws Exception {
		EventQueue.invokeLater(grid::pressAccept);
		for (int i = 0; i < 100 && DesktopStartTest.onEdt(grid::isShowing); i++) Thread.sleep(50);
		DesktopStartTest.onEdt(() -> null);
	}

	@Test
	void sizesAndColoursMakeOneLineEach() throws Exception {
		try (Statement st = year.createStatement()) {
			st.executeUpdate("INSERT INTO VENPEDIDOS (ANYO,SERIE,NUMERO,CLIENTE,CAMBIO) VALUES (2026,'T',1,7,1)");
		}
		// As OrderLineFormBase.insertSizeColors sends them: the new line, and [size, colour, units, price] entries.
		lib.util.XMap line = new lib.util.XMap();
		line.put("ANYO", 2026);
		line.put("SERIE", "T");
		line.put("NUMERO", 1);
		line.put("ARTICULO", "CAMISA");
		line.put("PRECIO", new BigDecimal("8"));
		line.put("ARTSERTIP", 1);
		try (java.sql.PreparedStatement ps = year.prepareStatement("CALL FRM_PEDIDOS_LIN (?,?,?,?)")) {
			ps.setObject(1, "TALLACOL");
			ps.setObject(2, "VENPEDLIN");
			ps.setObject(3, line);
			ps.setObject(4, lib.util.XArray.valueOf(lib.util.XArray.valueOf("M", "AZUL", new BigDecimal("2"), null),
					lib.util.XArray.valueOf("L", null, BigDecimal.ONE, new BigDecimal("9"))));
			java.sql.ResultSet rs = ps.executeQuery();
			assertTrue(rs.next());
			assertEquals(2, rs.getInt("LINEA"));
		}
		assertEquals(List.of("1,CAMISA,M-AZUL,2.000,8.0000", "2,CAMISA,L,1.000,9.0000"), CompanyCreationTest.rows(year,
				"SELECT LINEA,ARTICULO,ARTSERIE,UNIDADES,PRECIO FROM VENPEDLIN WHERE ANYO=2026 AND SERIE='T' AND NUMERO=1"));
		assertEquals(List.of("25.00"), CompanyCreationTest.rows(year, "SELECT TOTPEDIDO FROM VENPEDIDOS WHERE ANYO=2026 AND SERIE='T' AND NUMERO=1"));
	}
}
