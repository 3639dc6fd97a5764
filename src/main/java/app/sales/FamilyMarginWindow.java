package app.sales;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Recalculates the sale prices of the articles of a family from the family's margins
 * (FAMILIAS_MARGENES).
 */
public class FamilyMarginWindow extends QueryTask {

    public FamilyMarginWindow(AppContext2 context, AccountingParams params) {
	super(context, params, "Recálculo de precios por familia");
    }

    @Override
    protected PreparedStatement prepareQuery(Connection connection) throws SQLException {
	PreparedStatement statement = connection.prepareStatement("CALL FAMILIAS_MARGENES (?)");
	statement.setObject(1, options.family.getObject());
	return statement;
    }

    final Options options = new Options();

    /** The family whose articles are recalculated. */
    class Options extends PriorYearPurgeDialog {
	final TextField family = new TextField(10);

	Options() {
	    super(FamilyMarginWindow.this);
	    TextField familyName = new TextField(30);
	    addLookup(family, familyName, "FAMILIAS", "Familia");
	    setRequired(family, "Familia");
	    FormPanel panel = new FormPanel();
	    panel.addRow("Familia:", family, familyName);
	    getContentPane().add(panel);
	}

	/** The procedure gives no rows: it runs as an update. */
	@Override
	public void accept() {
	    closeDialog();
	    new UpdateQueryRunner(FamilyMarginWindow.this, "Precios de la familia recalculados.");
	}

	@Override
	public boolean confirm() {
	    return Dialogs.confirm(this, getTitle(), "¿Desea recalcular los precios de los artículos de la familia?", "Sí", "No",
		    Dialogs.QUESTION);
	}
    }
}
