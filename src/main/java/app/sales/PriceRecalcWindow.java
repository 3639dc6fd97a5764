package app.sales;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import lib.util.XArray;

/**
 * Recalculates the sale prices of the articles (PRECIOS_ACTUALIZAR) of a family and a range of
 * codes: by a percentage of their cost, by a percentage of each tariff, by points of each tariff's
 * margin, or from the cost of their raw materials.
 */
public class PriceRecalcWindow extends QueryTask {

    public PriceRecalcWindow(AppContext2 context, AccountingParams params) {
	super(context, params, "Actualización de precios de artículos");
    }

    @Override
    protected PreparedStatement prepareQuery(Connection connection) throws SQLException {
	XArray args = new XArray();
	String mode = (String) options.mode.getObject();
	args.add(mode);
	args.add(options.family.getObject());
	args.add(options.startArticle.getObject());
	args.add(options.endArticle.getObject());
	// No classification of the articles restricts the recalculation.
	args.add(null);
	args.add(null);
	if (mode.equals("COSTE")) args.add(options.cost.getObject());
	else if (!mode.equals("MATPRIMA")) for (DecimalField tariff : options.tariffs) args.add(tariff.getObject());
	StringBuilder call = new StringBuilder("CALL PRECIOS_ACTUALIZAR (?");
	for (int i = 1; i < args.size(); i++) call.append(",?");
	PreparedStatement statement = connection.prepareStatement(call.append(')').toString());
	for (int i = 0; i < args.size(); i++) statement.setObject(i + 1, args.get(i));
	return statement;
    }

    final Options options = new Options();

    /** The way of recalculating, the articles and the percentages. */
    class Options extends PriorYearPurgeDialog {
	final ComboBox mode = new ComboBox();
	final TextField family = new TextField(10), startArticle = new TextField(15), endArticle = new TextField(15);
	final DecimalField cost = new DecimalField(6, 2, true);
	final DecimalField[] tariffs = new DecimalField[5];

	Options() {
	    super(PriceRecalcWindow.this);
	    mode.addOption("Por coste", "COSTE");
	    mode.addOption("Por tarifas", "TARIFA");
	    mode.addOption("Por márgenes", "MARGEN");
	    mode.addOption("Por materias primas", "MATPRIMA");
	    TextField familyName = new TextField(30), startName = new TextField(30), endName = new TextField(30);
	    addLookup(family, familyName, "FAMILIAS", "Familia");
	    addLookup(startArticle, startName, "ARTICULOS", "Artículo inicio");
	    addLookup(endArticle, endName, "ARTICULOS", "Artículo fin");
	    setDefault(mode, "COSTE");
	    setDefault(cost, Amounts.ZERO);
	    FormPanel panel = new FormPanel();
	    panel.addRow("Actualizar:", mode);
	    panel.addRow("Familia:", family, familyName);
	    panel.addRow("Artículo inicio:", startArticle, startName);
	    panel.addRow("Artículo fin:", endArticle, endName);
	    panel.addRow("% Coste:", cost);
	    for (int i = 0; i < tariffs.length; i++) {
		tariffs[i] = new DecimalField(6, 2, true);
		setDefault(tariffs[i], Amounts.ZERO);
		panel.addRow("% Tarifa " + (i + 1) + ":", tariffs[i]);
	    }
	    getContentPane().add(panel);
	}

	@Override
	public boolean confirm() {
	    return Dialogs.confirm(this, getTitle(), "¿Desea actualizar los precios de los artículos?", "Sí", "No", Dialogs.QUESTION);
	}
    }
}
