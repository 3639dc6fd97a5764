package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;

import org.junit.jupiter.api.Test;

import bd4.jdbc.EngineConnection;
import stubs.TaxAgencyStandIn;

/**
 * The issued-VAT register (FRM_IVAREP) saves the record of an issued invoice in IVAREP from its record
 * tab; in a company on the SII the records of a customer typed in its card are pending, and the SII send
 * (SII_RUN, against the tax agency stand-in) has them accepted.
 */
class IssuedVatRegisterTest {

    @Test
    void theRecordOfAnIssuedInvoiceIsSavedAndSentToTheSii() throws Exception {
	DatabaseServer.registerProcedures();
	try (TaxAgencyStandIn agency = new TaxAgencyStandIn()) {
	    System.setProperty("tax.host", agency.host());
	    System.setProperty("javax.net.ssl.trustStore", agency.trustStore().getPath());
	    System.setProperty("javax.net.ssl.trustStorePassword", TaxAgencyStandIn.PASSWORD);
	    System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
	    CompanyCreationTest.mainDatabase("GESTIVAREPW");
	    CompanyCreationTest.execute(CompanyCreationTest.main, "UPDATE EMPRESAS SET DNICIF=?,CODPAIS=?,TRIBCONFIG=3 WHERE CODIGO=1", "B11111111", "ES");
	    CompanyCreationTest.create(1);
	    try (Connection year = new EngineConnection("jdbc:bd4://GESTIVAREPW_2026_1", "DBA", "SQL")) {
		// The company's certificate and the SII's mail, as their windows keep them.
		CompanyCreationTest.execute(year, "INSERT INTO PARKEYSTORE (CODIGO,SELLOBD4,KEYSTORE,PASSWD) VALUES (1,FALSE,?,?)",
			Files.readAllBytes(agency.trustStore().toPath()), TaxAgencyStandIn.PASSWORD.getBytes("UTF-8"));
		CompanyCreationTest.execute(year, "UPDATE PARIVA SET MAILFROM='sii@empresa.es',MAILTO='admin@empresa.es' WHERE CODIGO=1");
		// The customer, typed in its card without choosing the kind of its tax id.
		VatBookTest.typeTwoRecords(VatBookTest.registerWithCustomer(year, "12345678Z").editForm, "V", false);
		// Made on their dates, in the accounting currency, and pending for the SII.
		assertEquals(List.of("1,C,7,100.00,21.00,11-01-2026,1.000000,true", "2,C,7,200.00,42.00,12-01-2026,1.000000,true"),
			CompanyCreationTest.rows(year, "SELECT NUMERO,CONTIP,CONCOD,IVABIM1,IVAIMP1,FECHAOPE,CAMBIO,TRIBPDTENV FROM IVAREP"));
		// "Enviar" of the SII send window, as SiiSendTask calls it: the agency accepts the record.
		try (PreparedStatement send = year.prepareStatement("CALL SII_RUN (?,?,?,?,?,?,?)")) {
		    Object[] values = { "FERRETERIA EJEMPLO", "B11111111", false, "A0", "IVAREP", null, null };
		    for (int i = 0; i < values.length; i++) send.setObject(i + 1, values[i]);
		    try (ResultSet progress = send.executeQuery()) {
			while (progress.next()) progress.getString(1);
		    }
		}
		assertEquals(List.of("1,Correcto", "2,Correcto"), CompanyCreationTest.rows(year, "SELECT NUMERO,ESTADO FROM SIIIVAREP"));
		assertEquals(List.of(), CompanyCreationTest.rows(year, "SELECT NUMERO FROM IVAREP WHERE TRIBPDTENV=TRUE"));
	    }
	} finally {
	    System.clearProperty("tax.host");
	}
	CompanyCreationTest.main.close();
    }
}
