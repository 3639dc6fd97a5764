/*
 * Shows the lines of the owner's ticket, from TICKETSLIN keyed by TICKET and LINEA, as a view-only
 * grid with a detail panel below it. Lines are tied to owner.ticketForm as master, and an
 * ARTICULOS lookup supplies the catalogue name and units per box. The grid's description prefers
 * the looked-up name over the stored one, and refreshState derives the real discount from the
 * initial and final prices.
 */
package app.sales;

import java.awt.BorderLayout;
import java.math.BigDecimal;
import java.math.RoundingMode;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Form and grid of ticket lines.
 */

class TicketLineForm extends FormBase {
    private TextField article = new TextField(15);
    private lib.util.ValueHolder articleName = new lib.util.ValueHolder();
    private lib.util.ValueHolder boxUnits =
            new lib.util.ValueHolder();
    private TextField productName =
            new ArticleField(45, article);
    private TextField articleSerial = new TextField(15);
    private lib.util.ValueHolder units =
            new lib.util.ValueHolder();
    private TextField boxes = new LookupField(5);
    private TextField initialPrice =
            new DecimalField(7, 2);
    private TextField discount =
            new DecimalField(4, 2);
    private lib.util.ValueHolder finalPrice =
            new lib.util.ValueHolder();
    private TextField realDiscount =
            new DecimalField(4, 2);
    private CheckBox invisibleFlag =
            new CheckBox("Invisible");
    final PosDocumentWindow owner;

    TicketLineForm(PosDocumentWindow owner) {
	super(owner, "TICKETSLIN", "Líneas");
	this.owner = owner;
	// Lines cannot be inserted, searched or edited here, and configureQuery also disables the
	// detail fields.
	setInsertEnabled(false);
	setSearchEnabled(false);
	setEditable(false);
	configureQuery();
	buildColumns();
    }

    private void configureQuery() {
	DataRow table = getRow();
	table.addColumn("TICKET");
	table.addColumn("LINEA");
	table.bind("ARTICULO", article);
	table.bind("NOMBRE", productName);
	table.bind("ARTSERIE", articleSerial);
	table.bind("UNIDADES", units);
	table.bind("CAJAS", boxes);
	table.bind("PRECIOINI", initialPrice);
	table.bind("DESCUENTO", discount);
	table.bind("PRECIOFIN", finalPrice);
	table.bind("INVISIBLE", invisibleFlag);
	setKeyColumns("TICKET,LINEA");
	setMaster(owner.ticketForm);
	DataRow articles = new DataRow();
	articles.bind("CODIGO", article);
	articles.bind("NOMBRE", articleName);
	articles.bind("UNICAJA", boxUnits);
	addLookup("CODIGO", articles, "ARTICULOS");
	setFieldEnabled(article, false);
	setFieldEnabled(productName, false);
	setFieldEnabled(articleSerial, false);
        setFieldEnabled(boxes, false);
	setFieldEnabled(initialPrice, false);
	setFieldEnabled(discount, false);
	setFieldEnabled(realDiscount, false);
	setFieldEnabled(invisibleFlag, false);
	new GridBinder(this, owner.owner, units,
                new lib.util.FieldValue(boxes), boxUnits);
    }

    private void buildColumns() {
	CobrosTable table = createTable(9);
	table.setVisibleRows(5);
	table.addColumn("LINEA", " Línea ", 4, "TICKET,LINEA");
	table.addColumn("ARTICULO", "Artículo", 15);
	// The grid reads the lookup's column for articleName, so the description shows the ARTICULOS
	// name when it is not null and the line's NOMBRE otherwise.
	String nombre = columnOf(articleName);
	table.addComputedColumn("Descripción", 28, r -> {
	    Object n = r.getValue(nombre);
	    return n == null? r.getValue("NOMBRE"): n;
	});
	table.addHiddenColumn("CANON");
	// The one-character T column shows "i" for invisible lines and the CANON value otherwise,
	// which is why CANON is loaded as a hidden column.
	table.addComputedColumn("T", 1,
		r -> r.getBoolean("INVISIBLE")?
			"i": r.getString("CANON"));
	ArticleCodeField.addUnitsColumn(table, "UNIDADES", " Unidades ", 6,
		owner.owner);
	table.addDecimalColumn("PRECIOFIN", "Neto", 8, 2);
	// The line total is units times net price, e.g. 3 units at 2.50 gives 7.50.
	table.addComputedColumn("Total", 8, 2, r -> r.getDecimal("UNIDADES")
		.multiply(r.getDecimal("PRECIOFIN")));
    }

    final JComponent createPanel() {
        FormPanel form = new FormPanel();
        form.setBorder(new PanelBorder());
        // The first row holds the captions and the next row the matching fields, so both rows must
        // keep the same order of cells.
        form.addCell("Artículo:", 2);
	form.append("   ");
	form.append("Descripción");
	form.append("   ");
	form.append("Serie:");
	form.newRow();
	form.addCell(article, 2);
	form.addGap();
	form.append(productName);
	form.addGap();
	form.append(articleSerial);
	form.addGap(2);
	form.append(invisibleFlag);
        form.addRow(new JLabel("Cajas: "), 2, FormPanel.LABEL);
        form.addCell(boxes, 3);
        form.addRow("  Precio inicial:");
        form.addRow(initialPrice);
        form.addRow("  Descuento:");
        form.addRow(discount);
        form.addRow("%   Dto.real:");
        form.addRow(realDiscount);
        form.addRow("%");
        JPanel panel = new JPanel(new BorderLayout());
        panel.add(getTable(), BorderLayout.CENTER);
        panel.add(form, BorderLayout.SOUTH);
        return panel;
    }

    @Override
    public void refreshState() {
	// The product name is replaced by the catalogue name only when an article code is set.
	if (article.getObject() != null)
	    productName.setObject(articleName.getObject());
	BigDecimal inicial =
                (BigDecimal) initialPrice.getObject();
	BigDecimal finalValue =
                (BigDecimal) finalPrice.getObject();
	BigDecimal dto = (BigDecimal) discount.getObject();
	// The real discount differs from the entered one when the final price was changed
	if (inicial != null && finalValue != null &&
	    AmountMath.applyDiscountRate(inicial, dto).compareTo(finalValue) != 0)
	    dto = Amounts.HUNDRED.multiply(inicial.subtract(finalValue))
		    .divide(inicial, 2, RoundingMode.HALF_UP);
	// Example: initial 10.00, discount 10, final 8.00; if discounting 10.00 by 10 does not give
	// 8.00, the real discount becomes 100 × (10.00 − 8.00) / 10.00 = 20.00, rounded half-up to two
	// places. When the prices agree, or either is null, the entered discount is shown unchanged.
	realDiscount.setObject(dto);
    }
}
