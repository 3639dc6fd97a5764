/*
 * Starts the desktop program on a company with its first year, logs in as DBA and waits for the
 * year's menus. It then saves the values of the certificate window and checks them twice: in
 * PARKEYSTORE, and in a freshly created window after open. All Swing work runs through
 * DesktopStartTest.onEdt, on the event thread. The finally blocks dispose every window and close
 * the year's connection even when an assertion fails. Each test uses its own database name, so
 * their rows never mix.
 */
package app.sales;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.util.List;

import org.junit.jupiter.api.Test;


/**
 * The company's digital certificate (PRO_PARKEYSTORE, run under Xvfb in the main window of a
 * company year): the certificate saved with its password is kept in PARKEYSTORE, and the window
 * shows it again when it is opened anew; so is the seal, when it is ticked instead.
 */
class DigitalCertificateConfigTest {

    @Test
    void aSavedCertificateIsShownAgainWhenTheWindowOpens() throws Exception {
	// Without a display the test is skipped rather than failed.
	assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
	MenuWindowsTest.companyWithFirstYear("GESTCERT");
	EmpresaMenu menu = DesktopStartTest.onEdt(() -> new EmpresaMenu("1", "GESTCERT", "", "GEST_CREAR_EMPRESA", "GEST_CREAR_EJERCICIO"));
	try {
	    DesktopStartTest.login("DBA", "SQL");
	    // Polls up to 400 times at 50 ms until the menu bar shows at least two menus, the sign
	    // that the year opened after login.
	    for (int i = 0; i < 400 && DesktopStartTest.onEdt(() -> menu.getJMenuBar() == null || menu.getJMenuBar().getMenuCount() < 2); i++)
		Thread.sleep(50);
	    // Only a byte-for-byte round trip is checked, so the content does not matter.
	    byte[] keystore = { 48, -126, 1, 2, 3 };
	    DigitalCertificateConfig window = DesktopStartTest.onEdt(() -> {
		DigitalCertificateConfig w = (DigitalCertificateConfig) menu.createCatalog().create("PRO_PARKEYSTORE", menu,
			new AccountingParams(menu.getConnection()));
		w.nameField.setObject("empresa.p12");
		w.keystoreField.setObject(keystore);
		w.passwordField.setObject("clave");
		w.signCheck.setSelected(true);
		// saveToDatabase is called from the fields as set, without the window ever being opened.
		w.saveToDatabase();
		return w;
	    });
	    // rows returns each row as its columns joined by commas: the file name, and the PASSWSIG
	    // flag that the signing tick set.
	    assertEquals(List.of("empresa.p12,true"), CompanyCreationTest.rows(menu.getConnection(), "SELECT NOMBRE,PASSWSIG FROM PARKEYSTORE"));
	    // Opened again, the window reads the certificate back.
	    DigitalCertificateConfig again = DesktopStartTest.onEdt(() -> (DigitalCertificateConfig) menu.createCatalog().create("PRO_PARKEYSTORE",
		    menu, new AccountingParams(menu.getConnection())));
	    // open runs later on the event thread, so the field is polled, up to 100 x 50 ms, until
	    // loading fills it.
	    EventQueue.invokeLater(again::open);
	    for (int i = 0; i < 100 && again.keystoreField.getObject() == null; i++) Thread.sleep(50);
	    assertArrayEquals(keystore, (byte[]) again.keystoreField.getObject());
	    assertEquals("empresa.p12", String.valueOf(again.nameField.getObject()).trim());
	    assertEquals("clave", String.valueOf(again.passwordField.getObject()));
	} finally {
	    EventQueue.invokeAndWait(() -> {
		for (Window w : Window.getWindows()) w.dispose();
	    });
	    // The connection can be null when the login never completed.
	    if (menu.getConnection() != null) menu.getConnection().close();
	}
    }

    @Test
    void theSealTickedIsKeptAndShownAgain() throws Exception {
	assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
	MenuWindowsTest.companyWithFirstYear("GESTSELLO");
	EmpresaMenu menu = DesktopStartTest.onEdt(() -> new EmpresaMenu("1", "GESTSELLO", "", "GEST_CREAR_EMPRESA", "GEST_CREAR_EJERCICIO"));
	try {
	    DesktopStartTest.login("DBA", "SQL");
	    for (int i = 0; i < 400 && DesktopStartTest.onEdt(() -> menu.getJMenuBar() == null || menu.getJMenuBar().getMenuCount() < 2); i++)
		Thread.sleep(50);
	    DesktopStartTest.onEdt(() -> {
		DigitalCertificateConfig w = (DigitalCertificateConfig) menu.createCatalog().create("PRO_PARKEYSTORE", menu,
			new AccountingParams(menu.getConnection()));
		// Only the seal is ticked and no keystore is given, so the saved row keeps KEYSTORE null.
		w.sealCheck.setSelected(true);
		w.saveToDatabase();
		return w;
	    });
	    assertEquals(List.of("true,null"), CompanyCreationTest.rows(menu.getConnection(), "SELECT SELLOBD4,KEYSTORE FROM PARKEYSTORE"));
	    DigitalCertificateConfig again = DesktopStartTest.onEdt(() -> (DigitalCertificateConfig) menu.createCatalog().create("PRO_PARKEYSTORE",
		    menu, new AccountingParams(menu.getConnection())));
	    EventQueue.invokeLater(again::open);
	    // open runs asynchronously, so the tick is polled and then read once more on the event
	    // thread.
	    for (int i = 0; i < 100 && !again.sealCheck.isSelected(); i++) Thread.sleep(50);
	    assertEquals(true, DesktopStartTest.onEdt(again.sealCheck::isSelected));
	} finally {
	    EventQueue.invokeAndWait(() -> {
		for (Window w : Window.getWindows()) w.dispose();
	    });
	    if (menu.getConnection() != null) menu.getConnection().close();
	}
    }
}
