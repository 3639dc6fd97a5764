/*
 * Prints the collections listing INF_COBROSLISTADO from the menu catalog on a company year filled
 * once before the test, and checks the text of the first PDF page. The setup commits three
 * collections of one client: situation 0, situation 1 remitted to bank 9 through remittance 4, and
 * situation 2. The test asks for pending and remitted collections with client totals and the
 * selection summary. It expects F-1 and F-2 to appear and F-3 to be left out.
 */
package app.sales;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import bd4.jdbc.EngineConnection;
import lib.util.XDate;

/** The collections listing (INF_COBROSLISTADO) on a company year, run from the menu catalog. */
class CollectionListingTest {

    /**
     * Shared by the setup, execute() and the test, and closed after all tests.
     */
    private static Connection year;

    @TempDir
    Path dir;

    @BeforeAll
    static void companyYear() throws Exception {
	CompanyCreationTest.mainDatabase("GESTLISCOB");
	CompanyCreationTest.create(1);
	year = new EngineConnection("jdbc:bd4://GESTLISCOB_2026_1", "DBA", "SQL");
	// Autocommit is off so that the whole setup is committed once, at its end.
	year.setAutoCommit(false);
	// Client 7 owes 100.00 at the cash desk and 50.50 remitted to bank 9; its 20.00 is paid.
	execute("INSERT INTO CLIENTES (TIPO,CODIGO) VALUES ('C',7)");
	execute("INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF,DNICIF) VALUES ('C',7,'TALLERES SUR','B41000001')");
	execute("INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF) VALUES ('B',9,'CAJA DEL SUR')");
	execute("UPDATE FORMASPAGO SET NOMBRE='RECIBO',TIPO=2 WHERE CODIGO=1");
	// Each entry holds the code, document, due date, amount and situation. Every collection is
	// dated 1 February 2026.
	String[][] collections = {{"1", "F-1", "20260305", "100.00", "0"}, {"2", "F-2", "20260405", "50.50", "1"},
		{"3", "F-3", "20260310", "20.00", "2"}};
	for (String[] c : collections)
	    execute("INSERT INTO COBROS (CODIGO,CLIENTE,DOCUMENTO,FECHADOC,FECHAVEN,IMPORTE,CAMBIO,FORMAPAGO,SITUACION)"
		    + " VALUES (?,7,?,?,?,?,1,1,?)", Integer.valueOf(c[0]), c[1], new XDate(20260201),
		    new XDate(Integer.parseInt(c[2])), new BigDecimal(c[3]), c[4]);
	// Collection 2 is placed under bank 9, whose name the listing shows.
	execute("UPDATE COBROS SET GESTIPO='B',GESCODIGO=9 WHERE CODIGO=2");
	execute("INSERT INTO REMESAS (CODIGO,FECHA,BANCO,TIPO) VALUES (4,?,9,'C')", new XDate(20260301));
	execute("INSERT INTO COBROSREM (REMESA,COBRO,FECHAVEN) VALUES (4,2,?)", new XDate(20260405));
	year.commit();
    }

    /**
     * Binds each value by position, starting from 1.
     */
    private static void execute(String sql, Object... values) throws Exception {
	try (PreparedStatement ps = year.prepareStatement(sql)) {
	    for (int i = 0; i < values.length; i++) ps.setObject(i + 1, values[i]);
	    ps.executeUpdate();
	}
    }

    @AfterAll
    static void close() throws Exception {
	year.close();
	CompanyCreationTest.main.close();
    }

    @Test
    void thePendingAndRemittedCollectionsAreListedWithTheirClientTotalAndTheSelection() throws Exception {
	GestionTypeFormatter report = (GestionTypeFormatter) new ReleaseMenuCatalog().create("INF_COBROSLISTADO",
		TreasuryJobsTest.context(year), new AccountingParams(year));
	DataRow params = report.getFrame().getParams();
	params.set("PENDIENTE", true);
	params.set("REMESADO", true);
	params.set("TOTALIZAR", true);
	params.set("SELECCION", true);
	params.set("ORDENACION", "C");
	String text = CompanyCreationTest.pdfPages(report, params, year, dir.resolve("cobros.pdf").toFile()).get(0);
	assertTrue(text.contains("TALLERES SUR") && text.contains("F-1") && text.contains("F-2"), text);
	assertTrue(text.contains("Pen") && text.contains("Rem") && text.contains("Caj") && text.contains("CAJA DEL SUR"), text);
	assertTrue(!text.contains("F-3"), text);
	// The client's group total and the grand total, then the summary of the options.
	assertTrue(text.split("150,50").length - 1 == 2 && text.contains("Total general:"), text);
	assertTrue(text.contains("pendiente, remesado") && text.contains("cliente"), text);
    }
}
