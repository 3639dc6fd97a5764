package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.Test;

import lib.util.XDate;

/**
 * The workers (FRM_OPERARIOS) and holidays (FRM_FESTIVOS) windows: a worker is saved with its contact row and is
 * looked up by the jobs' labour lines; a holiday saved is one for FESTIVO.
 */
class WorkerWindowTest {

    @Test
    void aWorkerAndAHolidayAreSavedAndUsed() throws Exception {
	Connection year = CompanyCreationTest.year("GESTOPER");
	ProcedureRegistry2.registerProcedures();
	try (Statement st = year.createStatement()) {
	    st.executeUpdate("INSERT INTO DEPARTAMENTOS (CODIGO,NOMBRE) VALUES ('T1','TALLER')");
	}
	year.commit();
	AppContext2 context = CompanyCreationTest.context(year, true);
	ReleaseMenuCatalog catalog = new ReleaseMenuCatalog();
	WorkerWindow window = (WorkerWindow) catalog.create("FRM_OPERARIOS", context, new AccountingParams(year));
	BaseForm worker = window.currentForm();
	worker.newRecord();
	worker.getRow().set("CODIGO", 3);
	window.name.setText("JUAN PEREZ");
	worker.getRow().set("DEPARTAMENTO", "T1");
	worker.getRow().set("COSTEHORA", new BigDecimal("18"));
	worker.save();
	assertEquals(List.of("O,3,T1,true,18.00,0.00,JUAN PEREZ"), CompanyCreationTest.rows(year,
		"SELECT O.TIPO,O.CODIGO,DEPARTAMENTO,ACTIVO,COSTEHORA,COSTEHORAF,C.NOMBREF FROM OPERARIOS O,CONTACTOS C WHERE O.TIPO=C.TIPO AND O.CODIGO=C.CODIGO"));
	BaseForm holiday = ((BaseFrame) catalog.create("FRM_FESTIVOS", context, new AccountingParams(year))).currentForm();
	holiday.newRecord();
	holiday.getRow().set("FECHA", new XDate(20260319));
	holiday.getRow().set("NOMBRE", "San José");
	holiday.save();
	java.sql.PreparedStatement festivo = year.prepareStatement("CALL FESTIVO (?)");
	festivo.setObject(1, new XDate(20260319));
	try (ResultSet rs = festivo.executeQuery()) {
	    assertTrue(rs.next() && rs.getBoolean(1));
	}
	year.close();
	CompanyCreationTest.main.close();
    }
}
