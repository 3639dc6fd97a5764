/*
 * Builds the parameter window for the warehouse movement listing: each text field and check box is
 * bound by key to the report's parameter row, code fields are paired with name fields through
 * lookups, defaults are set, and everything is laid out in two tabs. MovementListReport calls init
 * right after creating the panel, and init keeps a fixed order: listeners, bindings, lookups and
 * defaults, then layout. The six movement-type boxes are kept so that at least one stays checked,
 * and they and the totalize box can be changed only while the detailed listing is checked. refresh
 * also refreshes the report's type filter, which fills the second tab.
 */
package app.sales;

import java.awt.BorderLayout;
import java.awt.event.ItemListener;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.net.SocketException;

import javax.swing.JPanel;

public class MovementListPanel extends ReportFrame {

	private TextField	articleStart		= new TextField(15);
	private TextField	articleStartName	= new TextField(45);
	private TextField	articleEnd			= new TextField(15);
	private TextField	articleEndName		= new TextField(45);
	private TextField	familyCode		= new TextField(10);
	TextField				familyName		= new TextField(30);
	private TextField		dateStart			= new DateField();
	private TextField	dateEnd			= new DateField();
	private TextField	serie				= new TextField(15, true);
	private TextField		warehouse			= new LookupField(3);

	TextField				warehouseLabel	= new TextField(37);
	private CheckBox		detailedCheck		= new CheckBox("Listado detallado");
	private CheckBox		totalizeCheck	= new CheckBox("Totalizar por artículo");
	private CheckBox		purchasesCheck	= new CheckBox("Compras");
	private CheckBox		salesCheck		= new CheckBox("Ventas");
	private CheckBox		adjustmentsCheck	= new CheckBox("Ajustes");
	private CheckBox		finishedGoodsCheck	= new CheckBox("Acabados de fabricación");
	private CheckBox		rawMaterialsCheck	= new CheckBox("Materias primas de fabricación");
	private CheckBox		transfersCheck		= new CheckBox("Traspasos");

	final MovementListReport report;

	protected MovementListPanel(MovementListReport report) {
		super(report);
		this.report = report;
		setResizable(true);
	}

	/**
	 * The layout comes last because buildLayout places fields that the earlier steps have already
	 * bound and paired with lookups.
	 */
	protected void init() {
		addSelectionListeners();
		DataRow ap = getParams();
		// The procedure parameters are bound before TOTALIZAR because MovementListReport.runQuery
		// uses the index of TOTALIZAR as the end of the stored-procedure arguments, so TOTALIZAR
		// and ALMACEN.NOM are not sent to the procedure.
		bindParameters(ap);
		ap.bind("TOTALIZAR", totalizeCheck);
		ap.bind("ALMACEN.NOM", warehouseLabel);
		addSearchFields();
		buildLayout();
	}

	private void addSelectionListeners() {
		// Impide que queden desmarcados todos los tipos de movimiento.
		ItemListener selectionLock = event -> {
			// The check runs after the change has been applied. For example, with only Ventas
			// checked, unchecking it leaves all six false, so Ventas is checked again. That
			// re-check fires another event, but it finds a box checked and does nothing.
			if (	! purchasesCheck.isSelected() &&
					! salesCheck.isSelected() &&
					! finishedGoodsCheck.isSelected() &&
					! adjustmentsCheck.isSelected() &&
					! rawMaterialsCheck.isSelected() &&
					! transfersCheck.isSelected())
				((CheckBox)event.getSource()).setSelected(true);
		};
		purchasesCheck.addItemListener(selectionLock);
		salesCheck.addItemListener(selectionLock);
		adjustmentsCheck.addItemListener(selectionLock);
		finishedGoodsCheck.addItemListener(selectionLock);
		rawMaterialsCheck.addItemListener(selectionLock);
		transfersCheck.addItemListener(selectionLock);

		// The type and totalize boxes only take effect in the detailed listing, so they are
		// disabled otherwise.
		detailedCheck.addItemListener(event -> {
			boolean enable = detailedCheck.isSelected();
			totalizeCheck.setEnabled(enable);
			purchasesCheck.setEnabled(enable);
			salesCheck.setEnabled(enable);
			adjustmentsCheck.setEnabled(enable);
			finishedGoodsCheck.setEnabled(enable);
			rawMaterialsCheck.setEnabled(enable);
			transfersCheck.setEnabled(enable);
			// Leaving detailed mode clears totalize and checks every type, so no filter chosen in
			// detailed mode stays set while the boxes are disabled.
			if (! enable) {
				totalizeCheck.setSelected(false);
				purchasesCheck.setSelected(true);
				salesCheck.setSelected(true);
				adjustmentsCheck.setSelected(true);
				finishedGoodsCheck.setSelected(true);
				rawMaterialsCheck.setSelected(true);
				transfersCheck.setSelected(true);
			}
		});
	}

