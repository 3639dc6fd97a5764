package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.List;

import org.junit.jupiter.api.Test;

import lib.util.XArray;

/** The contacts' import (IMPORTAR_CONTACTOS, ContactImporter) on a new year: each row, a kind of contact and its code with its
 * values in the order the procedure reads them, writes the contact and the row of its kind; a second import of the same code
 * updates it. */
class ContactImportTest {

    @Test
    void aCustomerAndAnotherContactAreImportedAndUpdated() throws Exception {
	Connection year = CompanyCreationTest.year("GESTCONTIMP");
	ProcedureRegistry2.registerProcedures();
	XArray customer = XArray.valueOf("C", 21, "FERRETERIA SUR SL", "FERRETERIA SUR", "C/ MAYOR 1", "41001", "SEVILLA", "SEVILLA", "ESPAÑA",
		"ES", "B41000001", "954000001", null, null, "sur@example.com", null, "ANA", null);
	customer.addAll(XArray.valueOf("43000021", true, null, 1, 1, null, null, null, null, null, null));
	XArray other = XArray.valueOf("X", 3, "ASESORIA LOPEZ", null, null, null, "TERUEL", null, null, null, null, null, null, null, null, null,
		null, null);
	try (PreparedStatement call = year.prepareStatement("CALL IMPORTAR_CONTACTOS (?)")) {
	    call.setObject(1, XArray.valueOf(customer, other));
	    call.execute();
	}
	assertEquals(List.of("C,21,FERRETERIA SUR SL,SEVILLA", "X,3,ASESORIA LOPEZ,TERUEL"),
		CompanyCreationTest.rows(year, "SELECT TIPO,CODIGO,NOMBREF,POBLACION FROM CONTACTOS WHERE CODIGO=21 OR TIPO='X' ORDER BY TIPO"));
	assertEquals(List.of("21,1,J"), CompanyCreationTest.rows(year, "SELECT CODIGO,FORMAPAGO,FACETIPO FROM CLIENTES WHERE CODIGO=21"));
	assertEquals(List.of("43000021"), CompanyCreationTest.rows(year, "SELECT CUENTA FROM CONTACTOS WHERE TIPO='C' AND CODIGO=21"));
	customer.set(6, "DOS HERMANAS");
	try (PreparedStatement call = year.prepareStatement("CALL IMPORTAR_CONTACTOS (?)")) {
	    call.setObject(1, XArray.valueOf(customer));
	    call.execute();
	}
	assertEquals(List.of("DOS HERMANAS"), CompanyCreationTest.rows(year, "SELECT POBLACION FROM CONTACTOS WHERE TIPO='C' AND CODIGO=21"));
    }
}
