package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import lib.util.Errors;
import lib.util.XDate;

/**
 * The change of the movement level (PRO_NIVELMOVIMIENTO) on a year made by the program: the accounts'
 * codes change, and with them the journal lines, the customer's account, the VAT types', the cash
 * account and the depreciation type's, so that the ledger keeps its lines and the depreciation posts; a
 * change that an account refuses leaves them all as they were. A customer saved on an account not in the
 * chart is refused with the server's message, without its detail.
 */
class MovementLevelChangeTest {

    @Test
    void theEntriesCustomersAndSettingsFollowTheAccountsToTheNewLevelAndBack() throws Exception {
	ProcedureRegistry2.registerProcedures();
	Connection year = CompanyCreationTest.year("GESTNIVEL");
	year.setAutoCommit(false);
	BaseForm card = ((OrderLinesForm) new ReleaseMenuCatalog().create("FRM_CLIENTES", CustomerCardTest.context(year),
		new ManagementParams(year))).linesTable;
	card.newRecord();
	card.getRow().set("CODIGO", 7);
	card.getRow().set("NOMBREF", "Luis Gil");
	card.getRow().set("CUENTA", "43000007");
	// An account not in the chart is refused with the server's message alone, as the program shows it.
	assertEquals("INSERT INTO DBA.CONTACTOS: No se ha encontrado el registro referenciado en 'DBA.CUENTAS': '43000007'",
		Errors.describe(assertThrows(SQLException.class, card::save)));
	// The customer's account and the depreciation's made in the accounts' window, and the customer saved with it.
	BaseForm account = ((AccountModule) new DebugMenuCatalog().create("FRM_CUENTAS", TreasuryJobsTest.context(year),
		new AccountingParams(year))).currentForm();
	for (String code : new String[] { "43000007", "21300001", "28130001", "68130001" }) {
	    account.newRecord();
	    account.getRow().set("CODIGO", code);
	    account.getRow().set("NOMBRE", code.startsWith("43") ? "Luis Gil" : "Maquinaria");
	    account.save();
	}
	card.save();
	JournalWindow journal = new JournalWindow(CompanyCreationTest.context(year, true), new AccountingParams(year));
	journal.prepareForms();
	journal.entryPanel.getRow().set("FECHA", new XDate(20260115));
	journal.entryPanel.save();
	JournalWindowTest.line(journal, "57000000", true, "50");
	JournalWindowTest.line(journal, "43000007", true, "-50");
	// A depreciation type typed in its window on those accounts, and a card of it.
	BaseForm type = ((AmortTypesFrame) new DebugMenuCatalog().create("FRM_AMORTIP", TreasuryJobsTest.context(year),
		new AccountingParams(year))).currentForm();
	type.newRecord();
	for (String[] value : new String[][] { { "CODIGO", "1" }, { "NOMBRE", "Maquinaria" }, { "CUINMOV", "21300001" },
		{ "CUAMACU", "28130001" }, { "CUDOTAC", "68130001" } })
	    type.getRow().set(value[0], value[0].equals("CODIGO") ? (Object) 1 : value[1]);
	type.save();
	AmortCardsFrame cards = (AmortCardsFrame) new DebugMenuCatalog().create("FRM_AMORTIZ", TreasuryJobsTest.context(year),
		new AccountingParams(year));
	cards.prepareForms();
	AmortCardsFrameTest.card(cards, 5, "Torno", 20260101, "10000.00", "10");
	year.commit();
	assertNull(changeLevel(year, 10));
	assertLevel(year, "00");
	// The depreciation run posts on the type's accounts of the new level.
	AmortizationRunWindow run = (AmortizationRunWindow) new DebugMenuCatalog().create("PRO_AMORTIZREALIZAR",
		TreasuryJobsTest.context(year), new AccountingParams(year));
	run.page.reset();
	run.page.fields.validate();
	run.page.acceptAll();
	assertEquals(List.of("2813000001,0.00,1000.00", "6813000001,1000.00,0.00"), CompanyCreationTest.rows(year,
		"SELECT CODIGO,DEBE12,HABER12 FROM CUENTAS WHERE NIVEL=10 AND (CODIGO='2813000001' OR CODIGO='6813000001')"));
	// An account that 8 digits can't hold refuses the change back: nothing is left changed, also once the
	// connection commits the deletion of that account.
	account.newRecord();
	account.getRow().set("CODIGO", "4300100001");
	account.getRow().set("NOMBRE", "Ana Sanz");
	account.save();
	assertEquals("No se puede modificar la cuenta 4300100001 para cambiar el nivel de movimiento a 8.", changeLevel(year, 8));
	account.delete();
	assertLevel(year, "00");
	assertEquals(List.of("10"), CompanyCreationTest.rows(year, "SELECT NIVMOV FROM PARCONT"));
	assertNull(changeLevel(year, 8));
	assertLevel(year, "");
	CompanyCreationTest.main.close();
    }

