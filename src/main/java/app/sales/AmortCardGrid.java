package app.sales;

import java.awt.BorderLayout;

/**
 * The amortization card (AMORTIZ) of its window: its type and code, its name, when it was bought
 * and retired, and what it has amortized so far (ACUMULADA and FECHAFIN, which the amortization
 * postings keep). The type brings its accounts (AMORTIP), shown beside it.
 */
class AmortCardGrid extends BaseForm {
    final AmortCardsFrame owner;
    final TextField typeName = new TextField(40), retireReason = new TextField(40);
    final DateField purchaseDate = new DateField(), retireDate = new DateField(), endDate = new DateField();
    final DecimalField accumulated = new DecimalField(12, 2);

    AmortCardGrid(AmortCardsFrame owner) {
	super(owner, "AMORTIZ", "Fichas de amortización");
	this.owner = owner;
	DataRow row = getRow();
	row.bind("TIPO", owner.typeField);
	row.bind("CODIGO", owner.codeField);
	row.bind("NOMBRE", owner.nameField);
	row.bind("FECHAADQ", purchaseDate);
	row.bind("FECHABAJ", retireDate);
	row.bind("MOTIVOBAJ", retireReason);
	row.bind("FECHAFIN", endDate);
	row.bind("ACUMULADA", accumulated);
	setKeyColumns("TIPO,CODIGO");
	setSearchFields("TIPO,CODIGO,NOMBRE");
	setRequired(owner.nameField, "Nombre");
	setDefault(accumulated, Amounts.ZERO);
	for (Object f : new Object[] { typeName, owner.amortAccountField, owner.expenseAccountField, endDate, accumulated })
	    setFieldEnabled(f, false);
	FormPanel panel = new FormPanel();
	panel.setBorder(new PanelBorder());
	panel.addRow("Tipo:", owner.typeField, typeName);
	panel.addRow("Código:", owner.codeField);
	panel.addRow("Nombre:", owner.nameField);
	panel.addRow("Amortización acumulada:", owner.amortAccountField);
	panel.addRow("Cuenta de dotación:", owner.expenseAccountField);
	panel.addGap(4);
	panel.addRow("Fecha de adquisición:", purchaseDate);
	panel.addRow("Fecha de baja:", retireDate, retireReason);
	panel.addRow("Amortizada hasta:", endDate);
	panel.append("  Acumulada:", accumulated);
	getContentPanel().add(panel, BorderLayout.NORTH);
	getContentPanel().add(owner.dataModel, BorderLayout.CENTER);
    }

    /** The type shows its name and the accounts that the card's amortizations post to. */
    void addListeners() {
	DataRow type = new DataRow();
	type.bind("CODIGO", owner.typeField);
	type.bind("NOMBRE", typeName);
	type.bind("CUAMACU", owner.amortAccountField);
	type.bind("CUDOTAC", owner.expenseAccountField);
	addLookup("CODIGO", type, "AMORTIP", "Tipo");
    }
}
