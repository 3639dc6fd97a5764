package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.math.BigDecimal;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.table.TableModel;

import org.junit.jupiter.api.Test;

import bd4.jdbc.EngineConnection;

/**
 * The counts' tab ("Arqueos") of the registers' window (FRM_CAJASPVH) on a day of till 1 counted twice from the
 * till's Menú: each count is flagged, and shows its difference, by the cash of its own stretch of the day.
 */
class RegistersCountsTabTest {

    @Test
    void eachCountIsFlaggedByItsOwnDifference() throws Exception {
	assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
	MenuWindowsTest.companyWithFirstYear("GESTARQUEOS");
	EmpresaMenu menu = DesktopStartTest.started("GESTARQUEOS");
	try {
	    // A receipt at the till, counted with all its cash withdrawn; another, counted with 5.00 less.
	    Connection year = menu.getConnection();
	    Object day = null;
	    for (String[] step : new String[][] { { "30.00", "30.00" }, { "20.00", "15.00" } }) {
		PosScreen screen = CashQueryWindowTest.tillReceipt(year, step[0]);
		Thread.sleep(1100);
		count(screen, step[1]);
		Thread.sleep(1100);
		day = screen.saleDate.getObject();
	    }
	    // "Consulta de cajas" from the menu, on the day: its tab "Arqueos" flags the second count alone.
	    RegistersQueryWindow window = DesktopStartTest.open(menu, "FRM_CAJASPVH", RegistersQueryWindow.class);
	    Object shownDay = day;
	    CobrosTable counts = window.invoicesTab.getTable();
	    TableModel model = counts.grid.getModel();
	    assertEquals(List.of("D", "30.00,false", "15.00,true"), DesktopStartTest.onEdt(() -> {
		window.registersTab.load(1, 1, shownDay);
		int flag = model.getColumnCount() - 1;
		return List.of(model.getColumnName(flag), model.getValueAt(0, flag - 1) + "," + model.getValueAt(0, flag),
			model.getValueAt(1, flag - 1) + "," + model.getValueAt(1, flag));
	    }));
	    // A count picked shows its difference.
	    List<TabbedPane> tabs = new ArrayList<>();
	    DesktopStartTest.collect(window.registersTab.getContentPanel(), TabbedPane.class, tabs);
	    List<DecimalField> difference = new ArrayList<>();
	    DesktopStartTest.collect((java.awt.Container) tabs.get(0).getComponentAt(tabs.get(0).indexOfTab("Arqueos")), DecimalField.class, difference);
	    assertEquals(List.of(new BigDecimal("0.00"), new BigDecimal("-5.00")), DesktopStartTest.onEdt(() -> {
		List<BigDecimal> shown = new ArrayList<>();
		for (int i = 0; i < 2; i++) {
		    counts.select(counts.getRow(i));
		    shown.add(difference.get(0).getDecimal());
		}
		return shown;
	    }));
	} finally {
	    EventQueue.invokeAndWait(() -> {
		for (Window w : Window.getWindows()) w.dispose();
	    });
	    if (menu.getConnection() != null) menu.getConnection().close();
	}
    }

    @Test
    void theTillsMovementsAreStoredAtOnceAndARefusedCountLeavesThem() throws Exception {
	assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
	MenuWindowsTest.companyWithFirstYear("GESTCPV");
	EmpresaMenu menu = DesktopStartTest.started("GESTCPV");
	try (Connection other = new EngineConnection("jdbc:bd4://GESTCPV_2026_1", "DBA", "SQL")) {
	    PosScreen screen = till(menu);
	    // Two movements of the till's Menú "Cobros y pagos varios": each is stored as its Aceptar closes it.
	    String movements = "SELECT TIPO,IMPORTE,OBSERV FROM CAJASCPV ORDER BY CODIGO";
	    movement(screen, "C", "25.00", "Fianza obra");
	    movement(screen, "P", "7.50", "Portes");
	    assertEquals(List.of("C,25.00,Fianza obra", "P,7.50,Portes"), CompanyCreationTest.rows(other, movements));
	    // "Arqueo de caja" with bank 1, which has no account: refused, and the movements stay.
	    DesktopStartTest.chooseFromMenu(screen.frame::showMenu, "Arqueo de caja");
	    CashCountDialog count = DesktopStartTest.find(CashCountDialog.class);
	    List<TextField> bank = new ArrayList<>();
	    DesktopStartTest.collect(count.getContentPane(), LookupField.class, bank);
	    List<DecimalField> amounts = new ArrayList<>();
	    DesktopStartTest.collect(count.getContentPane(), DecimalField.class, amounts);
	    Callable<Object> accepted = () -> {
		DesktopStartTest.type(amounts.get(6), new BigDecimal("17.50"));
		try {
		    count.accept();
		    return null;
		} catch (Exception e) {
		    return e.getMessage();
		}
	    };
	    assertTrue(DesktopStartTest.onEdt(() -> {
		DesktopStartTest.type(bank.get(0), 1);
		return accepted.call();
	    }).toString().startsWith("No existe la cuenta: null"));
	    EventQueue.invokeAndWait(count::closeDialog);
	    assertEquals(List.of("C,25.00,Fianza obra", "P,7.50,Portes"), CompanyCreationTest.rows(other, movements));
	    // The next count, with no bank, counts them and is stored.
	    DesktopStartTest.chooseFromMenu(screen.frame::showMenu, "Arqueo de caja");
	    for (int i = 0; i < 200 && !count.isShowing(); i++) Thread.sleep(50);
	    assertEquals(Arrays.asList(new BigDecimal("25.00"), new BigDecimal("7.50"), null), DesktopStartTest.onEdt(() -> {
		DesktopStartTest.type(bank.get(0), null);
		return Arrays.asList(amounts.get(1).getObject(), amounts.get(2).getObject(), accepted.call());
	    }));
	    assertEquals(List.of("17.50"), CompanyCreationTest.rows(other, "SELECT RETIRADO FROM CAJASPVA"));
	} finally {
	    EventQueue.invokeAndWait(() -> {
		for (Window w : Window.getWindows()) w.dispose();
	    });
	    if (menu.getConnection() != null) menu.getConnection().close();
	}
    }

