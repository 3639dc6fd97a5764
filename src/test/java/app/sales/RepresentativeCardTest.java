package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.Connection;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.Test;

import bd4.jdbc.EngineConnection;

/**
 * The representatives' card (RepresentativeEditor): a card is stored as a CONTACTOS row of type R
 * together with its REPRESENTANTES row, which a later save updates instead of adding another.
 */
class RepresentativeCardTest {

    @Test
    void aRepresentativeIsStoredWithItsOwnRow() throws Exception {
	CompanyCreationTest.mainDatabase("GESTREPCARD");
	CompanyCreationTest.create(1);
	try (Connection year = new EngineConnection("jdbc:bd4://GESTREPCARD_2026_1", "DBA", "SQL"); Statement st = year.createStatement()) {
	    RepresentativeEditor editor = new RepresentativeEditor(TreasuryJobsTest.context(year), new AccountingParams(year));
	    BaseForm card = editor.detailPanel;
	    card.newRecord();
	    card.getRow().set("CODIGO", 3);
	    assertEquals("Nombre fiscal", assertThrows(ValidationException.class, card::save).getMessage());
	    card.getRow().set("NOMBREF", "Ana Ruiz");
	    card.save();
	    card.getRow().set("NOMBREC", "Ana");
	    card.save();
	    assertEquals(List.of("R,3,Ana Ruiz,Ana"), CompanyCreationTest.rows(year, "SELECT TIPO,CODIGO,NOMBREF,NOMBREC FROM CONTACTOS WHERE TIPO = 'R'"));
	    assertEquals(List.of("R,3"), CompanyCreationTest.rows(year, "SELECT TIPO,CODIGO FROM REPRESENTANTES"));
	}
	CompanyCreationTest.main.close();
    }
}
