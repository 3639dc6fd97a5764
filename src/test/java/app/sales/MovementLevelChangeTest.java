package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import lib.util.XDate;

/**
 * The change of the movement level (PRO_NIVELMOVIMIENTO) on a year made by the program: the accounts'
 * codes change, and with them the journal lines, the customer's account, the VAT types' and the cash
 * account, so that the ledger keeps its lines.
 */
class MovementLevelChangeTest {

    @Test
    void theEntriesCustomersAndSettingsFollowTheAccountsToTheNewLevelAndBack() throws Exception {
	ProcedureRegistry2.registerProcedures();
	Connection year = CompanyCreationTest.year("GESTNIVEL");
	year.setAutoCommit(false);
	// The customer's account made in the accounts' window, and the customer typed on his card with it.
	BaseForm account = ((AccountModule) new DebugMenuCatalog().create("FRM_CUENTAS", TreasuryJobsTest.context(year),
		new AccountingParams(year))).currentForm();
	account.newRecord();
	account.getRow().set("CODIGO", "43000007");
	account.getRow().set("NOMBRE", "Luis Gil");
	account.save();
	BaseForm card = ((OrderLinesForm) new ReleaseMenuCatalog().create("FRM_CLIENTES", CustomerCardTest.context(year),
		new ManagementParams(year))).linesTable;
	card.newRecord();
	card.getRow().set("CODIGO", 7);
	card.getRow().set("NOMBREF", "Luis Gil");
	card.getRow().set("CUENTA", "43000007");
	card.save();
	JournalWindow journal = new JournalWindow(CompanyCreationTest.context(year, true), new AccountingParams(year));
	journal.prepareForms();
	journal.entryPanel.getRow().set("FECHA", new XDate(20260115));
	journal.entryPanel.save();
	JournalWindowTest.line(journal, "57000000", true, "50");
	JournalWindowTest.line(journal, "43000007", true, "-50");
	year.commit();
	for (String zeros : new String[] { "00", "" }) {
	    CountDownLatch done = new CountDownLatch(1);
	    AppContext2 main = TreasuryJobsTest.context(year);
	    AppContext2 context = (AppContext2) Proxy.newProxyInstance(AppContext2.class.getClassLoader(), new Class<?>[] { AppContext2.class },
		    (proxy, method, args) -> {
			if (method.getName().equals("reloadSettings")) done.countDown();
			return method.isDefault() ? InvocationHandler.invokeDefault(proxy, method, args) : method.invoke(main, args);
		    });
	    MovementLevelChange window = (MovementLevelChange) new DebugMenuCatalog().create("PRO_NIVELMOVIMIENTO", context,
		    new AccountingParams(year));
	    RepCommissionDialogTest.field(MovementLevelDialog.class, window.dialog, "newLevel").setObject(8 + zeros.length());
	    window.dialog.acceptAll();
	    assertTrue(done.await(30, TimeUnit.SECONDS));
	    // The ledger of each account finds its line under the new code.
	    String customer = "4300" + zeros + "0007", cash = "5700" + zeros + "0000";
	    assertEquals(List.of(customer + ",-50.00", cash + ",50.00"), CompanyCreationTest.rows(year, "SELECT CODIGO,S.SALDO FROM CUENTAS,"
		    + "SUMAS_CUENTA (CODIGO) S WHERE (CODIGO='" + customer + "' OR CODIGO='" + cash + "') ORDER BY CODIGO"));
	    assertEquals(List.of(cash + ",Caja, euros", customer + ",Luis Gil"), CompanyCreationTest.rows(year,
		    "SELECT A.CUENTA,C.NOMBRE FROM APUNTES A,CUENTAS C WHERE A.CUENTA=C.CODIGO ORDER BY A.LINEA"));
	    assertEquals(List.of(customer), CompanyCreationTest.rows(year, "SELECT CUENTA FROM CONTACTOS WHERE TIPO='C' AND CODIGO=7"));
	    assertEquals(List.of("4770" + zeros + "0001,4720" + zeros + "0001"), CompanyCreationTest.rows(year, "SELECT CIVAR,CIVAS FROM IVATIPOS WHERE CODIGO=1"));
	    assertEquals(List.of(cash), CompanyCreationTest.rows(year, "SELECT CUENTACAJA FROM PARCYP"));
	}
	CompanyCreationTest.main.close();
    }
}
