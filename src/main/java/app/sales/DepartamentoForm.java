/*
 * Edits DEPARTAMENTOS rows: code, name, required VAT series, warehouse, cash-sale flag and, only
 * when AccountingParams.isDebugMode() holds, a sales account. The constructor creates the account
 * widgets from the window's AccountingParams, binds the fields, then builds the panel. The debug
 * check is made separately when binding, when attaching the account binder and when laying out, so
 * all three must agree.
 */
package app.sales;

import javax.swing.JComponent;

class DepartamentoForm extends BaseForm {
	final DepartamentosWindow parent;

	private TextField codigo = new TextField(2), nombre = new TextField(30);
	private TextField serieIva = new TextField(2), serieIvaLabel = new TextField(30);
	private TextField almacen = new LookupField(3), almacenLabel = new TextField(40);
	private TextField cuentaVentas, cuentaVentasLabel;
	private CheckBox contado;

	DepartamentoForm(DepartamentosWindow owner) {
		super(owner, "DEPARTAMENTOS", "Departamentos");
		this.parent = owner;

		// AccountCombo needs parent.context, which exists only after the constructor assigns
		// parent, so it cannot be a field initializer like the other fields.
		cuentaVentas = new AccountCombo(this.parent.context);
		cuentaVentasLabel = new TextField(36);
		contado = new CheckBox("Venta al contado sin descuentos");

		initFields();
		buildPanel();
	}

	private void initFields() {
		DataRow r = getRow();
		r.bind("CODIGO", codigo);
		r.bind("NOMBRE", nombre);
		r.bind("IVASERIE", serieIva);
		r.bind("ALMACEN", almacen);
		r.bind("CONTADO", contado);

		// Outside debug mode, VENTAS is not bound at all, so the account is neither loaded nor
		// saved through this form.
		if (AccountingParams.isDebugMode()) r.bind("VENTAS", cuentaVentas);
		setKeyColumns("CODIGO");
		setSearchFields("CODIGO,NOMBRE");

		addLookup(serieIva, serieIvaLabel, "IVASREP", "Serie IVA");
		addLookup(almacen, almacenLabel, "ALMACENES", "Almac\u00e9n");
		setRequired(nombre, "Nombre");
		setRequired(serieIva, "Serie IVA");
		if (AccountingParams.isDebugMode()) AccountBinder.bind(this, cuentaVentas, cuentaVentasLabel, "Cuenta de ventas");
	}

	private void buildPanel() {
		FormPanel panelFilters = new FormPanel();
		panelFilters.addRow("C\u00f3digo:", codigo);
		panelFilters.addRow("Nombre:", nombre);
		panelFilters.addRow("Serie IVA:", serieIva, serieIvaLabel);
		panelFilters.addRow("Almac\u00e9n:", almacen, almacenLabel);
		if (AccountingParams.isDebugMode()) panelFilters.addRow("C. ventas:", cuentaVentas, cuentaVentasLabel);
		panelFilters.addRow("", contado);
		panelFilters.append("");
		panelFilters.append(Icons.ENTER);
		// contado, the last field in the panel, is the only one registered with the window.
		parent.registerFields(new JComponent[] { contado });

		getContentPanel().add(panelFilters);
	}

}
