/*
 * Opens a frame holding a SupplierTypeForm and builds the PROVEEDOREST table definition for
 * supplier types.
 */
package app.sales;

@SuppressWarnings("serial")
public class SupplierTypesForm extends BaseFrame
{
	public SupplierTypesForm(AppContext2 app)
	{
		super(app);
		new SupplierTypeForm(this);
	}

	public static TableDefinition createTypeDefinition(AppContext2 app)
	{
		return new TableDefinition(app,"Tipos de proveedores","PROVEEDOREST",3,40);
	}
}
