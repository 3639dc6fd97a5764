package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.awt.Component;
import java.awt.Container;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import bd4.jdbc.EngineConnection;
import lib.util.XDate;

/** The change of the maximum entry date (PRO_FECHAMAXIMA) writes the date into the accounting parameters. */
class MaxDateChangeTest {

    /** The date fields of the dialog, in the order it shows them: the current date, then the new one. */
    private static List<DateField> dateFields(Container c, List<DateField> found) {
	for (Component child : c.getComponents()) {
	    if (child instanceof DateField d) found.add(d);
	    else if (child instanceof Container inner) dateFields(inner, found);
	}
	return found;
    }

    @Test
    void theNewDateIsStoredUnlessAnEntryComesAfterIt() throws Exception {
	CompanyCreationTest.mainDatabase("GESTFMAX");
	CompanyCreationTest.create(1);
	try (Connection year = new EngineConnection("jdbc:bd4://GESTFMAX_2026_1", "DBA", "SQL"); Statement st = year.createStatement()) {
	    // The journal of a program that keeps the accounts itself, as the accounting tests make it.
	    year.commit();
	    MaxDateChange window = (MaxDateChange) new DebugMenuCatalog().create("PRO_FECHAMAXIMA",
		    TreasuryJobsTest.context(year), new AccountingParams(year));
	    List<DateField> fields = dateFields(window.dialog.getContentPane(), new ArrayList<>());
	    assertEquals(window.params.getDate(13), fields.get(0).getObject());
	    fields.get(1).setObject(new XDate(20270215));
	    window.dialog.accept();
	    assertEquals(List.of("15-02-2027"), CompanyCreationTest.rows(year, "SELECT FECHA13 FROM PARCONT WHERE CODIGO=1"));

	    // An entry after the new date keeps the stored one.
	    st.executeUpdate("INSERT INTO ASIENTOS (CODIGO, FECHA) VALUES (1, '2027-01-20')");
	    year.commit();
	    fields.get(1).setObject(new XDate(20261231));
	    assertThrows(SQLException.class, window.dialog::accept);
	    year.rollback();
	    assertEquals(List.of("15-02-2027"), CompanyCreationTest.rows(year, "SELECT FECHA13 FROM PARCONT WHERE CODIGO=1"));
	}
	CompanyCreationTest.main.close();
    }
}
