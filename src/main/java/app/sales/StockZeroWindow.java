package app.sales;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Leaves the stock of a warehouse at zero (STOCK_CERO) with a stock adjustment of the date typed.
 */
public class StockZeroWindow extends QueryTask {

    public StockZeroWindow(AppContext2 context, AccountingParams params) {
	super(context, params, "Stock a cero");
    }

    @Override
    protected PreparedStatement prepareQuery(Connection connection) throws SQLException {
	PreparedStatement statement = connection.prepareStatement("CALL STOCK_CERO (?,?)");
	statement.setObject(1, options.warehouse.getObject());
	statement.setObject(2, options.date.getObject());
	return statement;
    }

    /** Built after the superclass constructor, as the other processes' options. */
    final Options options = new Options();

    /** The warehouse and the date of the adjustment. */
    class Options extends PriorYearPurgeDialog {
	final LookupField warehouse = new LookupField(3);
	final DateField date = new DateField();

	Options() {
	    super(StockZeroWindow.this);
	    TextField warehouseName = new TextField(30);
	    addLookup(warehouse, warehouseName, "ALMACENES", "Almacén");
	    setRequired(warehouse, "Almacén");
	    setRequired(date, "Fecha");
	    FormPanel panel = new FormPanel();
	    panel.addRow("Almacén:", warehouse, warehouseName);
	    panel.addRow("Fecha del ajuste:", date);
	    getContentPane().add(panel);
	}

	/** The procedure gives no rows: it runs as an update. */
	@Override
	public void accept() {
	    closeDialog();
	    new UpdateQueryRunner(StockZeroWindow.this, "Stock del almacén a cero.");
	}

	@Override
	public boolean confirm() {
	    return Dialogs.confirm(this, getTitle(), "¿Desea dejar a cero el stock del almacén?", "Sí", "No", Dialogs.QUESTION);
	}
    }
}
