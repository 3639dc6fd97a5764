package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import bd4.jdbc.EngineConnection;
import bd4.jdbc.SQLQuery;
import bd4.jdbc.XDriver;

/** The issued VAT book (INF_IVA) as the registry job calls it. */
class VatBookTest {

    @Test
    void issuedBookListsRecordsRatesAndSummary() throws Exception {
	XDriver.addProcedure("INF_IVA", VatBookQuery.class);
	CompanyCreationTest.mainDatabase("GESTLIBROIVA");
	CompanyCreationTest.create(1);
	try (Connection year = new EngineConnection("jdbc:bd4://GESTLIBROIVA_2026_1", "DBA", "SQL"); Statement st = year.createStatement()) {
	    st.executeUpdate("INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF,DNICIF) VALUES ('C',7,'Talleres Norte','B12345678')");
	    st.executeUpdate("INSERT INTO IVAREP (ANYO,SERIE,NUMERO,FECHAREG,CONTIP,CONCOD,IVABIM1,IVAPOR1,IVAIMP1,IVABIM2,IVAPOR2,IVAIMP2)"
		    + " VALUES (2026,'A',2,'2026-02-10','C',7,100,21,21,50,10,5)");
	    st.executeUpdate("INSERT INTO IVAREP (ANYO,SERIE,NUMERO,FECHAREG,CONTIP,CONCOD,IVABIM1,IVAPOR1,IVAIMP1)"
		    + " VALUES (2026,'A',1,'2026-01-15','C',7,200,21,42)");
	    st.executeUpdate("INSERT INTO IVAREP (ANYO,SERIE,NUMERO,FECHAREG,CONTIP,CONCOD,IVABIM1,IVAPOR1,IVAIMP1)"
		    + " VALUES (2026,'A',3,'2026-04-01','C',7,80,21,16.8)");
	    st.executeUpdate("INSERT INTO IVAREP (ANYO,SERIE,NUMERO,FECHAREG,CONTIP,CONCOD,IVABIM1,IVAPOR1,IVAIMP1)"
		    + " VALUES (2026,'A',4,'2026-03-01','C',7,30,21,6.3)");
	    st.executeUpdate("INSERT INTO IVANUL (ANYO,SERIE,NUMERO) VALUES (2026,'A',4)");
	    year.commit();
	    // The call of VatReportDialog2.buildQuery for the issued registry (its printer does not build yet).
	    SQLQuery query = new SQLQuery(year, "CALL INF_IVA (?,?,?,?,?,?,?,?,?)");
	    Object[] args = { "IVAREP", new lib.util.XDate(20260101), new lib.util.XDate(20260331), "FECHAREG", null, null, null, null, null };
	    for (int k = 0; k < args.length; k++) query.set(k + 1, args[k]);
	    query.run();
	    List<String> rows = new ArrayList<>();
	    for (; query.hasNext(); query.next())
		rows.add(query.get("NUMERO") + " " + query.get("CODIGO") + " " + query.get("NOMBRE") + " " + plain(query, "IVABIM") + " "
			+ plain(query, "IVAPOR") + " " + plain(query, "IVAIMP") + " " + plain(query, "TOTAL") + " " + query.get("RESTO"));
	    // In date order, up to March; the cancelled record is listed but kept out of the summary.
	    assertEquals(List.of("1 A.1 Talleres Norte 200 21 42 242 2", "2 A.2 Talleres Norte 100 21 21 176 2",
		    "null null null 50 10 5 null 2", "4 A.4 Talleres Norte 30 21 6.3 36.3 2",
		    "null null % de IVA 50 10 5 null 2", "null null % de IVA 300 21 63 null 2"), rows);
	}
	CompanyCreationTest.main.close();
    }

    @Test
    void receivedBookListsItsRecordsByOperationDateWithTheirCashBasisFlag() throws Exception {
	XDriver.addProcedure("INF_IVA", VatBookQuery.class);
	CompanyCreationTest.mainDatabase("GESTLIBROSOP");
	CompanyCreationTest.create(1);
	try (Connection year = new EngineConnection("jdbc:bd4://GESTLIBROSOP_2026_1", "DBA", "SQL"); Statement st = year.createStatement()) {
	    st.executeUpdate("INSERT INTO IVASOP (ANYO,SERIE,NUMERO,FECHAREG,FECHAOPE,CONTIP,CONCOD,RECC,IVABIM1,IVAPOR1,IVAIMP1)"
		    + " VALUES (2026,'R',1,'2026-01-20','2026-01-05','P',3,TRUE,100,21,21)");
	    st.executeUpdate("INSERT INTO IVASOP (ANYO,SERIE,NUMERO,FECHAREG,FECHAOPE,CONTIP,CONCOD,RECC,IVABIM1,IVAPOR1,IVAIMP1)"
		    + " VALUES (2026,'R',2,'2026-01-10','2026-01-25','P',3,FALSE,40,21,8.4)");
	    year.commit();
	    SQLQuery query = new SQLQuery(year, "CALL INF_IVA (?,?,?,?,?,?,?,?,?)");
	    Object[] args = { "IVASOP", null, null, "FECHAOPE", "R", "P", 3, null, null };
	    for (int k = 0; k < args.length; k++) query.set(k + 1, args[k]);
	    query.run();
	    List<String> rows = new ArrayList<>();
	    for (; query.hasNext(); query.next())
		rows.add(query.get("NUMERO") + " " + query.get("RECC") + " " + plain(query, "IVABIM") + " " + plain(query, "IVAIMP"));
	    // Ordered by the operation date, each with its supplier's cash-basis flag (RECC, as the invoices' VAT records store it).
	    assertEquals(List.of("1 true 100 21", "2 false 40 8.4", "null null 140 29.4"), rows);
	}
	CompanyCreationTest.main.close();
    }

    private static String plain(SQLQuery query, String column) {
	java.math.BigDecimal d = query.getBigDecimal(column);
	return d == null ? "null" : d.stripTrailingZeros().toPlainString();
    }
}
