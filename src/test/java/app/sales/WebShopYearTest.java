package app.sales;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

import bd4.jdbc.EngineConnection;

/**
 * The web shop on a company year: the web settings saved in their window (FRM_PARWEB), a customer of the customers'
 * card, then the shop's calls in the order of the README's example, over a JDBC connection of their own, end in a
 * sales order of the web's series, whose document stored by the shop is listed and read back; the order, stored with
 * its totals as the desktop keeps them, is served into a delivery note from the service window of the menu.
 */
class WebShopYearTest {

    private static ResultSet call(Connection c, String name, Object... args) throws SQLException {
	StringBuilder sql = new StringBuilder("CALL ").append(name).append(" (");
	for (int i = 0; i < args.length; i++) sql.append(i == 0 ? "?" : ",?");
	PreparedStatement ps = c.prepareStatement(sql.append(')').toString());
	for (int i = 0; i < args.length; i++) ps.setObject(i + 1, args[i]);
	ps.execute();
	return ps.getResultSet();
    }

    @Test
    void theShopsCallsEndInASalesOrderOfTheYear() throws Exception {
	DatabaseServer.registerProcedures();
	try (Connection year = CompanyCreationTest.year("GESTWEB")) {
	    AppContext2 context = CustomerCardTest.context(year);
	    ReleaseMenuCatalog catalog = new ReleaseMenuCatalog();
	    BaseForm logo = ((BaseFrame) catalog.create("FRM_LOGOTIPOS", context, new ManagementParams(year))).currentForm();
	    logo.newRecord();
	    logo.getRow().set("CODIGO", 2);
	    logo.getRow().set("NOMBRE", "Cabecera");
	    ByteArrayOutputStream png = new ByteArrayOutputStream();
	    ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", png);
	    logo.getRow().set("IMAGEN", png.toByteArray());
	    logo.save();
	    RecordDialog web = (RecordDialog) ((BaseFrame) catalog.create("FRM_PARWEB", context, new ManagementParams(year))).currentForm();
	    web.prepare(); // the window is shown
	    web.newRecord();
	    web.getRow().set("TITULO", "Ferretería en línea");
	    web.getRow().set("LOGOTIPO", 2);
	    web.getRow().set("MAILFROM", "tienda@ejemplo.es");
	    web.getRow().set("MAILSMTP", "localhost");
	    web.getRow().set("PEDSERIE", "P");
	    web.save();
	    try (Statement st = year.createStatement()) {
		st.executeUpdate("INSERT INTO FORMASPAGO (CODIGO,NOMBRE) VALUES (2,'Contado')");
		st.executeUpdate("UPDATE CLIENTEST SET FORMAPAGO=2 WHERE CODIGO=1");
	    }
	    // The sales settings turn the web shop on, so the customers' card shows its web access.
	    BaseFrame sales = (BaseFrame) catalog.create("FRM_PARVENTAS", context, new AccountingParams(year));
	    sales.prepareForms();
	    sales.currentForm().getRow().set("MENUWEB", true);
	    sales.currentForm().save();
	    OrderLinesForm customers = new OrderLinesForm(context, new ManagementParams(year));
	    BaseForm card = customers.linesTable;
	    card.newRecord();
	    card.getRow().set("CODIGO", 7);
	    card.getRow().set("NOMBREF", "Luis Gil");
	    List<CheckBox> boxes = new ArrayList<>();
	    DesktopStartTest.collect(customers.getContentPane(), CheckBox.class, boxes);
	    boxes.stream().filter(b -> b.getText().equals("Permitir acceso")).findFirst().orElseThrow().doClick();
	    List<PasswordField> password = new ArrayList<>();
	    DesktopStartTest.collect(customers.getContentPane(), PasswordField.class, password);
	    password.get(0).setText("secreta");
	    card.save();
	    // FRM_CLIENTES stores the hash of the password typed, which WEB_USER checks.

	    // The documents stored are kept in files/<database> of the base folder, a folder of the test's own.
	    System.setProperty("security.home", Files.createTempDirectory("tienda").toString());
	    Object number;
	    try (Connection shop = new EngineConnection("jdbc:bd4://GESTWEB_2026_1", "DBA", "SQL")) {
		ResultSet settings = call(shop, "SELECT_PARWEB");
		assertTrue(settings.next());
		assertEquals("Ferretería en línea", settings.getString("TITULO").trim());
		ResultSet user = call(shop, "WEB_USER", 7, "secreta");
		assertTrue(user.next());
		ResultSet article = call(shop, "WEB_ARTICULO", "1");
		assertTrue(article.next());
		assertFalse(article.getBoolean("EXISTE"), "article 1 is in no web category");
		ResultSet price = call(shop, "WEB_PRECIO", "1", 7);
		assertTrue(price.next());
		assertTrue(call(shop, "WEB_STOCK", "1", 1).next());
		call(shop, "WEB_CARRITO", "1", 2).next();
		ResultSet order = call(shop, "WEB_FINALIZAR_COMPRA", 7);
		assertTrue(order.next());
		number = order.getInt("NUMERO");
		ResultSet lines = call(shop, "WEB_PEDIDO", 7, order.getInt("ANYO"), order.getString("SERIE"), order.getInt("NUMERO"));
		assertTrue(lines.next());
		assertEquals("1", lines.getString("ARTICULO").trim());
		// The shop stores a document of the order, lists the order's documents and reads the one stored.
		byte[] pdf = "%PDF-1.4 pedido".getBytes();
		call(shop, "WEB_DOCVENPEDIDOS_INSERT", order.getInt("ANYO"), order.getString("SERIE"), order.getInt("NUMERO"), "pedido.pdf", pdf.length, new ByteArrayInputStream(pdf));
		ResultSet documents = call(shop, "WEB_DOCVENPEDIDOS", order.getInt("ANYO"), order.getString("SERIE"), order.getInt("NUMERO"));
		assertTrue(documents.next());
		ResultSet document = call(shop, "WEB_DOCUMENTO", documents.getInt("FILE"));
		assertTrue(document.next());
		assertEquals("pedido.pdf", document.getString("NOMBRE").trim());
		assertArrayEquals(pdf, document.getBytes("DATOS"));
	    } finally {
		System.clearProperty("security.home");
	    }
	    assertEquals(List.of("2026,P,7,1,2,12"), TestServer.rows(year,
		    "SELECT P.ANYO,P.SERIE,P.CLIENTE,L.ARTICULO,L.UNIDADES,L.PRECIO FROM VENPEDIDOS P,VENPEDLIN L WHERE P.ANYO=L.ANYO AND P.SERIE=L.SERIE AND P.NUMERO=L.NUMERO"));
	    // The order has its totals and its line nothing annulled, as the desktop keeps them, and is served whole from the
	    // service window of the menu (PRO_VENPEDIDOSSERVIR) into a note V of 24.00.
	    String totals = "SELECT TOTPEDIDO,TOTPENDIENTE,TOTSERVIDO,TOTANULADO,P.SERVIDO,L.UNISERVIDO,L.UNIANULADO FROM VENPEDIDOS P,VENPEDLIN L"
		    + " WHERE P.ANYO=L.ANYO AND P.SERIE=L.SERIE AND P.NUMERO=L.NUMERO";
	    assertEquals(List.of("24,24,0,0,false,0,0"), TestServer.rows(year, totals));
	    Object note = OrderServiceTest.served(year, number, 7, 20260410);
	    assertEquals(List.of("24,0,24,0,true,2,0"), TestServer.rows(year, totals));
	    assertEquals(List.of("1,2,24"), TestServer.rows(year, "SELECT L.ARTICULO,L.UNIDADES,B.TOTALBARAN FROM VENALBLIN L,VENALBARANES B"
		    + " WHERE B.ANYO=L.ANYO AND B.SERIE=L.SERIE AND B.NUMERO=L.NUMERO AND B.SERIE='V' AND B.NUMERO=" + note));
	    // A customer made by the shop (CLIENTE_CREAR) stores its discounts as 0, as one typed with none: its order lists its lines.
	    try (Connection shop = new EngineConnection("jdbc:bd4://GESTWEB_2026_1", "DBA", "SQL")) {
		Object[] values = new Object[29];
		values[2] = "Ana Ruiz";
		ResultSet customer = call(shop, "CLIENTE_CREAR", values);
		assertTrue(customer.next());
		call(shop, "WEB_CARRITO", "1", 1).next();
		ResultSet order = call(shop, "WEB_FINALIZAR_COMPRA", customer.getInt("CODIGO"));
		assertTrue(order.next());
		ResultSet lines = call(shop, "WEB_PEDIDO", customer.getInt("CODIGO"), order.getInt("ANYO"), order.getString("SERIE"), order.getInt("NUMERO"));
		assertTrue(lines.next());
		assertEquals("1", lines.getString("ARTICULO").trim());
	    }
	}
	CompanyCreationTest.main.close();
    }
}
