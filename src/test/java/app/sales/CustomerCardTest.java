package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import bd4.jdbc.EngineConnection;

/**
 * The customers' card (FRM_CLIENTES): a customer is stored as a CONTACTOS row of type C together
 * with its CLIENTES row, which takes the payment method and discounts of its customer type, and
 * XGET_CLIENTE finds it by its tax id; its follow-up entries keep their concept; its Imprimir prints its card alone;
 * with the web shop on, a web password typed on a customer read is asked for as the window closes: No keeps the
 * stored one, Sí stores the new one; access allowed with the password field empty stores none.
 */
class CustomerCardTest {

    @Test
    void aCustomerIsStoredWithItsOwnRow() throws Exception {
	CompanyCreationTest.mainDatabase("GESTCUSTCARD");
	CompanyCreationTest.create(1);
	try (Connection year = new EngineConnection("jdbc:bd4://GESTCUSTCARD_2026_1", "DBA", "SQL"); Statement st = year.createStatement()) {
	    st.executeUpdate("INSERT INTO FORMASPAGO (CODIGO,NOMBRE) VALUES (2,'Contado')");
	    st.executeUpdate("UPDATE CLIENTEST SET FORMAPAGO = 2, DTOCOM = 5 WHERE CODIGO = 1");
	    ProcedureRegistry2.registerProcedures();
	    ReportJob[] printed = new ReportJob[1];
	    OrderLinesForm window = new OrderLinesForm(printing(year, printed), new ManagementParams(year));
	    BaseForm card = window.linesTable;
	    for (int code : new int[] { 9, 7 }) {
		card.newRecord();
		card.getRow().set("CODIGO", code);
		card.getRow().set("NOMBREF", code == 7 ? "Luis Gil" : "Eva Sanz");
		card.getRow().set("DNICIF", code == 7 ? "12345678Z" : "87654321X");
		card.save();
	    }
	    // XGET_CLIENTE gives the code of the customer of a tax id, and refuses one that two customers share.
	    assertEquals(List.of("7"), CompanyCreationTest.rows(year, "CALL XGET_CLIENTE ('12345678Z')"));
	    st.executeUpdate("INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF,DNICIF) VALUES ('C',8,'Eva Gil','12345678Z')");
	    assertEquals("Hay más de un cliente con el mismo NIF.", assertThrows(java.sql.SQLException.class,
		    () -> CompanyCreationTest.rows(year, "CALL XGET_CLIENTE ('12345678Z')")).getMessage().split("\n")[0]);
	    st.executeUpdate("DELETE FROM CONTACTOS WHERE TIPO='C' AND CODIGO=8");
	    assertEquals(List.of("C,7,Luis Gil"), CompanyCreationTest.rows(year, "SELECT TIPO,CODIGO,NOMBREF FROM CONTACTOS WHERE TIPO = 'C' AND CODIGO = 7"));
	    assertEquals(List.of("C,7,1,2,5.00"), CompanyCreationTest.rows(year, "SELECT TIPO,CODIGO,TIPOG,FORMAPAGO,DTOCOM FROM CLIENTES WHERE CODIGO = 7"));
	    // A follow-up entry keeps the concept typed (SEGTIPO, a code of SEGTIPOS); an unknown one is refused.
	    st.executeUpdate("INSERT INTO SEGTIPOS (CODIGO,NOMBRE) VALUES ('1','Llamada')");
	    FollowUpPanel followUp = window.buttons;
	    for (String concept : new String[] { "9", "1" }) {
		followUp.newRecord();
		((TextField) followUp.getRow().getField("SEGTIPO")).setText(concept);
		if (concept.equals("9")) assertEquals("Concepto", assertThrows(ValidationException.class, followUp::save).getMessage());
		else followUp.save();
	    }
	    assertEquals(List.of("C,7,1"), CompanyCreationTest.rows(year, "SELECT CONTIP,CONCOD,SEGTIPO FROM CONTACTOSEG"));
	    // Imprimir opens "FichasClientes" on the range of the customer shown, and prints his card alone; its procedure
	    // joins the customer's special tariff, insurer and route, which both customers name.
	    for (String table : new String[] { "TARIFAS", "VENSEGUROS", "CLIRUTAS" })
		st.executeUpdate("INSERT INTO " + table + " (CODIGO,NOMBRE) VALUES (" + (table.equals("CLIRUTAS") ? "1" : "'1'") + ",'" + table + "')");
	    st.executeUpdate("UPDATE CLIENTES SET TARIFACLI='1',SEGUROCOD='1',TPORTES=1,RUTA=1,ENOMBREF='Almacén Gil' WHERE CODIGO=7 OR CODIGO=9");
	    window.print();
	    ReportJob cards = printed[0];
	    String page = CompanyCreationTest.pdfPages(cards, cards.getFrame().getParams(), year, java.io.File.createTempFile("fichascli", ".pdf")).get(0);
	    for (String text : new String[] { "7LuisGil", "NIF:12345678Z", "Direccióndeenvío", "Nombrefiscal:AlmacénGil" })
		assertTrue(page.replace(" ", "").contains(text), text + " in " + page);
	    assertFalse(page.contains("Eva Sanz"), page);
	}
	CompanyCreationTest.main.close();
    }

