/*
 * Runs the manufacturing window's procedure against a company year database and checks the
 * raw-material lines it writes to FABRICSAL. Setup creates the company and registers the procedure
 * under FRM_FABRICACION. It then fills one order with two finished articles, their breakdowns and
 * an old output line. The single test calls the procedure and reads FABRICSAL back in line order.
 */
package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import bd4.jdbc.EngineConnection;
import bd4.jdbc.XDriver;

/**
 * The Menu command of the manufacturing window (FRM_FABRICACION) regenerates the raw materials of
 * an order in study from the breakdowns of its finished articles.
 */
class FabricationBreakdownTest {

    /**
     * Opened once for the class, used by the test, and closed in close() before the main
     * connection.
     */
    private static Connection year;

    @BeforeAll
    static void companyYear() throws Exception {
	CompanyCreationTest.mainDatabase("GESTFABD");
	CompanyCreationTest.create(1);
	// Maps the CALL name to ManufactureForm so the statement in the test reaches it.
	XDriver.addProcedure("FRM_FABRICACION", ManufactureForm.class);
	year = new EngineConnection("jdbc:bd4://GESTFABD_2026_1", "DBA", "SQL");
	try (Statement st = year.createStatement()) {
	    st.executeUpdate("INSERT INTO FABRICACION (ANYO,SERIE,NUMERO,FECHA,SITUACION,ALMENT,ALMSAL) VALUES (2026,'A',1,'2026-03-10','0',1,2)");
	    // A table takes 4 legs and a board, a stool 3 legs; the old line of glue goes.
	    st.executeUpdate("INSERT INTO ARTICDESGL (ARTICULO,MATPRIMA,UNIDADES) VALUES ('MESA','PATA',4)");
	    st.executeUpdate("INSERT INTO ARTICDESGL (ARTICULO,MATPRIMA,UNIDADES) VALUES ('MESA','TABLERO',1)");
	    st.executeUpdate("INSERT INTO ARTICDESGL (ARTICULO,MATPRIMA,UNIDADES) VALUES ('TABURETE','PATA',3)");
	    st.executeUpdate("INSERT INTO FABRICENT (ANYO,SERIE,NUMERO,LINEA,ARTICULO,UNIESTUDIO) VALUES (2026,'A',1,1,'MESA',10)");
	    st.executeUpdate("INSERT INTO FABRICENT (ANYO,SERIE,NUMERO,LINEA,ARTICULO,UNIESTUDIO) VALUES (2026,'A',1,2,'TABURETE',5)");
	    st.executeUpdate("INSERT INTO FABRICSAL (ANYO,SERIE,NUMERO,LINEA,ARTICULO,ALMACEN,UNIESTUDIO) VALUES (2026,'A',1,1,'COLA',2,1)");
	}
    }

    @AfterAll
    static void close() throws Exception {
	year.close();
	CompanyCreationTest.main.close();
    }

    @Test
    void theRawMaterialsAreTheBreakdownsOfTheFinishedArticles() throws Exception {
	// The arguments are the breakdown table name, then the year, series and number of the order
	// inserted in setup.
	try (PreparedStatement st = year.prepareStatement("CALL FRM_FABRICACION (?,?,?,?)")) {
	    st.setObject(1, "ARTICDESGL");
	    st.setObject(2, 2026);
	    st.setObject(3, "A");
	    st.setObject(4, 1);
	    st.executeUpdate();
	}
	List<String> lines = new ArrayList<>();
	try (Statement st = year.createStatement();
		ResultSet rs = st.executeQuery("SELECT ARTICULO,ALMACEN,UNIESTUDIO FROM FABRICSAL ORDER BY LINEA")) {
	    while (rs.next()) lines.add(rs.getString(1).trim() + " " + rs.getInt(2) + " " + rs.getBigDecimal(3).stripTrailingZeros().toPlainString());
	}
	// PATA is 4 × 10 tables plus 3 × 5 stools = 55, and TABLERO is 1 × 10 = 10. The COLA line is
	// gone, and both new lines carry warehouse 2.
	assertEquals(List.of("PATA 2 55", "TABLERO 2 10"), lines);
    }
}
