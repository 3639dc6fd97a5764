package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import lib.util.SmtpSink;
import lib.util.XDate;
import lib.util.XTime;

/**
 * The workers (FRM_OPERARIOS) and holidays (FRM_FESTIVOS) windows: a worker is saved with its contact row and is
 * looked up by the jobs' labour lines; a holiday saved is one for FESTIVO; the workers' time records are mailed to their e-mails.
 */
class WorkerWindowTest {

    @Test
    void aWorkerAndAHolidayAreSavedAndUsed() throws Exception {
	Connection year = CompanyCreationTest.year("GESTOPER");
	DatabaseServer.registerProcedures();
	try (Statement st = year.createStatement()) {
	    st.executeUpdate("INSERT INTO DEPARTAMENTOS (CODIGO,NOMBRE) VALUES ('T1','TALLER')");
	}
	year.commit();
	AppContext2 context = CompanyCreationTest.context(year, true);
	ReleaseMenuCatalog catalog = new ReleaseMenuCatalog();
	WorkerWindow window = (WorkerWindow) catalog.create("FRM_OPERARIOS", context, new AccountingParams(year));
	// The work centre, typed with the text of its mails, and two workers of it with their e-mails.
	BaseForm centre = ((BaseFrame) catalog.create("FRM_CENTROSTRAB", context)).currentForm();
	centre.newRecord();
	centre.getRow().set("CODIGO", 1);
	centre.getRow().set("NOMBRE", "Nave de Alcobendas");
	centre.getRow().set("CCCSS", "281234567890");
	centre.getRow().set("MAILTEXT", "Su registro horario.");
	centre.save();
	BaseForm worker = window.currentForm();
	for (int code : new int[] { 3, 4 }) {
	    worker.newRecord();
	    worker.getRow().set("CODIGO", code);
	    window.name.setText(code == 3 ? "JUAN PEREZ" : "ANA GIL");
	    window.email.setText(code == 3 ? "juan@empresa.es" : "ana@empresa.es");
	    worker.getRow().set("DEPARTAMENTO", "T1");
	    worker.getRow().set("CENTRO", 1);
	    worker.getRow().set("COSTEHORA", new BigDecimal("18"));
	    worker.save();
	}
	assertEquals(List.of("O,3,T1,true,18.00,0.00,JUAN PEREZ,juan@empresa.es", "O,4,T1,true,18.00,0.00,ANA GIL,ana@empresa.es"),
		CompanyCreationTest.rows(year, "SELECT O.TIPO,O.CODIGO,DEPARTAMENTO,ACTIVO,COSTEHORA,COSTEHORAF,C.NOMBREF,C.EMAIL "
			+ "FROM OPERARIOS O,CONTACTOS C WHERE O.TIPO=C.TIPO AND O.CODIGO=C.CODIGO"));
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
	mailTheTimeRecords(year, context, catalog);
	year.close();
	CompanyCreationTest.main.close();
    }

    /**
     * The time records of the two workers (OPERHORAS, which the web's hour registration writes) are mailed to them
     * (PRO_MAILREGISTROHORARIO) with the mail typed in the personnel settings (FRM_PARPERSONAL).
     */
    private static void mailTheTimeRecords(Connection year, AppContext2 context, ReleaseMenuCatalog catalog) throws Exception {
	assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
	for (int worker : new int[] { 3, 4 })
	    CompanyCreationTest.insert(year, "INSERT INTO OPERHORAS (FECHA,OPERARIO,HORAINI,HORAFIN) VALUES (?,?,?,?)", 20260302, worker,
		    new XTime(80000000), new XTime(130000000));
	year.commit();
	try (SmtpSink sink = new SmtpSink()) {
	    BaseFrame settings = (BaseFrame) catalog.create("FRM_PARPERSONAL", context, new AccountingParams(year));
	    settings.prepareForms();
	    DataRow mail = settings.currentForm().getRow();
	    mail.set("MAILFROM", "personal@empresa.es");
	    mail.set("MAILSMTP", "localhost");
	    mail.set("MAILPORT", sink.port());
	    mail.set("MAILTRUST", false);
	    settings.currentForm().save();
	    TimeRecordMailPage job = (TimeRecordMailPage) catalog.create("PRO_MAILREGISTROHORARIO", context, new AccountingParams(year));
	    RegistroHorarioDialog dialog = job.registroPanel;
	    // The period, then Aceptar: the workers with hours in it; Aceptar again sends to them all, answered "Sí".
	    DesktopStartTest.onEdt(() -> {
		job.open();
		dialog.fechaIni.setObject(new XDate(20260301));
		dialog.fechaFin.setObject(new XDate(20260331));
		dialog.accept();
		return null;
	    });
	    assertEquals(2, DesktopStartTest.onEdt(() -> dialog.tablaOperarios.getRowCount()));
	    EventQueue.invokeLater(() -> dialog.runTask(dialog::accept));
	    JOptionPane question = DesktopStartTest.find(JOptionPane.class);
	    EventQueue.invokeAndWait(() -> {
		question.setValue("S\u00ed");
		SwingUtilities.getWindowAncestor(question).dispose();
	    });
	    List<String> sent = new ArrayList<>();
	    for (int i = 0; i < 2; i++) sent.add(sink.sessions.poll(20, TimeUnit.SECONDS));
	    String both = String.valueOf(sent);
	    assertTrue(both.contains("MAIL FROM:<personal@empresa.es>") && both.contains("RCPT TO:<juan@empresa.es>")
		    && both.contains("RCPT TO:<ana@empresa.es>") && both.contains(".pdf"), both);
	}
    }
}
