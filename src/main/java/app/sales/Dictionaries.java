package app.sales;

import java.awt.Component;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import javax.swing.SwingUtilities;

import lib.util.ValueSource;

/**
 * Joins a code field to the field that shows its name: the NOMBRE of the table's row whose CODIGO
 * the code field holds (a contact's is the NOMBREF of its CONTACTOS row, read as a form's lookup
 * reads it). On a form (or a parameter window, or an options dialog) the lookup is one of the
 * form's and is checked on saving; elsewhere the name is read when the code field is left, and an
 * unknown code is reported with the caption.
 */
public final class Dictionaries {

    private Dictionaries() {
    }

    public static void bind(Object owner, ValueSource code, ValueSource name, String table, String caption) {
	if (owner instanceof BaseForm f) f.addLookup(code, name, table, caption);
	else if (owner instanceof JobFrame j) j.addLookup(code, name, table, caption);
	else if (owner instanceof BaseDialog d) d.addLookup(code, name, table, caption);
	else if (owner instanceof DialogWindow w) w.addLookup(code, name, table, caption);
	else if (code instanceof Component c) c.addFocusListener(new FocusAdapter() {
	    @Override
	    public void focusLost(FocusEvent e) {
		try {
		    if (!read(connectionOf(owner), code, name, table))
			Dialogs.showMessage(owner, caption, "No se ha encontrado: " + (caption == null ? table : caption),
				"Aceptar", Dialogs.WARNING);
		} catch (SQLException ex) {
		    UiUtil.showError(c, ex);
		}
	    }
	});
    }

    public static void bind(Object owner, ValueSource code, ValueSource name, String table) {
	bind(owner, code, name, table, null);
    }

    /** The code is the field of the form's column. */
    public static void bind(BaseForm owner, String column, ValueSource name, String table, String caption) {
	bind(owner, owner.getRow().getField(column), name, table, caption);
    }

    /** The choice of the kind of tax id (TIPONIF): the values the tax agency's IDType codes follow. */
    public static ComboBox createTaxIdTypeCombo() {
	ComboBox combo = new ComboBox();
	combo.addOption("NIF", 1);
	combo.addOption("NIF-IVA", 2);
	combo.addOption("Pasaporte", 3);
	combo.addOption("Documento oficial del país de residencia", 4);
	combo.addOption("Certificado de residencia", 5);
	combo.addOption("Otro documento probatorio", 6);
	return combo;
    }

    /** Joins the tax id, its kind and its country: the country code shows the name from PAISES. */
    public static void bindTaxId(Object owner, ComboBox type, TaxIdField taxId, ValueSource countryCode,
	    ValueSource country) {
	bind(owner, countryCode, country, "PAISES", "País");
    }

    /** Reads the name of the code into the name field; false when the code is not in the table. */
    static boolean read(Connection connection, ValueSource code, ValueSource name, String table) throws SQLException {
	Object value = code.getObject();
	Object found = null;
	boolean exists = value == null || value instanceof String s && s.isBlank();
	if (!exists && connection != null)
	    try (PreparedStatement ps = connection.prepareStatement(BaseForm.Lookup.query(connection, table, new String[] { "CODIGO" }, List.of("NOMBRE"), true))) {
		ps.setObject(1, value);
		try (ResultSet rs = ps.executeQuery()) {
		    if (exists = rs.next()) found = rs.getObject(1);
		}
	    }
	name.setObject(found);
	return exists;
    }

    /** The connection of the window that holds the owner. */
    static Connection connectionOf(Object owner) {
	if (owner instanceof LoginHost h) return h.getConnection();
	if (owner instanceof AppContext2 c) return c.getConnection();
	if (owner instanceof Component c) {
	    BaseFrame frame = (BaseFrame) SwingUtilities.getAncestorOfClass(BaseFrame.class, c);
	    if (frame != null) return frame.getConnection();
	    JobFrame job = (JobFrame) SwingUtilities.getAncestorOfClass(JobFrame.class, c);
	    if (job != null) return job.getConnection();
	    BaseDialog dialog = (BaseDialog) SwingUtilities.getAncestorOfClass(BaseDialog.class, c);
	    if (dialog != null) return dialog.getConnection();
	    Object window = SwingUtilities.getWindowAncestor(c);
	    if (window instanceof LoginHost h) return h.getConnection();
	}
	return null;
    }
}
