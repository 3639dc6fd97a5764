package app.sales;

import lib.util.ValueSource;

/**
 * The last sales of an article to a customer: the lines of the customer's delivery notes
 * (VENALBLIN under VENALBARANES) with that article, newest first. The one chosen gives the line
 * being edited its price and discount, or its three discounts.
 */
public class SalesReport extends TableDefinition {

    private final boolean threeDiscounts;

    /**
     * @param window the window (or the main window) that shows the list
     * @param threeDiscounts whether the lines take DTO1, DTO2 and DTO3 instead of one DESCUENTO
     */
    public SalesReport(Object window, ManagementParams params, boolean threeDiscounts) {
	super(window instanceof BaseFrame f ? f.getContext() : (AppContext2) window, "Últimas ventas", "VENALBLIN",
		"ANYO,SERIE,NUMERO,LINEA");
	this.threeDiscounts = threeDiscounts;
	addJoin("ANYO,SERIE,NUMERO", "ANYO,SERIE,NUMERO", "VENALBARANES A");
	addColumn("A.FECHA", "Fecha");
	addColumn("ANYO", "Año", 4);
	addColumn("SERIE", "S", 2);
	addColumn("NUMERO", "Nº", 6);
	ArticleCodeField.addUnitsColumn(this, "UNIDADES", " Unidades ", 9, params);
	addDecimalColumn("PRECIO", "Precio", 9, 4);
	if (threeDiscounts) {
	    addDecimalColumn("DTO1", "Dto. 1", 5, 2);
	    addDecimalColumn("DTO2", "Dto. 2", 5, 2);
	    addDecimalColumn("DTO3", "Dto. 3", 5, 2);
	} else addDecimalColumn("DESCUENTO", "Dto.", 5, 2);
	sortKey = "A.FECHA DESC,ANYO DESC,SERIE,NUMERO DESC";
    }

    /** Shows the sales of the article to the customer with one discount. */
    public void open(Integer customer, ValueSource article, DecimalField price, DecimalField discount) {
	open(customer, article, price, discount, null, null);
    }

    /** Shows the sales of the article to the customer; the one chosen fills price and discounts. */
    public void open(Integer customer, ValueSource article, DecimalField price, DecimalField discount1,
	    DecimalField discount2, DecimalField discount3) {
	DataRow filter = new DataRow("A.CLIENTE", "ARTICULO");
	filter.set("A.CLIENTE", customer);
	filter.set("ARTICULO", article.getObject());
	setFilter(filter);
	search(null, null, false);
	if (!isFound()) return;
	DataRow line = getSelectedRow();
	price.setObject(line.getDecimal("PRECIO"));
	if (!threeDiscounts) discount1.setObject(line.getDecimal("DESCUENTO"));
	else {
	    discount1.setObject(line.getDecimal("DTO1"));
	    discount2.setObject(line.getDecimal("DTO2"));
	    discount3.setObject(line.getDecimal("DTO3"));
	}
    }
}
