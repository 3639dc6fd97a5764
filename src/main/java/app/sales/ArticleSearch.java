package app.sales;

import java.awt.BorderLayout;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import lib.util.ValueSource;

/**
 * The series (ARTSERIE) field of a line: a code with a button that lists the series of the line's
 * article that have stock in its warehouse (ARTSERALM) to pick one. The series must exist in
 * ARTSERIES unless the line may bring new ones (purchases), and on a sale of available stock only
 * (VENTADISP) it must have stock in the warehouse. A series picked from the list gives the line its
 * price (pick).
 */
public class ArticleSearch extends JPanel implements ValueSource {

    private final TextField code = new TextField(15, true);
    private final JButton button = new JButton("...");
    private Object form;
    private ValueSource article, numbering, available, condition, warehouse;
    private boolean newSeries, costPrice;
    private DecimalField price;

    public ArticleSearch() {
	super(new BorderLayout());
	add(code, BorderLayout.CENTER);
	add(button, BorderLayout.EAST);
	button.setFocusable(false);
	button.addActionListener(e -> {
	    try {
		search();
	    } catch (SQLException ex) {
		if (form instanceof BaseForm f) f.handleError(ex);
		else ((BaseDialog) form).showError(ex);
	    }
	});
    }

    /** Binds the field to the line's article, its numbering and warehouse (no prices). */
    public void attach(Object form, ValueSource article, ValueSource numbering, ValueSource warehouse,
	    boolean newSeries) {
	bind(form, article, numbering, null, null, warehouse, newSeries, null, null, null);
    }

    /** Binds the field to a sales line: price takes the sale price of the series picked. */
    public void bind(Object form, ValueSource article, ValueSource numbering, ValueSource available,
	    ValueSource warehouse, boolean newSeries, DecimalField units, LookupField boxes, DecimalField price) {
	bind(form, article, numbering, available, null, warehouse, newSeries, units, boxes, price);
    }

    /**
     * As the sales binding; the stock check of available series is only made while condition
     * gives true (a new line).
     */
    public void bind(Object form, ValueSource article, ValueSource numbering, ValueSource available,
	    ValueSource condition, ValueSource warehouse, boolean newSeries, DecimalField units, LookupField boxes,
	    DecimalField price) {
	this.form = form;
	this.article = article;
	this.numbering = numbering;
	this.available = available;
	this.condition = condition;
	this.warehouse = warehouse;
	this.newSeries = newSeries;
	this.price = price;
	if (form instanceof BaseForm f) f.addValidator(this, this::validateValue);
	else ((BaseDialog) form).addValidator(this, this::validateValue);
    }

    /** Binds the field to a purchase line: price takes the purchase price of the series picked when costPrice. */
    public void bindPurchases(Object form, ValueSource article, ValueSource numbering, ValueSource warehouse,
	    boolean newSeries, boolean costPrice, DecimalField price) {
	bind(form, article, numbering, null, null, warehouse, newSeries, null, null, price);
	this.costPrice = costPrice;
    }

    @Override
    public Object getObject() {
	return code.getObject();
    }

    @Override
    public void setObject(Object value) {
	code.setObject(value);
    }

    public void setValue(Object value) {
	code.setObject(value);
    }

    @Override
    public void setEnabled(boolean enabled) {
	super.setEnabled(enabled);
	code.setEnabled(enabled);
	button.setEnabled(enabled);
    }

    /** Whether the button lists the series. */
    public void setSearchEnabled(boolean enabled) {
	button.setVisible(enabled);
    }

    /** A locked series is shown but not changed. */
    public void setLocked(boolean locked) {
	code.setEditable(!locked);
	button.setEnabled(!locked);
    }

    /** Refuses a series that the line's article does not have, or that has no stock to sell. */
    public void validateValue() throws SQLException {
	Object serie = getObject();
	if (serie == null || article.getObject() == null || numbering != null && numbering.getObject() == null)
	    return;
	if (!newSeries) {
	    try (PreparedStatement ps = connection().prepareStatement("SELECT SERIE FROM ARTSERIES WHERE ARTICULO=? AND SERIE=?")) {
		ps.setObject(1, article.getObject());
		ps.setObject(2, serie);
		try (ResultSet rs = ps.executeQuery()) {
		    if (!rs.next()) throw new ValidationException("La serie " + serie + " no existe.");
		}
	    }
	}
	if (available != null && Boolean.TRUE.equals(available.getObject()) && warehouse != null
		&& (condition == null || Boolean.TRUE.equals(condition.getObject()))) {
	    BigDecimal stock = null;
	    try (PreparedStatement ps = connection().prepareStatement(
		    "SELECT STOCKUNI FROM ARTSERALM WHERE ARTICULO=? AND SERIE=? AND ALMACEN=?")) {
		ps.setObject(1, article.getObject());
		ps.setObject(2, serie);
		ps.setObject(3, warehouse.getObject());
		try (ResultSet rs = ps.executeQuery()) {
		    if (rs.next()) stock = rs.getBigDecimal(1);
		}
	    }
	    if (stock == null || stock.signum() <= 0) throw new ValidationException("La serie " + serie + " no tiene stock.");
	}
    }

    /** Lists the article's series with stock in the warehouse; the one picked fills the field and the price. */
    private void search() throws SQLException {
	if (article == null || article.getObject() == null) return;
	List<String> series = new ArrayList<>();
	StringBuilder sql = new StringBuilder("SELECT SERIE FROM ARTSERALM WHERE ARTICULO=? AND STOCKUNI>0");
	Object store = warehouse == null ? null : warehouse.getObject();
	if (store != null) sql.append(" AND ALMACEN=?");
	try (PreparedStatement ps = connection().prepareStatement(sql.append(" ORDER BY SERIE").toString())) {
	    ps.setObject(1, article.getObject());
	    if (store != null) ps.setObject(2, store);
	    try (ResultSet rs = ps.executeQuery()) {
		while (rs.next()) if (!series.contains(rs.getString(1))) series.add(rs.getString(1));
	    }
	}
	if (series.isEmpty()) throw new ValidationException("El artículo no tiene series con stock.");
	Object chosen = JOptionPane.showInputDialog(this, "Serie:", "Series del artículo", JOptionPane.PLAIN_MESSAGE,
		null, series.toArray(), series.get(0));
	if (chosen != null) pick(chosen);
    }

    /**
     * The series picked fills the field and, when its type carries a price, the line's price
     * (ARTSERIES_COMPROBAR): its sale price without VAT, or on purchases the price of its last
     * purchase delivery note.
     */
    void pick(Object chosen) throws SQLException {
	setObject(chosen);
	if (price == null) return;
	try (PreparedStatement ps = connection().prepareStatement("CALL ARTSERIES_COMPROBAR (?,?,?,?,?)")) {
	    ps.setObject(1, article.getObject());
	    ps.setObject(2, chosen);
	    ps.setObject(3, warehouse == null ? null : warehouse.getObject());
	    ps.setObject(4, costPrice);
	    ps.setObject(5, false);
	    try (ResultSet rs = ps.executeQuery()) {
		if (rs.next() && rs.getObject("PRECIO") != null) price.setObject(rs.getBigDecimal("PRECIO"));
	    }
	}
    }

    private Connection connection() {
	return form instanceof BaseForm f ? f.getConnection() : ((BaseDialog) form).getConnection();
    }
}