    @Test
    void aWebPasswordTypedOnACustomerIsAskedForAsTheWindowCloses() throws Exception {
	assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
	EmpresaMenu menu = webShopStarted("GESTCLIWEB");
	try (Connection check = new EngineConnection("jdbc:bd4://" + menu.getDatabase(), "DBA", "SQL");
		PreparedStatement stored = check.prepareStatement("SELECT WEBPASS FROM CLIENTES WHERE CODIGO = ?")) {
	    stored.setInt(1, 30);
	    // Customer 30 typed with web access and the password abc123, and saved: the window closes without a question.
	    OrderLinesForm window = webPassword(menu, "Bricolaje Norte", "abc123");
	    DesktopStartTest.onEdt(() -> {
		window.linesTable.save();
		return null;
	    });
	    assertEquals(List.of(), RepCommissionDialogTest.closed(window, "No"));
	    // Read again, the new password xyz789 typed and the window closed: it asks; No keeps abc123, then Sí stores xyz789.
	    for (String answer : new String[] { "No", "S\u00ed" }) {
		List<Object> asked = RepCommissionDialogTest.closed(webPassword(menu, null, "xyz789"), answer);
		assertEquals(1, asked.size());
		assertTrue(String.valueOf(asked.get(0)).contains("contrase\u00f1a para la tienda web"), asked.toString());
		try (ResultSet rs = stored.executeQuery()) {
		    assertTrue(rs.next() && lib.util.PasswordHash.matches(rs.getBytes(1), answer.equals("No") ? "abc123" : "xyz789"));
		}
	    }
	    // Read again, the password field emptied (as turning access off and on does) and the window closed: Sí stores none.
	    assertEquals(1, RepCommissionDialogTest.closed(webPassword(menu, null, ""), "S\u00ed").size());
	    assertEquals(List.of("30,null"), CompanyCreationTest.rows(check, "SELECT CODIGO,WEBPASS FROM CLIENTES WHERE CODIGO = 30"));
	} finally {
	    DesktopStartTest.close(menu);
	}
    }

    @Test
    void webAccessAllowedWithNoPasswordTypedStoresNone() throws Exception {
	assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
	EmpresaMenu menu = webShopStarted("GESTCLIWEBNONE");
	try (Connection check = new EngineConnection("jdbc:bd4://" + menu.getDatabase(), "DBA", "SQL")) {
	    // Customer 30 typed with "Permitir acceso" ticked and no password typed, and saved: no password is stored.
	    OrderLinesForm window = webPassword(menu, "Bricolaje Norte", "");
	    DesktopStartTest.onEdt(() -> {
		window.linesTable.save();
		return null;
	    });
	    assertEquals(List.of("30,null"), CompanyCreationTest.rows(check, "SELECT CODIGO,WEBPASS FROM CLIENTES WHERE CODIGO = 30"));
	} finally {
	    DesktopStartTest.close(menu);
	}
    }

