package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The jobs window (menu FRM_TRABAJOS) on a company year: a job is saved, then a labour line and a
 * material line, each through its procedure, which give the job its totals back as stored; a labour line
 * needs its worker.
 */
class JobWindowTest {

    @Test
    void savedLinesGiveTheJobItsTotals() throws Exception {
	Connection year = CompanyCreationTest.year("GESTTRAB");
	ProcedureRegistry2.registerProcedures();
	try (Statement st = year.createStatement()) {
	    st.executeUpdate("INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF) VALUES ('C',7,'OBRAS DEL NORTE SL')");
	    st.executeUpdate("INSERT INTO CLIENTES (CODIGO,TIPO,MONEDA) VALUES (7,'C',1)");
	    st.executeUpdate("INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF) VALUES ('O',3,'JUAN PEREZ')");
	    st.executeUpdate("INSERT INTO OPERARIOS (TIPO,CODIGO,CATEGORIA,ACTIVO,COSTEHORA,COSTEHORAF) VALUES ('O',3,1,TRUE,18,25)");
	    st.executeUpdate("INSERT INTO CATEGORIAS (CODIGO,NOMBRE,PVENTA,PVENTAFEST) VALUES (1,'OFICIAL',30,45)");
	    st.executeUpdate("INSERT INTO DEPARTAMENTOS (CODIGO,NOMBRE) VALUES ('T1','TALLER')");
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
	// A line with no worker is refused by the window, not by the line's procedure ("No hay fila actual").
	assertEquals("Operario", assertThrows(ValidationException.class, window.labor::save).getMessage());
	window.labor.getRow().set("OPERARIO", 3);
	window.labor.getRow().set("HORAS", new BigDecimal("2"));
	window.labor.getRow().set("PRECIO", new BigDecimal("30"));
	window.labor.getRow().set("TIPOIVA", 1);
	window.labor.save();

	window.materials.newRecord();
	window.materials.getRow().set("NOMBRE", "Tubo de cobre");
	window.materials.getRow().set("UNIDADES", new BigDecimal("3"));
	window.materials.getRow().set("PRECIO", new BigDecimal("10"));
	window.materials.getRow().set("TIPOIVA", 1);
	window.materials.save();

	assertEquals(List.of("T1,1,3,2.00"), CompanyCreationTest.rows(year, "SELECT DEPARTAMENTO,LINEA,OPERARIO,HORAS FROM TRABAMOB"));
	assertEquals(List.of("1,Tubo de cobre,1,7"), CompanyCreationTest.rows(year, "SELECT LINEA,NOMBRE,ALMACEN,CLIENTE FROM TRABAMAT"));
	assertEquals(List.of("1,60.00,30.00"), CompanyCreationTest.rows(year, "SELECT SITUACION,TOTALMOB,TOTALMAT FROM TRABAJOS"));
	// The window shows the totals that the lines' procedures gave back.
	assertEquals(0, new BigDecimal("60").compareTo(job.laborTotal.getDecimal()));
	assertEquals(0, new BigDecimal("30").compareTo(job.materialsTotal.getDecimal()));
	// They are the job as stored, no change of the user's: its Menú opens.
	assertFalse(job.isModified());
	// The grids list the lines with what their computed columns read.
	DataRow labour = window.labor.getTable().getRow(0);
	assertEquals(List.of("JUAN PEREZ", "30.00"), List.of(labour.getValue("CONTACTOS.NOMBREF"), labour.getValue("PRECIO").toString()));
	assertEquals("Tubo de cobre", window.materials.getTable().getRow(0).getValue("NOMBRE"));
	year.close();
    }
}
