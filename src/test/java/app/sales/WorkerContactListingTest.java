package app.sales;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Statement;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The listing of the possible clients of each operator (menu INF_OPERCLIENTES): the clients of the
 * operators asked for print under their operator's heading.
 */
class WorkerContactListingTest {

    @TempDir
    Path dir;

    @Test
    void clientsPrintUnderTheirOperator() throws Exception {
	Connection year = CompanyCreationTest.year("GESTOPCL");
	try (Statement st = year.createStatement()) {
	    st.executeUpdate("INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF) VALUES ('O',3,'LUIS PEREZ')");
	    st.executeUpdate("INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF) VALUES ('O',4,'ANA RUIZ')");
	    st.executeUpdate("INSERT INTO OPERCLIENTES (CODIGO,OPERARIO,NOMBREF,NOMBREC,DOMICILIO,POBLACION,TELEFONO) "
		    + "VALUES (10,3,'REFORMAS GARCIA SL','REFORMAS GARCIA','CALLE ALTA 3','BILBAO','944000001')");
	    st.executeUpdate("INSERT INTO OPERCLIENTES (CODIGO,OPERARIO,NOMBREF,DOMICILIO,POBLACION,TELEFONO) "
		    + "VALUES (11,4,'TALLERES NORTE SA','CALLE BAJA 5','GETXO','944000002')");
	}
	year.commit();
	WorkerContactProvider report = (WorkerContactProvider) new ReleaseMenuCatalog().create("INF_OPERCLIENTES",
		CompanyCreationTest.context(year, true), new AccountingParams(year));
	DataRow params = report.getFrame().getParams();
	params.set("OPEINI", 3);
	params.set("OPEFIN", 3);
	String text = CompanyCreationTest.pdfPages(report, params, year, dir.resolve("operarios.pdf").toFile()).get(0);
	assertTrue(text.contains("Operario  3  :  LUIS PEREZ") && text.contains("944000001"), text);
	// The commercial name goes under the fiscal one; the other operator's clients are left out.
	assertTrue(text.indexOf("REFORMAS GARCIA SL") < text.lastIndexOf("REFORMAS GARCIA") && !text.contains("TALLERES NORTE"), text);
	year.close();
    }
}
