package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import bd4.jdbc.EngineConnection;
import bd4.jdbc.XDriver;

/** The clean-up of sales documents (PRO_DEPURARVENTAS) up to the year typed, with the options its window starts with. */
class SalesCleanupJobTest {

    @Test
    void documentsOfEarlierYearsGoAndThePendingOnesTakeWhatTheyCountOffTheirCustomer() throws Exception {
	CompanyCreationTest.mainDatabase("GESTDEPVEN");
	CompanyCreationTest.create(1);
	// As ProcedureRegistry2 registers it.
	XDriver.addProcedure("DEPURAR_VENTAS", PurgeSales.class);
	try (Connection year = new EngineConnection("jdbc:bd4://GESTDEPVEN_2026_1", "DBA", "SQL"); Statement st = year.createStatement()) {
	    // Customer 7 counts each year's pending order (3 at rate 2) to serve, and its note not invoiced (5) and finished
	    // job (pre-invoiced 3 + 1) to invoice; a note not to be invoiced and a job in progress count nothing.
	    st.executeUpdate("INSERT INTO CLIENTES (CODIGO, PDTSERV, PDTFACT) VALUES (7, 12, 18)");
	    for (int y : new int[] {2025, 2026}) {
		st.executeUpdate("INSERT INTO VENFACTURAS (ANYO, SERIE, NUMERO, CLIENTE) VALUES (" + y + ", 'A', 1, 7)");
		st.executeUpdate("INSERT INTO VENALBARANES (ANYO, SERIE, NUMERO, CLIENTE, FACANYO) VALUES (" + y + ", 'A', 1, 7, " + y + ")");
		st.executeUpdate("INSERT INTO VENALBLIN (ANYO, SERIE, NUMERO, LINEA) VALUES (" + y + ", 'A', 1, 1)");
		st.executeUpdate("INSERT INTO VENPEDIDOS (ANYO, SERIE, NUMERO, CLIENTE, SERVIDO) VALUES (" + y + ", 'A', 1, 7, TRUE)");
		st.executeUpdate("INSERT INTO VENPEDIDOS (ANYO, SERIE, NUMERO, CLIENTE, SERVIDO, CAMBIO, TOTPENDIENTE) VALUES (" + y + ", 'A', 2, 7, FALSE, 2, 3)");
	    }

	    SalesCleanupJob job = (SalesCleanupJob) new ReleaseMenuCatalog().create("PRO_DEPURARVENTAS",
		    TreasuryJobsTest.context(year), new AccountingParams(year));
	    // Up to 2025, as the user types it; each purge reports what it deleted, as StringQueryRunner shows it.
	    ((SalesCleanupOptionsPanel) job.dialog).clientSelector.setObject(2025);
	    assertEquals(List.of("Depurando facturas: 1", "Depurando albaranes: 1", "Depurando pedidos servidos: 1"), messages(job, year));

	    assertEquals(List.of("2026"), CompanyCreationTest.rows(year, "SELECT ANYO FROM VENFACTURAS"));
	    assertEquals(List.of("2026"), CompanyCreationTest.rows(year, "SELECT ANYO FROM VENALBARANES"));
	    assertEquals(List.of("2026"), CompanyCreationTest.rows(year, "SELECT ANYO FROM VENALBLIN"));
	    assertEquals(List.of("2025,2", "2026,1", "2026,2"), CompanyCreationTest.rows(year, "SELECT ANYO,NUMERO FROM VENPEDIDOS ORDER BY ANYO,NUMERO"));

	    // The pending documents then go, and take off their customer what they counted.
	    st.executeUpdate("INSERT INTO VENALBARANES (ANYO, SERIE, NUMERO, CLIENTE, NOFACTURAR, CAMBIO, TOTALBARAN) VALUES (2025, 'A', 3, 7, TRUE, 1, 9)");
	    st.executeUpdate("INSERT INTO TRABAJOS (ANYO, DEPARTAMENTO, NUMERO, CLIENTE, SITUACION, CAMBIO, TOTALMAT, TOTALMOB) VALUES (2025, 'D', 2, 7, '1', 1, 7, 0)");
	    for (int y : new int[] {2025, 2026}) {
		st.executeUpdate("INSERT INTO VENALBARANES (ANYO, SERIE, NUMERO, CLIENTE, CAMBIO, TOTALBARAN) VALUES (" + y + ", 'A', 2, 7, 1, 5)");
		st.executeUpdate("INSERT INTO TRABAJOS (ANYO, DEPARTAMENTO, NUMERO, CLIENTE, SITUACION, CAMBIO, PREFACMAT, PREFACMOB) VALUES (" + y + ", 'D', 1, 7, '2', 1, 3, 1)");
	    }
	    SalesCleanupOptionsPanel options = (SalesCleanupOptionsPanel) job.dialog;
	    for (CheckBox box : new CheckBox[] {options.invoicesCheck, options.servedOrdersCheck}) box.setSelected(false);
	    for (CheckBox box : new CheckBox[] {options.pendingDeliveriesCheck, options.pendingOrdersCheck, options.pendingJobsCheck}) box.setSelected(true);
	    assertEquals(List.of("Depurando albaranes pendientes: 2", "Depurando pedidos pendientes: 1", "Depurando trabajos: 2"), messages(job, year));
	    assertEquals(List.of("6.00,9.00"), CompanyCreationTest.rows(year, "SELECT PDTSERV,PDTFACT FROM CLIENTES WHERE CODIGO=7"));
	}
	CompanyCreationTest.main.close();
    }

    @Test
    void aContractsOptionTickedInAnEarlierUseIsClearedWhenTheWindowOpensAgain() throws Exception {
	CompanyCreationTest.mainDatabase("GESTDEPVENCTO");
	CompanyCreationTest.create(1);
	XDriver.addProcedure("DEPURAR_VENTAS", PurgeSales.class);
	try (Connection year = new EngineConnection("jdbc:bd4://GESTDEPVENCTO_2026_1", "DBA", "SQL"); Statement st = year.createStatement()) {
	    st.executeUpdate("INSERT INTO CONTRATOS (CODIGO, FINALIZADO, FECHABAJ) VALUES (1, TRUE, '2025-06-30')");
	    SalesCleanupJob job = (SalesCleanupJob) new ReleaseMenuCatalog().create("PRO_DEPURARVENTAS",
		    TreasuryJobsTest.context(year), new AccountingParams(year));
	    SalesCleanupOptionsPanel options = (SalesCleanupOptionsPanel) job.dialog;
	    options.contractsCheck.setSelected(true);
	    // Opened again (open() resets the fields first), the user purges up to 2025 with the options it starts with.
	    options.reset();
	    options.clientSelector.setObject(2025);
	    messages(job, year);
	    assertEquals(List.of("1"), CompanyCreationTest.rows(year, "SELECT CODIGO FROM CONTRATOS"));
	}
	CompanyCreationTest.main.close();
    }

    /** The messages of a purge, as StringQueryRunner reads them. */
    static List<String> messages(QueryTask job, Connection year) throws Exception {
	List<String> out = new ArrayList<>();
	try (PreparedStatement ps = job.prepareQuery(year)) {
	    ResultSet rs = ps.executeQuery();
	    while (rs.next()) out.add(rs.getString(1).trim());
	}
	return out;
    }
}
