/*
 * Opens the journal-entry lock window through DebugMenuCatalog on a newly created company year and
 * accepts a new lock date. It then checks that PARCONT row 1 holds that date, read back in
 * day-month-year form.
 */
package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.util.List;

import org.junit.jupiter.api.Test;

import bd4.jdbc.EngineConnection;
import lib.util.XDate;

/** The lock of the journal entries (PRO_BLOQUEOASIENTOS) writes its date into the accounting parameters. */
class EntryLockTest {

    @Test
    void acceptingANewDateLocksTheEntriesUpToIt() throws Exception {
	CompanyCreationTest.mainDatabase("GESTBLOQ");
	CompanyCreationTest.create(1);
	try (Connection year = new EngineConnection("jdbc:bd4://GESTBLOQ_2026_1", "DBA", "SQL")) {
	    EntryLockWindow window = (EntryLockWindow) new DebugMenuCatalog().create("PRO_BLOQUEOASIENTOS",
		    TreasuryJobsTest.context(year), new AccountingParams(year));
	    window.dialog.reset();
	    window.lockDate.setObject(new XDate(20260331));
	    window.dialog.accept();
	    // The date comes back from CompanyCreationTest.rows as text with dashes between day, month
	    // and year.
	    assertEquals(List.of("31-03-2026"), CompanyCreationTest.rows(year, "SELECT FECHABLOQ FROM PARCONT WHERE CODIGO=1"));
	}
	CompanyCreationTest.main.close();
    }
}
