/*
 * Drives the making of remittances through the Swing forms against an embedded year database and
 * checks the rows they write. The first test builds a company and seeds accounts, a client, a bank
 * with a risk limit, a receipt payment form and three pending collections. It then makes two
 * remittances through a RemesaModel built on a proxied AppContext2, and runs the risk update frame
 * on the bank. The second test opens the program from a started desktop menu and checks what the
 * remittance window shows once the bank code is left. Accept and pressAccept are queued with
 * invokeLater, so both tests poll the window list and the database for their effects, and both
 * dispose every window in finally.
 */
package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import bd4.jdbc.EngineConnection;
import bd4.jdbc.XDriver;
import lib.util.XDate;

/**
 * The making of a remittance (run under Xvfb): the pending collections chosen in its form are
 * accepted, the remittance window takes the date, kind and bank, and its task (REMESAS_REALIZAR)
 * writes the remittance and hands the collections to the bank; two remittances raise the bank's risk, and the risk
 * update (PRO_RIESGOSACTUALIZAR) pays the collections due by its date and lowers it.
 */
class RemittanceMakingTest {

    @Test
    void theCollectionsChosenGoToTheBanksRemittance() throws Exception {
	// The test needs real windows, so it is skipped rather than failed when there is no display.
	assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
	CompanyCreationTest.mainDatabase("GESTREMESA");
	CompanyCreationTest.create(1);
	// Registering RemittanceJob under this name is what makes the remittance window's task write
	// anything; without it the polling below would time out.
	XDriver.addProcedure("REMESAS_REALIZAR", RemittanceJob.class);
	// Collects the first argument of every handleError call on the proxied context, so a failure
	// reported through the context shows up in the errors assertions rather than only as a missing
	// row.
	List<String> errors = new ArrayList<>();
	try (Connection year = new EngineConnection("jdbc:bd4://GESTREMESA_2026_1", "DBA", "SQL"); Statement st = year.createStatement()) {
	    // Two level-8 accounts, used below as the CUENTA of the client contact and of the bank
	    // contact.
	    for (String account : new String[] { "43000005", "57200002" })
		st.executeUpdate("INSERT INTO CUENTAS (CODIGO,NOMBRE,NIVEL) VALUES ('" + account + "','" + account + "',8)");
	    st.executeUpdate("INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF,CUENTA) VALUES ('C',5,'Luis Gil','43000005')");
	    st.executeUpdate("INSERT INTO CLIENTES (TIPO,CODIGO,MONEDA) VALUES ('C',5,1)");
	    st.executeUpdate("INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF,CUENTA) VALUES ('B',2,'Banco Ejemplo','57200002')");
	    // The bank starts with a risk limit of 1000 and a current risk of 0; two remittances of
	    // 300 each must bring RACTUAL to 600.00.
	    st.executeUpdate("INSERT INTO BANCOS (TIPO,CODIGO,RLIMITE,RACTUAL) VALUES ('B',2,1000,0)");
	    // Payment form 1 becomes a receipt of type 2, and all three collections below refer to it
	    // through FORMAPAGO=1.
	    st.executeUpdate("UPDATE FORMASPAGO SET NOMBRE='Recibo',TIPO=2 WHERE CODIGO=1");
	    // A PARCYP row with code 1 is inserted only when the table is empty, so a row left by
	    // create is not duplicated.
	    if (CompanyCreationTest.rows(year, "SELECT CODIGO FROM PARCYP").isEmpty()) st.executeUpdate("INSERT INTO PARCYP (CODIGO) VALUES (1)");
	    // Collections 1 to 3 of client 5 are pending (situation '0'), due on the 11th, 12th and
	    // 13th, and worth 100, 200 and 300 (i * 100).
	    for (int i = 1; i <= 3; i++)
		st.executeUpdate("INSERT INTO COBROS (CODIGO,CLIENTE,SITUACION,FECHAVEN,DOCUMENTO,FORMAPAGO,CAMBIO,IMPORTE) VALUES (" + i
			+ ",5,'0','2026-03-1" + i + "','F-" + i + "',1,1," + (i * 100) + ")");
	    // getConnection hands the forms the year connection, and handleError records into errors.
	    // Default methods run their own bodies, and any other method returns null.
	    InvocationHandler handler = (proxy, method, args) -> switch (method.getName()) {
		case "getConnection" -> year;
		case "handleError" -> errors.add(String.valueOf(args[0]));
		default -> method.isDefault() ? InvocationHandler.invokeDefault(proxy, method, args) : null;
	    };
	    AppContext2 context = (AppContext2) Proxy.newProxyInstance(AppContext2.class.getClassLoader(), new Class<?>[] { AppContext2.class }, handler);
	    // The model is built on the event thread, because it creates Swing components.
	    RemesaModel model = DesktopStartTest.onEdt(() -> new RemesaModel(context, new AccountingParams(year)));
	    // Two remittances to the bank: collections 1 and 2 charged on the 20th, then collection 3, the one left pending, on the 31st.
	    for (int last : new int[] { 1, 0 }) {
		EventQueue.invokeAndWait(() -> {
		    model.cobros.reload();
		    // Selects rows 0 through last inclusive: rows 0 and 1 on the first pass, and row 0
		    // only on the second, when the reload has left collection 3 alone as pending.
		    model.cobros.tabla.grid.setRowSelectionInterval(0, last);
		});
		// Aceptar: the remittance window opens (modally) on the collections chosen.
		EventQueue.invokeLater(() -> model.cobros.runTask(model.cobros::accept));
		RemesaWindow window = null;
		// Polls up to 200 times at 50 ms, about 10 seconds, for a showing RemesaWindow. If none
		// appears, window stays null and the first field access below throws.
		for (int i = 0; i < 200 && window == null; i++) {
		    Thread.sleep(50);
		    for (Window w : Window.getWindows()) if (w.isShowing() && w instanceof RemesaWindow r) window = r;
		}
		assertEquals(List.of(), errors);
		RemesaWindow remittance = window;
		// The total is 300.00 on both passes: 100 + 200 on the first, and collection 3 alone on
		// the second.
		assertEquals("300.00", String.valueOf(model.cobros.total.getObject()));
		EventQueue.invokeAndWait(() -> {
		    remittance.fechaRemesa.setObject(new XDate(20260301));
		    remittance.tipoRemesa.setObject("C");
		    // A charge on the 20th for the first remittance and on the 31st for the second. The
		    // risk update below uses the 25th, which falls between them, so only the first
		    // remittance's collections get paid.
		    remittance.fechaCargo.setObject(new XDate(last == 1 ? 20260320 : 20260331));
		    remittance.banco.setObject(2);
		    remittance.generarAsientoBoton.setSelected(false);
		    // calculate runs the remittance task, and dispose then closes the modal window in the
		    // same event-thread turn.
		    remittance.calculate();
		    remittance.dispose();
		});
		List<String> made = List.of();
		// Waits until REMESAS holds 2 - last rows: 1 after the first pass, 2 after the second.
		for (int i = 0; i < 200 && made.size() < 2 - last; i++) {
		    Thread.sleep(50);
		    made = CompanyCreationTest.rows(year, "SELECT BANCO,TIPO,TOTALC FROM REMESAS");
		}
		assertEquals(List.of(), errors);
		assertEquals(last == 1 ? List.of("2,C,300.00") : List.of("2,C,300.00", "2,C,300.00"), made);
	    }
	    // Every collection ends in situation 1 with GESCODIGO 2, the code of the bank that
	    // received it.
	    assertEquals(List.of("1,1,2", "2,1,2", "3,1,2"), CompanyCreationTest.rows(year, "SELECT CODIGO,SITUACION,GESCODIGO FROM COBROS ORDER BY CODIGO"));
	    // 600.00 is 0 + 300 + 300: each remittance adds its total to the bank's current risk.
	    assertEquals(List.of("600.00"), CompanyCreationTest.rows(year, "SELECT RACTUAL FROM BANCOS WHERE CODIGO=2"));
	    // "Actualización de riesgos" on the bank: the collections charged by the date (those of the first remittance) are
	    // paid and leave the bank's risk.
	    XDriver.addProcedure("REMESAS_ACT_RIESGOS", RiskUpdater.class);
	    // The catalog builds the frame for the menu code, and its dialog is the bank form that the
	    // risk update runs on.
	    RiskUpdateFrame update = (RiskUpdateFrame) new ReleaseMenuCatalog().create("PRO_RIESGOSACTUALIZAR", context, new AccountingParams(year));
	    RiskBankForm bank = (RiskBankForm) update.dialog;
	    EventQueue.invokeAndWait(() -> bank.runTask(() -> {
		bank.reset();
		bank.date.setObject(new XDate(20260325));
		bank.bankCode.setText("2");
		// The typed bank code is validated before acceptAll, so the form works on bank 2.
		bank.fields.validate();
		bank.acceptAll();
	    }));
	    List<String> risk = List.of();
	    // Polls until the risk reaches 300.00, which is 600 minus the 300 of the first
	    // remittance's collections, the ones charged before the 25th.
	    for (int i = 0; i < 200 && !risk.equals(List.of("300.00")); i++) {
		Thread.sleep(50);
		risk = CompanyCreationTest.rows(year, "SELECT RACTUAL FROM BANCOS WHERE CODIGO=2");
	    }
	    assertEquals(List.of(), errors);
	    assertEquals(List.of("300.00"), risk);
	    // Collections 1 and 2 move to situation 2 (paid), while collection 3, charged after the
	    // update date, stays at 1.
	    assertEquals(List.of("1,2", "2,2", "3,1"), CompanyCreationTest.rows(year, "SELECT CODIGO,SITUACION FROM COBROS ORDER BY CODIGO"));
	    assertEquals(List.of(), errors);
	} finally {
	    // Disposing every window, including any modal one left open by a failed assertion, keeps
	    // later tests from finding stale windows.
	    EventQueue.invokeAndWait(() -> {
		for (Window w : Window.getWindows()) w.dispose();
	    });
	    // Closes the shared main-database connection that mainDatabase and create work on.
	    CompanyCreationTest.main.close();
	}
    }

