/*
 * Frame for customer types that builds a CustomerTypeDetail grid through the overridable
 * createGrid. When autoInit is false, the constructor skips initialize, which must then be called
 * for the grid to exist. createTypeTable returns a table definition over CLIENTEST.
 */
package app.sales;

public class CustomerTypeForm extends BaseFrame {
  protected CustomerTypeDetail grid;

  public CustomerTypeForm(AppContext2 context) {
    this(context, true);
  }

  public CustomerTypeForm(AppContext2 context, boolean autoInit) {
    super(context);
    if (autoInit) {
      initialize();
    }
  }

  protected void initialize() {
    grid = createGrid();
    grid.build();
  }

  public static TableDefinition createTypeTable(AppContext2 context) {
    return new TableDefinition(context, "Tipos de clientes", "CLIENTEST", 3, 40);
  }

  protected CustomerTypeDetail createGrid() {
    return new CustomerTypeDetail(this);
  }
}
