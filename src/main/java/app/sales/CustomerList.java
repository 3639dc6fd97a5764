package app.sales;

/**
 * The list of the customers of a customer card window: their CONTACTOS rows of type C that have a
 * CLIENTES row, in the order of code, names or tax id. The same list gives the contacts of another
 * kind (the suppliers, PROVEEDORES) or, with no table, those of every kind, which the windows ask for
 * by name (AppContext2.getTableDefinition).
 */
public class CustomerList extends TableDefinition {

    public CustomerList(CustomerCard card) {
	this(card.getContext(), card.accounting, "Clientes", "CLIENTES");
    }

    public CustomerList(AppContext2 context, AccountingParams accounting, String title, String table) {
	super(context, title, "CONTACTOS", "TIPO,CODIGO", 1);
	if (table == null) addColumn("TIPO", "T", 1, "TIPO,CODIGO");
	addColumn("CODIGO", " C\u00f3digo ", accounting.getLevelLimit(), "TIPO,CODIGO");
	addColumn("NOMBREF", "Nombre fiscal", 30, "TIPO,NOMBREF,CODIGO");
	addColumn("NOMBREC", "Nombre comercial", 30, "TIPO,NOMBREC,CODIGO");
	addColumn("DNICIF", "NIF", 9, "TIPO,DNICIF,CODIGO");
	if (table != null) addKeyLink("TIPO,CODIGO", "TIPO,CODIGO", table, true);
    }

    /** The contacts of every kind (CONTACTOS), or of the kind (TIPO) that the row searched holds (ContactosPorTipo). */
    public static TableDefinition createContactList(AppContext2 context, AccountingParams accounting) {
	return new CustomerList(context, accounting, "Contactos", null);
    }
}
