package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import bd4.jdbc.EngineConnection;

/**
 * The banks' card: a bank is stored as a CONTACTOS row of type B, whose code is taken from its
 * account as typed, together with its BANCOS row and the defaults of its remittances; its Documentos tab keeps its documents,
 * also for a bank read after another; a saved bank keeps its code when an account typed would change it.
 */
class BankCardTest {

    @Test
    void aBankIsStoredWithItsOwnRow() throws Exception {
	CompanyCreationTest.mainDatabase("GESTBANKCARD");
	CompanyCreationTest.create(1);
	try (Connection year = new EngineConnection("jdbc:bd4://GESTBANKCARD_2026_1", "DBA", "SQL"); Statement st = year.createStatement()) {
	    AccountingParams params = new AccountingParams(year);
	    BankCard window = new BankCard(CustomerCardTest.context(year), params);
	    BankCardEditor card = window.editor;
	    String account = "572" + "0".repeat(params.getMovementLevel() - 4) + "3";
	    st.executeUpdate("INSERT INTO CUENTAS (CODIGO,NOMBRE,NIVEL) VALUES ('" + account + "','Banco Ejemplo'," + account.length() + ")");
	    card.newRecord();
	    card.accountField.setText(account);
	    card.getRow().set("NOMBREF", "Banco Ejemplo");
	    card.save();
	    assertEquals(List.of("B,3,Banco Ejemplo," + account), CompanyCreationTest.rows(year,
		    "SELECT TIPO,CODIGO,NOMBREF,CUENTA FROM CONTACTOS WHERE TIPO = 'B' AND CODIGO = 3"));
	    assertEquals(List.of("B,3,0.00,0,000"), CompanyCreationTest.rows(year,
		    "SELECT TIPO,CODIGO,RLIMITE,RDIAS,DOMSUFIJO FROM BANCOS WHERE CODIGO = 3"));
	    // Buscar picks the year's bank 1, which has no account: it keeps its code, unchanged, and Añadir in its
	    // Documentos tab stores the file chosen under B, 1.
	    SupplierCardTest.picked(window, 1);
	    assertEquals(List.of(1, false), DesktopStartTest.onEdt(() -> Arrays.asList(card.getRow().getValue("CODIGO"), card.isModified())));
	    bd4.jdbc.XDriver.addProcedure("FRM_DOCS", DocumentStore.class);
	    assertEquals(List.of("B,1,nota.txt"), RepresentativeCardTest.addDocument(card.tabs, "Documentos", year));
	    // An account typed on bank 1, which has a document, gives code 4: Guardar refuses it, and its contact, its BANCOS
	    // row and its document stay under code 1.
	    String moved = account.substring(0, account.length() - 1) + "4";
	    CompanyCreationTest.execute(year, "INSERT INTO CUENTAS (CODIGO,NOMBRE,NIVEL) VALUES (?,'Banco Nuevo',?)", moved, moved.length());
	    card.accountField.setText(moved);
	    assertEquals("No se puede cambiar el c\u00f3digo del banco 1 (Banco) porque sus datos y sus documentos se guardan con \u00e9l.",
		    assertThrows(SQLException.class, card::save).getMessage());
	    for (String rows : new String[] { "CONTACTOS WHERE TIPO = 'B'", "BANCOS" })
		assertEquals(List.of("1", "3"), CompanyCreationTest.rows(year, "SELECT CODIGO FROM " + rows));
	}
	CompanyCreationTest.main.close();
    }
}
