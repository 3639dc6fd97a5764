package app.sales;

import java.awt.BorderLayout;

import javax.swing.JPanel;

/**
 * The data of an amortization card (AMORDAT), one row for each date from which they apply: the
 * method, the initial cost, the residual value, what was amortized before, and the coefficient, the
 * useful life, the percentage or the factor that the method takes. The amortizations read the row of
 * the latest start.
 */
class AmortCardController extends FormBase {
    final AmortCardsFrame owner;
    final DateField startDate = new DateField();
    final LookupField method = new LookupField(1);
    final TextField methodName = new TextField(40);
    final DecimalField cost = new DecimalField(12, 2), residual = new DecimalField(12, 2), previous = new DecimalField(12, 2),
	    coefficient = new DecimalField(5, 2), life = new DecimalField(5, 2), percent = new DecimalField(5, 2),
	    factor = new DecimalField(5, 2);

    AmortCardController(AmortCardsFrame owner) {
	super(owner, "AMORDAT", "Datos de amortización");
	this.owner = owner;
	DataRow row = getRow();
	row.addColumn("TIPO");
	row.addColumn("CODIGO");
	row.bind("FECHAINI", startDate);
	row.bind("METODO", method);
	row.bind("COSTEINI", cost);
	row.bind("RESIDUAL", residual);
	row.bind("ACUMIMP", previous);
	row.bind("COEF", coefficient);
	row.bind("VIDAUTIL", life);
	row.bind("PORCENT", percent);
	row.bind("FACTOR", factor);
	setKeyColumns("TIPO,CODIGO,FECHAINI");
	setMaster(owner.grid);
	setRequired(startDate, "Fecha de inicio");
	setDefault(method, 1, "Método");
	addLookup(method, methodName, "AMORMET", "Método");
	setFieldEnabled(methodName, false);
	CobrosTable grid = createTable(5);
	grid.addColumn("FECHAINI", "Inicio", 10);
	grid.addColumn("METODO", "M", 1);
	grid.addDecimalColumn("COSTEINI", "Coste", 12, 2);
	grid.addDecimalColumn("RESIDUAL", "Residual", 12, 2);
	grid.addDecimalColumn("COEF", "Coef.", 5, 2);
	grid.addDecimalColumn("VIDAUTIL", "Vida útil", 5, 2);
	FormPanel panel = new FormPanel();
	panel.setBorder(new PanelBorder());
	panel.addRow("Fecha de inicio:", startDate);
	panel.addRow("Método:", method, methodName);
	panel.addRow("Coste inicial:", cost);
	panel.append("  Valor residual:", residual);
	panel.addRow("Amortizado antes:", previous);
	panel.addRow("Coeficiente:", coefficient);
	panel.append("  Vida útil:", life);
	panel.addRow("Porcentaje:", percent);
	panel.append("  Factor:", factor);
	JPanel tab = new JPanel(new BorderLayout());
	tab.add(grid, BorderLayout.CENTER);
	tab.add(panel, BorderLayout.SOUTH);
	owner.dataModel.addTab("Datos de amortización", tab);
    }
}