    /** The program started on a year made from the company menu, whose sales settings turn the web shop on. */
    private static EmpresaMenu webShopStarted(String database) throws Exception {
	MenuWindowsTest.companyWithFirstYear(database);
	try (Connection year = new EngineConnection("jdbc:bd4://" + database + "_2026_1", "DBA", "SQL");
		PreparedStatement webShop = year.prepareStatement("UPDATE PARVENTAS SET MENUWEB = ?")) {
	    webShop.setBoolean(1, true);
	    webShop.executeUpdate();
	}
	return DesktopStartTest.started(database);
    }

    /**
     * The customers' window of the menu, customer 30 typed in its code and left (read when stored, its web access then
     * shown allowed), its name typed if given, and the web password typed with access allowed.
     */
    private static OrderLinesForm webPassword(EmpresaMenu menu, String name, String password) throws Exception {
	OrderLinesForm window = DesktopStartTest.open(menu, "FRM_CLIENTES", OrderLinesForm.class);
	DesktopStartTest.onEdt(() -> {
	    BaseForm card = window.linesTable;
	    DesktopStartTest.type((TextField) card.getRow().getField("CODIGO"), 30);
	    if (name != null) card.getRow().set("NOMBREF", name);
	    List<CheckBox> boxes = new ArrayList<>();
	    DesktopStartTest.collect(window.getContentPane(), CheckBox.class, boxes);
	    CheckBox access = boxes.stream().filter(b -> b.getText().equals("Permitir acceso")).findFirst().orElseThrow();
	    assertEquals(name == null, access.isSelected());
	    if (!access.isSelected()) access.doClick();
	    List<PasswordField> passwords = new ArrayList<>();
	    DesktopStartTest.collect(window.getContentPane(), PasswordField.class, passwords);
	    passwords.get(0).setText(password);
	    return null;
	});
	return window;
    }

    /** The same, whose printReport opens the report of the code (INF_ and the code) on the values given, as the main window does. */
    static AppContext2 printing(Connection connection, ReportJob[] printed) {
	AppContext2 main = context(connection);
	InvocationHandler handler = (proxy, method, args) -> {
	    if (!method.getName().equals("printReport")) return method.invoke(main, args);
	    printed[0] = (ReportJob) new ReleaseMenuCatalog().create("INF_" + args[0], proxy, new AccountingParams(connection));
	    printed[0].execute((DataRow) args[1]);
	    return null;
	};
	return (AppContext2) Proxy.newProxyInstance(AppContext2.class.getClassLoader(), new Class<?>[] { AppContext2.class }, handler);
    }

    /** A customer typed on its card of the menu (FRM_CLIENTES) with its name and representative. */
    static void typed(Connection year, int code, String name, int representative) throws Exception {
	BaseForm card = ((OrderLinesForm) new ReleaseMenuCatalog().create("FRM_CLIENTES", context(year), new ManagementParams(year))).linesTable;
	card.newRecord();
	card.getRow().set("CODIGO", code);
	card.getRow().set("NOMBREF", name);
	RepCommissionDialogTest.field(CustomerEditor.class, card, "representativeCode").setObject(representative);
	card.save();
    }

    /** The main window on the connection, whose user profile hides no option. */
    static AppContext2 context(Connection connection) {
	AppContext2 main = TreasuryJobsTest.context(connection);
	HiddenItems hidden = new HiddenItems();
	InvocationHandler handler = (proxy, method, args) -> method.getName().equals("getHiddenItems") ? hidden
		: method.isDefault() ? InvocationHandler.invokeDefault(proxy, method, args) : method.invoke(main, args);
	return (AppContext2) Proxy.newProxyInstance(AppContext2.class.getClassLoader(), new Class<?>[] { AppContext2.class }, handler);
    }
}
