package app.sales;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Queues the labels of the articles whose sale price has changed since their labels were printed
 * (ETIQUETAS_PVP), in the warehouse chosen, for the article labels' print (INF_ARTICETIQ).
 */
public class LabelPriceWindow extends QueryTask {

    public LabelPriceWindow(AppContext2 context, AccountingParams params) {
	super(context, params, "Actualización de PVP de etiquetas");
    }

    @Override
    protected PreparedStatement prepareQuery(Connection connection) throws SQLException {
	PreparedStatement statement = connection.prepareStatement("CALL ETIQUETAS_PVP (?)");
	statement.setObject(1, options.warehouse.getObject());
	return statement;
    }

    final Options options = new Options();

    /** The warehouse of the labels. */
    class Options extends PriorYearPurgeDialog {
	final LookupField warehouse = new LookupField(3);

	Options() {
	    super(LabelPriceWindow.this);
	    TextField warehouseName = new TextField(30);
	    addLookup(warehouse, warehouseName, "ALMACENES", "Almacén");
	    setRequired(warehouse, "Almacén");
	    FormPanel panel = new FormPanel();
	    panel.addRow("Almacén de las etiquetas:", warehouse, warehouseName);
	    getContentPane().add(panel);
	}

	@Override
	public boolean confirm() {
	    return true;
	}
    }
}