    /** Changes the level in its window as the user does: null once the settings are read again, else the error shown. */
    private static String changeLevel(Connection year, int level) throws Exception {
	CompletableFuture<String> done = new CompletableFuture<>();
	AppContext2 main = TreasuryJobsTest.context(year);
	AppContext2 context = (AppContext2) Proxy.newProxyInstance(AppContext2.class.getClassLoader(), new Class<?>[] { AppContext2.class },
		(proxy, method, args) -> switch (method.getName()) {
		    case "reloadSettings" -> done.complete(null);
		    case "handleError" -> done.complete(Errors.describe((Throwable) args[0]));
		    default -> method.isDefault() ? InvocationHandler.invokeDefault(proxy, method, args) : method.invoke(main, args);
		});
	MovementLevelChange window = (MovementLevelChange) new DebugMenuCatalog().create("PRO_NIVELMOVIMIENTO", context,
		new AccountingParams(year));
	RepCommissionDialogTest.field(MovementLevelDialog.class, window.dialog, "newLevel").setObject(level);
	window.dialog.acceptAll();
	return done.get(30, TimeUnit.SECONDS);
    }

    /** The ledger, the journal, the customer, the VAT type, the cash account and the depreciation type on the level of the zeros. */
    private static void assertLevel(Connection year, String zeros) throws Exception {
	String customer = "4300" + zeros + "0007", cash = "5700" + zeros + "0000";
	assertEquals(List.of(customer + ",-50.00", cash + ",50.00"), CompanyCreationTest.rows(year, "SELECT CODIGO,S.SALDO FROM CUENTAS,"
		+ "SUMAS_CUENTA (CODIGO) S WHERE (CODIGO='" + customer + "' OR CODIGO='" + cash + "') ORDER BY CODIGO"));
	assertEquals(List.of(cash + ",Caja, euros", customer + ",Luis Gil"), CompanyCreationTest.rows(year,
		"SELECT A.CUENTA,C.NOMBRE FROM APUNTES A,CUENTAS C WHERE A.CUENTA=C.CODIGO AND A.ASIENTO=1 ORDER BY A.LINEA"));
	assertEquals(List.of(customer), CompanyCreationTest.rows(year, "SELECT CUENTA FROM CONTACTOS WHERE TIPO='C' AND CODIGO=7"));
	assertEquals(List.of("4770" + zeros + "0001,4720" + zeros + "0001"), CompanyCreationTest.rows(year, "SELECT CIVAR,CIVAS FROM IVATIPOS WHERE CODIGO=1"));
	assertEquals(List.of(cash), CompanyCreationTest.rows(year, "SELECT CUENTACAJA FROM PARCYP"));
	assertEquals(List.of("2130" + zeros + "0001,2813" + zeros + "0001,6813" + zeros + "0001"),
		CompanyCreationTest.rows(year, "SELECT CUINMOV,CUAMACU,CUDOTAC FROM AMORTIP"));
    }
}
