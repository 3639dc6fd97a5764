package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.List;

import org.junit.jupiter.api.Test;

import lib.util.XArray;
import lib.util.XDate;

/** The import of issued invoices into the VAT book (IMPORTAR_IVAREP, InvoiceImporter) on a new year: each invoice of the
 * series goes to IVAREP with its bases and VAT, and a customer it names by tax id that is not there yet is made, with his
 * account; an invoice of whole amounts is taken. */
class InvoiceImportTest {

    @Test
    void anInvoiceOfANewCustomerGoesToTheVatBook() throws Exception {
	Connection year = CompanyCreationTest.year("GESTFACIMP");
	ProcedureRegistry2.registerProcedures();
	// The customers' account group of the accounting settings ("Grupo de clientes") comes with the year.
	String series = CompanyCreationTest.rows(year, "SELECT CODIGO FROM IVASREP").get(0);
	BigDecimal zero = new BigDecimal("0.00");
	// Whole amounts, as a program may send them: the total is compared by value, whatever its scale.
	XArray invoice = XArray.valueOf(7, new XDate(20260305), null, "B41000001", "FERRETERIA SUR SL", new BigDecimal("100"),
		new BigDecimal("121"), new BigDecimal("100"), new BigDecimal("21"), new BigDecimal("21"), zero, zero);
	for (int i = 0; i < 20; i++) invoice.add(zero);
	try (PreparedStatement call = year.prepareStatement("CALL IMPORTAR_IVAREP (?,?,?,?,?)")) {
	    call.setObject(1, series);
	    call.setObject(2, null);
	    call.setObject(3, false);
	    call.setObject(4, false);
	    call.setObject(5, XArray.valueOf(invoice));
	    call.execute();
	}
	List<String> customer = CompanyCreationTest.rows(year, "SELECT CODIGO,CUENTA FROM CONTACTOS WHERE TIPO='C' AND DNICIF='B41000001'");
	// The customer after the cash customer, on his account in the customers' group.
	assertEquals(List.of("2,43000002"), customer);
	assertEquals(List.of(series + ",7,2,100.00,21.00"),
		CompanyCreationTest.rows(year, "SELECT SERIE,NUMERO,CONCOD,IVABIM1,IVAIMP1 FROM IVAREP"));
	// The withholding base is the invoice's net amount, not its tax.
	assertEquals(List.of("100.00"), CompanyCreationTest.rows(year, "SELECT BASERET FROM IVAREP"));
    }
}