	/**
	 * Each key here names a parameter that runQuery may pass to the procedure. Adding or
	 * reordering binds in an override changes what the procedure receives.
	 */
	protected void bindParameters(DataRow ap) {
		ap.bind("ARTINI", articleStart);
		ap.bind("ARTFIN", articleEnd);
		ap.bind("FAMILIA", familyCode);
		ap.bind("ALMACEN", warehouse);
		ap.bind("FECHAINI", dateStart);
		ap.bind("FECHAFIN", dateEnd);
		ap.bind("ARTSERIE", serie);
		ap.bind("DETALLAR", detailedCheck);
		ap.bind("COMPRAS", purchasesCheck);
		ap.bind("VENTAS", salesCheck);
		ap.bind("AJUSTES", adjustmentsCheck);
		ap.bind("FABENT", finishedGoodsCheck);
		ap.bind("FABSAL", rawMaterialsCheck);
		ap.bind("TRASPASOS", transfersCheck);
	}

	/**
	 * Each lookup links a code field to the field that shows its name and to the table that the
	 * code is searched in.
	 */
	protected void addSearchFields() {
		addLookup(articleStart, articleStartName, "ARTICULOS", "Artículo inicio");
		addLookup(articleEnd, articleEndName, "ARTICULOS", "Artículo fin");
		addLookup(familyCode, familyName, "FAMILIAS", "Familia");
		addLookup(warehouse, warehouseLabel, "ALMACENES",  "Almacén");
		// The detailed listing and all six movement types start checked. Totalize gets no default
		// here.
		setDefault(detailedCheck, true);
		setDefault(purchasesCheck, true);
		setDefault(salesCheck, true);
		setDefault(adjustmentsCheck, true);
		setDefault(finishedGoodsCheck, true);
		setDefault(rawMaterialsCheck, true);
		setDefault(transfersCheck, true);
	}

	/**
	 * Protected so that a subclass can replace the article range placed at the top of the data
	 * tab.
	 */
	protected FormPanel createArticleRange() {
		FormPanel range = new FormPanel();
		range.setBorder(new PanelBorder());
		range.addRow("Artículo inicio:", articleStart, articleStartName);
		range.addRow("Fin:", articleEnd, articleEndName);
		return range;
	}

	private void buildLayout() {
		FormPanel search = new FormPanel();
		search.setBorder(new PanelBorder());
		search.addRow("Familia:", familyCode, familyName);
		search.addRow("Almacén:", warehouse, warehouseLabel);
		search.addRow("Fecha inicio:", dateStart);
		search.append(" Fin:");
		search.append(dateEnd);
		search.addRow("Serie:", serie);
		search.addRow("", detailedCheck);
		search.addRow("", totalizeCheck);

		FormPanel movements = new FormPanel();
		movements.setBorder(new PanelBorder("Movimientos"));
		movements.addRow(purchasesCheck);
		movements.addRow(salesCheck);
		movements.addRow(adjustmentsCheck);
		movements.addRow(finishedGoodsCheck);
		movements.addRow(rawMaterialsCheck);
		movements.addRow(transfersCheck);

		JPanel data = new JPanel(new BorderLayout());
		data.add(createArticleRange(), BorderLayout.NORTH);
		data.add(search, BorderLayout.WEST);
		data.add(movements, BorderLayout.CENTER);
		// The report's own panel goes below the search fields and the movement-type boxes.
		data.add(report.createPanel(true), BorderLayout.SOUTH);

		TabbedPane classification = new TabbedPane();
		classification.addTab("Datos", data);
		// typeFilter is created in the report constructor before initPanel runs, so it already
		// exists when this tab is added.
		classification.addTab("Clasificación", report.typeFilter);
		getContentPane().add(classification);
	}

	@Override
	public void refresh() throws ValidationException, EOFException, FileNotFoundException,
																InterruptedIOException, SocketException {
		// The type filter is a separate component in its own tab, so the base refresh does not
		// reach it.
		super.refresh();
		report.typeFilter.refresh();
	}

}