    @Test
    void theMovementsContactNameFollowsItsCode() throws Exception {
	assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
	MenuWindowsTest.companyWithFirstYear("GESTCPVNOMBRE");
	EmpresaMenu menu = DesktopStartTest.started("GESTCPVNOMBRE");
	try {
	    // Customer 7 typed in its card; in the till's "Cobros y pagos varios", a receipt of customer 7 typed and left.
	    DesktopStartTest.saved(DesktopStartTest.open(menu, "FRM_CLIENTES", OrderLinesForm.class).linesTable, 7, "Obras del Norte SL");
	    PosScreen screen = till(menu);
	    DesktopStartTest.chooseFromMenu(screen.frame::showMenu, "Cobros y pagos varios");
	    CashMovementDialog movement = DesktopStartTest.find(CashMovementDialog.class);
	    assertEquals("Obras del Norte SL", DesktopStartTest.onEdt(() -> {
		DesktopStartTest.type(movement.codigo, 7);
		return movement.nombre.getText();
	    }));
	} finally {
	    EventQueue.invokeAndWait(() -> {
		for (Window w : Window.getWindows()) w.dispose();
	    });
	    if (menu.getConnection() != null) menu.getConnection().close();
	}
    }

    /** "Cobros y pagos varios" of the till's Menú: the movement typed with no contact, and accepted. */
    /** Till 1 of the year open in the program, with seller 1 and a sale started, as its Menú needs. */
    private static PosScreen till(EmpresaMenu menu) throws Exception {
	PosScreen screen = new PosScreen(CompanyCreationTest.context(menu.getConnection(), true), new ManagementParams(menu.getConnection()), 1, 1);
	screen.frame.seller.setObject(1);
	screen.frame.prepareSave();
	screen.frame.enterLineMode();
	return screen;
    }

    private static void movement(PosScreen screen, String type, String amount, String description) throws Exception {
	DesktopStartTest.chooseFromMenu(screen.frame::showMenu, "Cobros y pagos varios");
	CashMovementDialog movement = DesktopStartTest.find(CashMovementDialog.class);
	DesktopStartTest.onEdt(() -> {
	    movement.tipo.setObject(type);
	    movement.getParams().set("IMPORTE", new BigDecimal(amount));
	    movement.getParams().set("OBSERV", description);
	    movement.accept();
	    return null;
	});
    }

    /** "Arqueo de caja" of the till's Menú with the amount withdrawn typed, accepted, and a difference it asks about accepted. */
    private static void count(PosScreen screen, String withdrawn) throws Exception {
	CashCountDialog count = new CashCountDialog(screen, screen.session.getLevelLimit(), "Punto de venta");
	EventQueue.invokeLater(count::onOpen);
	for (int i = 0; i < 200 && !count.isShowing(); i++) Thread.sleep(50);
	List<DecimalField> amounts = new ArrayList<>();
	DesktopStartTest.collect(count.getContentPane(), DecimalField.class, amounts);
	EventQueue.invokeAndWait(() -> DesktopStartTest.type(amounts.get(6), new BigDecimal(withdrawn)));
	EventQueue.invokeLater(() -> {
	    try {
		count.accept();
	    } catch (Exception e) {
		throw new IllegalStateException(e);
	    }
	});
	for (int i = 0; i < 200 && count.isShowing(); i++) {
	    Thread.sleep(50);
	    EventQueue.invokeAndWait(() -> {
		List<JOptionPane> questions = new ArrayList<>();
		for (Window w : Window.getWindows()) if (w.isShowing() && w instanceof JDialog d) DesktopStartTest.collect(d.getContentPane(), JOptionPane.class, questions);
		for (JOptionPane q : questions) q.setValue("S\u00ed");
	    });
	}
    }
}