    @Test
    void theBankTypedAndLeftShowsItsNameAndAvailableRiskAndTakesTheRemittance() throws Exception {
	assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
	// Creates the company with its first year, which the started menu then opens.
	MenuWindowsTest.companyWithFirstYear("GESTREMBANCO");
	EmpresaMenu menu = DesktopStartTest.started("GESTREMBANCO");
	List<String> errors = new ArrayList<>();
	// A second connection to the menu's database, used only to seed rows and to read back what the
	// program wrote.
	try (Connection other = new EngineConnection("jdbc:bd4://" + menu.getDatabase(), "DBA", "SQL"); Statement st = other.createStatement()) {
	    st.executeUpdate("INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF) VALUES ('C',5,'Luis Gil')");
	    st.executeUpdate("INSERT INTO CLIENTES (TIPO,CODIGO,MONEDA) VALUES ('C',5,1)");
	    st.executeUpdate("INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF) VALUES ('B',2,'Banco Ejemplo')");
	    // A limit of 5000 with 4114 already used leaves 886 available, expected in the window as
	    // "886,00".
	    st.executeUpdate("INSERT INTO BANCOS (TIPO,CODIGO,RLIMITE,RACTUAL) VALUES ('B',2,5000,4114)");
	    st.executeUpdate("UPDATE FORMASPAGO SET NOMBRE='Recibo',TIPO=2 WHERE CODIGO=1");
	    for (int i = 1; i <= 2; i++)
		st.executeUpdate("INSERT INTO COBROS (CODIGO,CLIENTE,SITUACION,FECHAVEN,DOCUMENTO,FORMAPAGO,CAMBIO,IMPORTE) VALUES (" + i
			+ ",5,'0','2026-03-1" + i + "','F-" + i + "',1,1,100)");
	    // The menu item: the two collections chosen and accepted, the remittance window opens.
	    EventQueue.invokeLater(() -> {
		try {
		    // Opened on the event thread; an exception there would otherwise be lost, so it is
		    // recorded in errors.
		    menu.openProgram("PRO_REMESASREALIZAR");
		} catch (Exception e) {
		    errors.add(String.valueOf(e));
		}
	    });
	    RemesaCobros cobros = DesktopStartTest.find(RemesaCobros.class);
	    // Selects rows 0 and 1, the two collections of 100 each.
	    EventQueue.invokeAndWait(() -> cobros.tabla.grid.setRowSelectionInterval(0, 1));
	    EventQueue.invokeLater(() -> cobros.runTask(cobros::accept));
	    RemesaWindow remittance = DesktopStartTest.find(RemesaWindow.class);
	    // Bank 2 typed, then Tab.
	    for (int i = 0; i < 100 && !DesktopStartTest.onEdt(() -> remittance.banco.isFocusOwner() || !remittance.banco.requestFocusInWindow()); i++)
		Thread.sleep(50);
	    // The text is set, focus is moved on and the fields are read in a single event-thread
	    // turn, so the bank lookup on leaving the field has filled them by the time they are read.
	    List<Object> shown = DesktopStartTest.onEdt(() -> {
		remittance.banco.setText("2");
		remittance.banco.transferFocus();
		List<TextField> name = new ArrayList<>();
		List<DecimalField> risk = new ArrayList<>();
		DesktopStartTest.collect(remittance.getContentPane(), TextField.class, name);
		DesktopStartTest.collect(remittance.getContentPane(), DecimalField.class, risk);
		// Takes the first TextField and the first DecimalField in the content pane, which the
		// assertion expects to be the bank's name and its available risk.
		return List.of(name.get(0).getText(), risk.get(0).getText());
	    });
	    assertEquals(List.of("Banco Ejemplo", "886,00"), shown);
	    EventQueue.invokeAndWait(() -> {
		remittance.tipoRemesa.setObject("C");
		remittance.generarAsientoBoton.setSelected(false);
	    });
	    EventQueue.invokeLater(remittance::pressAccept);
	    // The remittance is stored first and its total a moment later.
	    List<String> made = List.of();
	    // Polls until the remittance shows its full total of 200.00 (100 + 100), since the total
	    // is written after the row itself.
	    for (int i = 0; i < 200 && !made.equals(List.of("2,C,200.00")); i++) {
		Thread.sleep(50);
		made = CompanyCreationTest.rows(other, "SELECT BANCO,TIPO,TOTALC FROM REMESAS");
	    }
	    assertEquals(List.of(), errors);
	    assertEquals(List.of("2,C,200.00"), made);
	} finally {
	    EventQueue.invokeAndWait(() -> {
		for (Window w : Window.getWindows()) w.dispose();
	    });
	    // The menu's connection is closed only when the menu opened one.
	    if (menu.getConnection() != null) menu.getConnection().close();
	}
    }
}
