package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.Test;

import bd4.jdbc.EngineConnection;

/**
 * The customers' card (FRM_CLIENTES): a customer is stored as a CONTACTOS row of type C together
 * with its CLIENTES row, which takes the payment method and discounts of its customer type; its
 * follow-up entries keep their concept.
 */
class CustomerCardTest {

    @Test
    void aCustomerIsStoredWithItsOwnRow() throws Exception {
	CompanyCreationTest.mainDatabase("GESTCUSTCARD");
	CompanyCreationTest.create(1);
	try (Connection year = new EngineConnection("jdbc:bd4://GESTCUSTCARD_2026_1", "DBA", "SQL"); Statement st = year.createStatement()) {
	    st.executeUpdate("INSERT INTO FORMASPAGO (CODIGO,NOMBRE) VALUES (2,'Contado')");
	    st.executeUpdate("UPDATE CLIENTEST SET FORMAPAGO = 2, DTOCOM = 5 WHERE CODIGO = 1");
	    OrderLinesForm window = new OrderLinesForm(context(year), new ManagementParams(year));
	    BaseForm card = window.linesTable;
	    card.newRecord();
	    card.getRow().set("CODIGO", 7);
	    card.getRow().set("NOMBREF", "Luis Gil");
	    card.save();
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
	}
	CompanyCreationTest.main.close();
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
