package app.sales;

/**
 * The list of the customers of a customer card window: their CONTACTOS rows of type C that have a
 * CLIENTES row, in the order of code, names or tax id.
 */
public class CustomerList extends TableDefinition {

    public CustomerList(CustomerCard card) {
	super(card.getContext(), "Clientes", "CONTACTOS", "TIPO,CODIGO", 1);
	addColumn("CODIGO", " C\u00f3digo ", card.accounting.getLevelLimit(), "TIPO,CODIGO");
	addColumn("NOMBREF", "Nombre fiscal", 30, "TIPO,NOMBREF,CODIGO");
	addColumn("NOMBREC", "Nombre comercial", 30, "TIPO,NOMBREC,CODIGO");
	addColumn("DNICIF", "NIF", 9, "TIPO,DNICIF,CODIGO");
	addKeyLink("TIPO,CODIGO", "TIPO,CODIGO", "CLIENTES", true);
    }
}
