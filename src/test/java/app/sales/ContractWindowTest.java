package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Duration;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.table.TableModel;

import org.junit.jupiter.api.Test;

import lib.util.XDate;

/**
 * The contracts window (menu FRM_CONTRATOS) on a company year: a contract is saved through its
 * procedure, saved again it asks only when its customer changed, and a line saved in its lines
 * tab gives the contract its yearly total back; once billed from the menu, the lines' grid shows the date each line
 * is billed up to.
 */
class ContractWindowTest {

    @Test
    void savedLineGivesTheContractItsYearlyTotal() throws Exception {
	Connection year = CompanyCreationTest.year("GESTCTOS");
	ProcedureRegistry2.registerProcedures();
	try (Statement st = year.createStatement()) {
	    st.executeUpdate("INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF) VALUES ('C',7,'OBRAS DEL NORTE SL')");
	    st.executeUpdate("INSERT INTO CLIENTES (CODIGO,TIPO,MONEDA) VALUES (7,'C',1)");
	    st.executeUpdate("INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF) VALUES ('C',8,'REFORMAS SUR SL')");
	    st.executeUpdate("INSERT INTO CLIENTES (CODIGO,TIPO,MONEDA) VALUES (8,'C',1)");
	    st.executeUpdate("UPDATE FORMASPAGO SET NOMBRE='CONTADO' WHERE CODIGO=1");
	}
	year.commit();
	AppContext2 granted = CompanyCreationTest.context(year, true);
	// The company has no module of representatives.
	AppContext2 context = (AppContext2) Proxy.newProxyInstance(AppContext2.class.getClassLoader(), new Class<?>[] { AppContext2.class },
		(proxy, method, args) -> method.getName().equals("hasModule") ? Boolean.FALSE : method.invoke(granted, args));
	ContractForm window = (ContractForm) new ReleaseMenuCatalog().create("FRM_CONTRATOS", context, new ManagementParams(year));
	ContractPanel contract = window.contractPanel;
	contract.newRecord();
	contract.getRow().set("CODIGO", 1);
	contract.getRow().set("CLIENTE", 7);
	contract.getRow().set("VENSERIE", "V");
	contract.getRow().set("PERIODO", 1);
	contract.getRow().set("FECHAINI", new XDate(20260301));
	contract.save();
	// Saved again with its customer untouched, the contract is stored without a question.
	contract.getRow().set("REFERENCIA", "OBRA 2");
	assertTimeoutPreemptively(Duration.ofSeconds(20), contract::save);
	// A contract starts on days 1 to 28 only.
	contract.getRow().set("FECHAINI", new XDate(20260330));
	assertThrows(SQLException.class, contract::save);
	contract.getRow().set("FECHAINI", new XDate(20260301));

	ContractLinesTab lines = window.lines;
	lines.newRecord();
	lines.getRow().set("NOMBRE", "Mantenimiento mensual");
	lines.getRow().set("UNIDADES", BigDecimal.ONE);
	lines.getRow().set("PRECIO", new BigDecimal("100"));
	lines.save();
	assertEquals(List.of("1,1,Mantenimiento mensual,01-03-2026"),
		CompanyCreationTest.rows(year, "SELECT CONTRATO,LINEA,NOMBRE,FECHAINI FROM CTOSLIN"));
	// A monthly price counts twelve times in the year.
	assertEquals(0, new BigDecimal("1200").compareTo(contract.annualTotal.getDecimal()));
	// A changed customer asks first (Guardar), and "No" keeps the contract as stored.
	contract.getRow().set("CLIENTE", 8);
	EventQueue.invokeLater(window.saveButton::doClick);
	JOptionPane question = DesktopStartTest.find(JOptionPane.class);
	assertTrue(String.valueOf(question.getMessage()).contains("modificar el cliente"), String.valueOf(question.getMessage()));
	EventQueue.invokeAndWait(() -> {
	    question.setValue("No");
	    SwingUtilities.getWindowAncestor(question).dispose();
	});
	assertEquals(List.of("7,OBRA 2"), CompanyCreationTest.rows(year, "SELECT CLIENTE,REFERENCIA FROM CONTRATOS"));
	year.close();
    }

    @Test
    void theLinesGridShowsTheDateEachLineIsBilledUpTo() throws Exception {
	assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
	MenuWindowsTest.companyWithFirstYear("GESTCTOGRID");
	EmpresaMenu menu = DesktopStartTest.started("GESTCTOGRID");
	try {
	    // Contract 1 of customer 1 with a monthly line, billed from the menu up to 30-11; a second line added after.
	    ContractForm window = DesktopStartTest.open(menu, "FRM_CONTRATOS", ContractForm.class);
	    DesktopStartTest.onEdt(() -> {
		window.contractPanel.newRecord();
		window.contractPanel.getRow().set("CODIGO", 1);
		window.contractPanel.getRow().set("CLIENTE", 1);
		window.contractPanel.getRow().set("VENSERIE", "V");
		window.contractPanel.getRow().set("PERIODO", 1);
		window.contractPanel.getRow().set("FECHAINI", new XDate(20260301));
		window.contractPanel.save();
		line(window.lines, "Mantenimiento mensual", "2");
		return null;
	    });
	    ContractBillingJob.Options billing = DesktopStartTest.open(menu, "PRO_CONTRATOSFACTURAR", ContractBillingJob.Options.class);
	    DesktopStartTest.onEdt(() -> {
		billing.getParams().set("FECHA", new XDate(20261130));
		billing.accept();
		line(window.lines, "Revisión de la caldera", "3");
		window.contractPanel.load(1);
		return null;
	    });
	    TableModel model = window.lines.getTable().grid.getModel();
	    assertEquals(List.of("30-11-2026", "null"), DesktopStartTest.onEdt(() -> {
		int column = 0;
		while (!model.getColumnName(column).equals("Facturado")) column++;
		return List.of(String.valueOf(model.getValueAt(0, column)), String.valueOf(model.getValueAt(1, column)));
	    }));
	} finally {
	    EventQueue.invokeAndWait(() -> {
		for (Window w : Window.getWindows()) w.dispose();
	    });
	    if (menu.getConnection() != null) menu.getConnection().close();
	}
    }

    /** A new line of the contract with its description, one unit and its price, saved. */
    private static void line(ContractLinesTab lines, String description, String price) throws Exception {
	lines.newRecord();
	lines.getRow().set("NOMBRE", description);
	lines.getRow().set("UNIDADES", BigDecimal.ONE);
	lines.getRow().set("PRECIO", new BigDecimal(price));
	lines.save();
    }
}
