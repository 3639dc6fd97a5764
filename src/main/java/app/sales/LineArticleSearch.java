package app.sales;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import lib.util.ValueSource;

/**
 * The article search of a line form: the list of the articles (code, name) and, for the one chosen,
 * its data and price for the document's contact as CBARTICULO gives them (a customer's price for
 * 'C', a supplier's for 'P', divided by the document's exchange rate), written into the columns of
 * the line's row that the result holds.
 */
public class LineArticleSearch extends TableDefinition {

    private final DataRow target;
    private final Object kind, contact, rate;

    public LineArticleSearch(Object form, DataRow target, Object kind, Object contact, Object rate, Object warehouse,
	    Object tariff, Object discount, Object clientTariff) {
	this(form, target, kind, contact, rate);
    }

    public LineArticleSearch(Object form, DataRow target, Object kind, Object contact, Object rate, Object warehouse) {
	this(form, target, kind, contact, rate);
    }

    public LineArticleSearch(Object form, DataRow target, Object kind, Object contact, Object rate) {
	super(form instanceof BaseForm f ? f.getContext() : ((BaseDialog) form).getContext(), "Artículos", "ARTICULOS",
		"CODIGO");
	if (connection == null) connection = form instanceof BaseForm f ? f.getConnection() : ((BaseDialog) form).getConnection();
	this.target = target;
	this.kind = kind;
	this.contact = contact;
	this.rate = rate;
	addColumn("CODIGO", "Código", 15, "CODIGO");
	addColumn("NOMBRE", "Nombre", 40, "NOMBRE");
    }

    /** Shows the list; the article chosen fills the line's row. */
    @Override
    public void search(String column, DataRow row, boolean reloadOnSuccess) {
	super.search(column, row, reloadOnSuccess);
	if (!isFound()) return;
	try {
	    fill(getSelectedRow().getString("CODIGO"));
	} catch (SQLException e) {
	    throw new IllegalStateException(e.getMessage(), e);
	}
    }

    /** Writes the article of code, with its price for the contact, into the line's row. */
    void fill(String code) throws SQLException {
	try (PreparedStatement ps = connection.prepareStatement("CALL CBARTICULO (?,?,?,?)")) {
	    ps.setObject(1, code);
	    ps.setObject(2, valueOf(kind));
	    ps.setObject(3, valueOf(contact));
	    ps.setObject(4, valueOf(rate));
	    try (ResultSet rs = ps.executeQuery()) {
		if (!rs.next()) throw new ValidationException("No se ha encontrado el artículo '" + code + "'.");
		ResultSetMetaData meta = rs.getMetaData();
		for (int i = 1; i <= meta.getColumnCount(); i++) {
		    String name = meta.getColumnLabel(i);
		    if (target.indexOf(name) > 0) target.set(name, rs.getObject(i));
		}
	    }
	}
    }

    private static Object valueOf(Object value) {
	return value instanceof ValueSource s ? s.getObject() : value;
    }
}
