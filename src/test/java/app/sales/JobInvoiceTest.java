package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.Test;

import lib.util.XDate;

/**
 * A job of the jobs window (FRM_TRABAJOS) is invoiced from the window's Menú once finished (TRABAJOS_FACTURAR), right
 * after a labour line is saved: the
 * invoice takes its labour at the line's VAT type and the job its invoice's key; an invoiced job is not invoiced again.
 * Finished, the job counts in its customer's pending to invoice (PDTFACT) until it is invoiced.
 */
class JobInvoiceTest {

    @Test
    void aFinishedJobIsInvoicedFromItsWindow() throws Exception {
	Connection year = CompanyCreationTest.year("GESTTRABFAC");
	ProcedureRegistry2.registerProcedures();
	try (Statement st = year.createStatement()) {
	    st.executeUpdate("UPDATE IVASREP SET IVAPOR1=21,IVAPOR2=10,IVAPOR3=4,IVAPOR4=0,IVAPOR5=0 WHERE CODIGO='V'");
	    st.executeUpdate("INSERT INTO FORMASPAGO (CODIGO,NOMBRE) VALUES (2,'RECIBO A 30 DÍAS')");
	    st.executeUpdate("INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF) VALUES ('C',7,'OBRAS DEL NORTE SL')");
	    st.executeUpdate("INSERT INTO CLIENTES (CODIGO,TIPO,MONEDA,IVA,FORMAPAGO,PDTSERV,PDTFACT,PAGOSPDT) VALUES (7,'C',1,TRUE,2,0,0,0)");
	    st.executeUpdate("INSERT INTO DEPARTAMENTOS (CODIGO,NOMBRE,IVASERIE) VALUES ('T1','TALLER','V')");
	    st.executeUpdate("INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF) VALUES ('O',3,'JUAN PEREZ')");
	    st.executeUpdate("INSERT INTO OPERARIOS (TIPO,CODIGO,DEPARTAMENTO,CATEGORIA,ACTIVO,COSTEHORA,COSTEHORAF) VALUES ('O',3,'T1',1,TRUE,18,25)");
	    st.executeUpdate("INSERT INTO CATEGORIAS (CODIGO,NOMBRE,PVENTA,PVENTAFEST) VALUES (1,'OFICIAL',30,45)");
	}
	year.commit();
	PreInvoiceDialogs window = (PreInvoiceDialogs) new ReleaseMenuCatalog().create("FRM_TRABAJOS",
		CompanyCreationTest.context(year, true), new ManagementParams(year));
	JobHeaderForm job = window.job;
	job.newRecord();
	job.getRow().set("DEPARTAMENTO", "T1");
	job.getRow().set("CLIENTE", 7);
	job.save();
	window.labor.newRecord();
	window.labor.getRow().set("OPERARIO", 3);
	window.labor.getRow().set("HORAS", new BigDecimal("2"));
	window.labor.getRow().set("PRECIO", new BigDecimal("30"));
	window.labor.getRow().set("TIPOIVA", 1);
	window.labor.save();
	// A job in progress is not invoiced.
	assertThrows(SQLException.class, job::invoice);
	job.getRow().set("FECHAFIN", new XDate(20260320));
	// Finished after its line, with Cambio left empty: in rate 1, it counts in what its customer has to invoice.
	job.getRow().set("CAMBIO", null);
	job.getRow().set("SITUACION", "2");
	job.save();
	String pending = "SELECT T.CAMBIO,C.PDTFACT FROM TRABAJOS T,CLIENTES C WHERE C.CODIGO=T.CLIENTE";
	assertEquals(List.of("1.000000,60.00"), CompanyCreationTest.rows(year, pending));
	// An hour more, then the job's Menú "Facturar el trabajo" right after the line is saved.
	window.labor.newRecord();
	window.labor.getRow().set("OPERARIO", 3);
	window.labor.getRow().set("HORAS", BigDecimal.ONE);
	window.labor.getRow().set("PRECIO", new BigDecimal("30"));
	window.labor.getRow().set("TIPOIVA", 1);
	window.labor.save();
	DesktopStartTest.chooseFromMenu(job::showMenu, "Facturar el trabajo");
	for (int i = 0; i < 100 && CompanyCreationTest.rows(year, "SELECT NUMERO FROM IVAREP").isEmpty(); i++) Thread.sleep(50);
	assertEquals(List.of("V,1,7,90.00,21.00,18.90"), CompanyCreationTest.rows(year, "SELECT SERIE,NUMERO,CONCOD,IVABIM1,IVAPOR1,IVAIMP1 FROM IVAREP"));
	assertEquals(List.of("2026,V,1"), CompanyCreationTest.rows(year, "SELECT FACANYO,FACSERIE,FACNUMERO FROM TRABAJOS"));
	// Invoiced, it no longer counts.
	assertEquals(List.of("1.000000,0.00"), CompanyCreationTest.rows(year, pending));
	// Invoiced once, it is refused a second invoice.
	SQLException twice = assertThrows(SQLException.class, job::invoice);
	assertTrue(twice.getMessage().startsWith("Ya se ha facturado un trabajo"), twice.getMessage());
	assertEquals(List.of("V,1"), CompanyCreationTest.rows(year, "SELECT SERIE,NUMERO FROM IVAREP"));
	// Nor is it deleted: its lines' procedures refuse it.
	assertTrue(assertThrows(SQLException.class, job::delete).getMessage().startsWith("El trabajo está facturado."));
	assertEquals(List.of("3.00"), CompanyCreationTest.rows(year, "SELECT SUM(HORAS) FROM TRABAMOB"));
	year.close();
	CompanyCreationTest.main.close();
    }
}
