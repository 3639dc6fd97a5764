package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Statement;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import bd4.jdbc.EngineConnection;
import bd4.jdbc.Procedure;

/** The payment order to disk (PRO_ORDENESPAGODISCO) writes the order's payments as SEPA credit
 * transfers to the account of each supplier or creditor, on the order's charge date. */
class PaymentOrderDiskExportTest {

    @TempDir
    Path dir;

    @Test
    void theOrderIsWrittenAsSepaCreditTransfers() throws Exception {
	CompanyCreationTest.mainDatabase("GESTORDDISCO");
	CompanyCreationTest.create(1);
	try (Connection year = new EngineConnection("jdbc:bd4://GESTORDDISCO_2026_1", "DBA", "SQL"); Statement st = year.createStatement()) {
	    for (String table : new String[] {"PROVEEDORES", "ACREEDORES"})
		if (!Procedure.hasTable(year, table))
		    st.executeUpdate("CREATE TABLE " + table + " (TIPO CHAR(1), CODIGO INTEGER NOT NULL, CTAIBAN CHAR(34), CTABIC CHAR(11),"
			    + " PRIMARY KEY (CODIGO))");
	    if (!Procedure.hasTable(year, "CONTACTOS"))
		st.executeUpdate("CREATE TABLE CONTACTOS (TIPO CHAR(1) NOT NULL, CODIGO INTEGER NOT NULL, NOMBREF CHAR(40),"
			+ " PRIMARY KEY (TIPO, CODIGO))");
	    st.executeUpdate("INSERT INTO BANCOS (TIPO,CODIGO,IBAN,BIC) VALUES ('B',9,'ES91 2100 0418 4502 0005 1332','CAIXESBBXXX')");
	    st.executeUpdate("INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF) VALUES ('P',4,'Suministros')");
	    st.executeUpdate("INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF) VALUES ('A',4,'Alquileres')");
	    st.executeUpdate("INSERT INTO PROVEEDORES (TIPO,CODIGO,CTAIBAN) VALUES ('P',4,'ES7620770024003102575766')");
	    st.executeUpdate("INSERT INTO ACREEDORES (TIPO,CODIGO,CTAIBAN,CTABIC) VALUES ('A',4,'ES6000491500051234567892','BSCHESMMXXX')");
	    st.executeUpdate("INSERT INTO ORDENESPAGO (CODIGO,FECHA,BANCO,FCARGO) VALUES (3,'2026-04-01',9,'2026-04-10')");
	    st.executeUpdate("INSERT INTO PAGOS (CODIGO,CONTIP,CONCOD,DOCUMENTO,IMPORTE,CAMBIO) VALUES (1,'P',4,'FP-7',80.25,1)");
	    st.executeUpdate("INSERT INTO PAGOS (CODIGO,CONTIP,CONCOD,DOCUMENTO,IMPORTE,CAMBIO) VALUES (2,'A',4,'R-2',100,0.5)");
	    st.executeUpdate("INSERT INTO PAGOSORDEN (ORDEN,PAGO) VALUES (3,1)");
	    st.executeUpdate("INSERT INTO PAGOSORDEN (ORDEN,PAGO) VALUES (3,2)");
	    PaymentOrderDiskWindow window = (PaymentOrderDiskWindow) new ReleaseMenuCatalog().create("PRO_ORDENESPAGODISCO",
		    TreasuryJobsTest.context(year), new AccountingParams(year));
	    File file = dir.resolve("OrdenPago_3.xml").toFile();
	    PaymentOrderDiskExport export = new PaymentOrderDiskExport(window, 3, file);
	    for (int i = 0; i < 200 && (export.isRunning() || !file.exists()); i++) Thread.sleep(50);
	    String sepa = Files.readString(file.toPath());
	    assertTrue(sepa.contains("<NbOfTxs>2</NbOfTxs><CtrlSum>130.25</CtrlSum>"), sepa);
	    assertTrue(sepa.contains("<ReqdExctnDt>2026-04-10</ReqdExctnDt>"), sepa);
	    assertTrue(sepa.contains("<DbtrAcct><Id><IBAN>ES9121000418450200051332</IBAN>"), sepa);
	    assertTrue(sepa.contains("<Othr><Id>NOTPROVIDED</Id></Othr></FinInstnId></CdtrAgt><Cdtr><Nm>Suministros</Nm></Cdtr>"
		    + "<CdtrAcct><Id><IBAN>ES7620770024003102575766</IBAN>"), sepa);
	    assertTrue(sepa.contains("<InstdAmt Ccy=\"EUR\">50.00</InstdAmt></Amt><CdtrAgt><FinInstnId><BIC>BSCHESMMXXX</BIC>"), sepa);
	    assertEquals(2, sepa.split("<CdtTrfTxInf>").length - 1);
	}
	CompanyCreationTest.main.close();
    }
}
