/*
 * Builds the customer type window: the main type form plus three dependent panels for customers,
 * categories and articles. The last two are the same CategoryPanel class set up with different
 * tables.
 */
package app.sales;

/**
 * Tipos de clientes web.
 */

public class CustomerTypeFrame extends BaseFrame {

	CustomerTypePanel articlesFrame;  // Ficha principal
	CustomerTypeCustomersPanel customerTypesFrame;
	CategoryPanel categories;
	CategoryPanel articles;

// Constructor
//------------------------------------------------------------------------------

public CustomerTypeFrame(AppContext2 context) {

	super(context);
	setResizable(true);
	articlesFrame = new CustomerTypePanel(this);
	customerTypesFrame = new CustomerTypeCustomersPanel(this);
	categories = new CategoryPanel(this, "WCATCLITIPOS", "WCATEGORIAS", "CATEGORIA", "Categoría");
	articles = new CategoryPanel(this, "WARTCLITIPOS", "ARTICULOS", "ARTICULO", "Artículo");

	// buildContent reads all three dependent panels from this frame, so they are created before it
	// runs.
	articlesFrame.open(null);
	articlesFrame.buildContent();
}
}
