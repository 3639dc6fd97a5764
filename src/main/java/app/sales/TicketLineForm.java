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

    /**
     * A read-only grid: lines cannot be inserted, searched or edited here.
     */
    TicketLineForm(PosDocumentWindow owner) {
	super(owner, "TICKETSLIN", "Líneas");
	this.owner = owner;
	setInsertable(false);
	setSearchable(false);
	setEditable(false);
	configureQuery();
	buildColumns();
    }

    private void configureQuery() {
	DataRow table = dataRow();
	table.addColumn("TICKET");
	table.addColumn("LINEA");
	table.addColumn("ARTICULO", article);
	table.addColumn("NOMBRE", productName);
	table.addColumn("ARTSERIE", articleSerial);
	table.addColumn("UNIDADES", units);
	table.addColumn("CAJAS", boxes);
	table.addColumn("PRECIOINI", initialPrice);
	table.addColumn("DESCUENTO", discount);
	table.addColumn("PRECIOFIN", finalPrice);
	table.addColumn("INVISIBLE", invisibleFlag);
	// Lines are keyed by ticket and line number and tied to the ticket form.
	setKey("TICKET,LINEA");
	addField(owner.ticketForm);
	DataRow articles = new DataRow();
	articles.addColumn("CODIGO", article);
	articles.addColumn("NOMBRE", articleName);
	articles.addColumn("UNICAJA", boxUnits);
	addLookup("CODIGO", articles, "ARTICULOS");
	bindField(article, false);
	bindField(productName, false);
	bindField(articleSerial, false);
        bindField(boxes, false);
	bindField(initialPrice, false);
	bindField(discount, false);
	bindField(realDiscount, false);
	bindField(invisibleFlag, false);
	new GridBinder(this, owner.owner, units,
                new lib.util.FieldValue(boxes), boxUnits);
    }

    private void buildColumns() {
	CobrosTable table = createTable(9);
	table.setVisibleRows(5);
	table.addColumn("LINEA", " Línea ", 4, "TICKET,LINEA");
	table.addSearchColumn("ARTICULO", "Artículo", 15);
	String nombre = keyOf(articleName);
	// Prefers the article's current name and falls back to the name stored on the line when the
	// lookup gives none.
	table.addComputedColumn("Descripción", 28, r -> {
	    Object n = r.get(nombre);
	    return n == null? r.get("NOMBRE"): n;
	});
	table.addHiddenColumn("CANON");
	// Shows "i" for invisible lines, otherwise the CANON value.
	table.addSearchColumn("T", 1,
		r -> r.getBoolean("INVISIBLE")?
			"i": r.getString("CANON"));
	ArticleCodeField.addUnitsColumn(table, "UNIDADES", " Unidades ", 6,
		owner.owner);
	table.addColumn("PRECIOFIN", "Neto", 8, 2);
	// Line total is units times net price, e.g. 3 × 2.50 = 7.50.
	table.addColumn("Total", 8, 2, r -> r.getDecimal("UNIDADES")
		.multiply(r.getDecimal("PRECIOFIN")));
    }

    final JComponent createPanel() {
        FormPanel form = new FormPanel();
        form.setBorder(new PanelBorder());
        form.add("Artículo:", 2);
	form.addCell("   ");
	form.addCell("Descripción");
	form.addCell("   ");
	form.addCell("Serie:");
	form.addCell();
	form.add(article, 2);
	form.add();
	form.addCell(productName);
	form.add();
	form.addCell(articleSerial);
	form.addBreak(2);
	form.addCell(invisibleFlag);
        form.add(new JLabel("Cajas: "), 2, FormPanel.ALIGNMENT);
        form.add(boxes, 3);
        form.add("  Precio inicial:");
        form.add(initialPrice);
        form.add("  Descuento:");
        form.add(discount);
        form.add("%   Dto.real:");
        form.add(realDiscount);
        form.add("%");
        JPanel panel = new JPanel(new BorderLayout());
        panel.add(grid(), BorderLayout.CENTER);
        panel.add(form, BorderLayout.SOUTH);
        return panel;
    }

    @Override
    public void refreshState() {
	// With an article code, the name shown is taken from the article lookup.
	if (article.getObject() != null)
	    productName.setValue(articleName.getObject());
	BigDecimal inicial =
                (BigDecimal) initialPrice.getObject();
	BigDecimal finalValue =
                (BigDecimal) finalPrice.getObject();
	BigDecimal dto = (BigDecimal) discount.getObject();
	// The real discount differs from the entered one when the final price was changed
	if (inicial != null && finalValue != null &&
	    AmountMath.applyDiscountRate(inicial, dto).compareTo(finalValue) != 0)
	    dto = Defaults.HUNDRED.multiply(inicial.subtract(finalValue))
		    .divide(inicial, 2, RoundingMode.HALF_UP);
	// When the prices agree, this is the entered discount, which may be null.
	realDiscount.setValue(dto);
    }
}
