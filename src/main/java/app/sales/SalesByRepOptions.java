/*
 * Builds the options dialog for the sales-by-representative report. It covers date ranges,
 * representative, client, article, family and warehouse filters, sale-type checks, detail and sort
 * choices, a title and the output destination. The constructor creates the controls, fills the
 * combos, binds each control to a named key of the parameter row with defaults, and lays them out
 * on four tabs, three of which show filter panels held by the owning report. Changing the detail
 * combo enables or disables the dependent controls, and execute refreshes the owner's filters
 * after the base class runs.
 */
package app.sales;

import java.awt.BorderLayout;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.net.SocketException;

import javax.swing.JLabel;
import javax.swing.JPanel;

class SalesByRepOptions extends ReportFrame {
	
	/**
	 * Project date range bound to FECHAINI/FECHAFIN; the invoice pair below is bound to
	 * FACFECHAINI/FACFECHAFIN.
	 */
	private DateField startDate = new DateField();
	private DateField endDate = new DateField();
	private DateField invoiceStartDate = new DateField();
	private DateField invoiceEndDate = new DateField();
	private TextField repCodeField;
	private TextField repNameField;
	private TextField clientCodeField;
	private TextField clientNameField;
	private TextField articleCodeField;
	private TextField articleNameField;
	private TextField familyCodeField;
	private TextField familyNameField;
	private TextField warehouseCodeField;
	private TextField warehouseNameField;
	private TextField titleField;
	private ComboBox statusCombo;
	private ComboBox detailCombo;
	private ComboBox repOrderCombo;
	private ComboBox articleOrderCombo;
	private CheckBox deliveryNotesCheck;
	private CheckBox ticketsCheck;
	private CheckBox jobsCheck;
	private CheckBox detailSalesCheck;
	private CheckBox grossAmountsCheck;
	private CheckBox includeNoRepCheck;
	private CheckBox includeUncodedCheck;
	private CheckBox separatePageCheck;
	private CheckBox includeSelectionCheck; 
	/**
	 * Caption above the article order combo, which onDetailChanged switches between article and
	 * family wording.
	 */
	private JLabel orderLabel;
	SalesByRepReport owner;

	/**
	 * After creating the controls, the combos get their options before bindParameters sets their
	 * defaults, and the layout is built last, once every control exists.
	 */
	SalesByRepOptions(SalesByRepReport owner) {
		super(owner);
		this.owner = owner;
		// The representative and client code fields take their width from the owner's general
		// settings value, while the warehouse code field uses a fixed width of 3.
		repCodeField = new LookupField(this.owner.outputSettings.getGeneralIntValue());
		repNameField = new TextField(40);
		clientCodeField = new LookupField(this.owner.outputSettings.getGeneralIntValue());
		clientNameField = new TextField(40);
		articleCodeField = new TextField(15);
		articleNameField = new TextField(45);
		familyCodeField = new TextField(10);
		familyNameField = new TextField(30);
		warehouseCodeField = new LookupField(3);
		warehouseNameField = new TextField(40);
		titleField = new TextField(60);
		statusCombo = new ComboBox(true);
		detailCombo  = new ComboBox(true);
		repOrderCombo = new ComboBox(true);
		articleOrderCombo = new ComboBox(true);
		deliveryNotesCheck = new CheckBox("Albaranes");
		ticketsCheck = new CheckBox("Tickets");
		jobsCheck = new CheckBox("Trabajos");
		detailSalesCheck = new CheckBox("Detallar ventas");
		grossAmountsCheck = new CheckBox("Calcular importes brutos");
		includeNoRepCheck = new CheckBox("Incluir ventas sin representante");
		includeUncodedCheck = new CheckBox("Incluir ventas no codificadas");
		separatePageCheck = new CheckBox("Separar página por representante");
		includeSelectionCheck = new CheckBox("Incluir selección en listado");
		orderLabel = new JLabel("Orden artículos");
		
		setResizable(true);
		initComboOptions();
		bindParameters();
		buildLayout();
	}

	/**
	 * Each option pairs a visible caption with the code stored in the parameter row; for example,
	 * choosing "Facturados" stores F under SITUACION.
	 */
	private void initComboOptions() {
		statusCombo.addOption("Pendientes", "P");
		statusCombo.addOption("Facturados", "F");
		detailCombo.addOption("Artículos", "ARTICULOS");
		detailCombo.addOption("Familias", "FAMILIAS");
		repOrderCombo.clear();
		repOrderCombo.addOption("Código", "C");
		repOrderCombo.addOption("Nombre", "N");
		repOrderCombo.addOption("ABC unidades", "U");
		repOrderCombo.addOption("ABC importes", "I");
		articleOrderCombo.clear();
		articleOrderCombo.addOption("Código", "C");
		articleOrderCombo.addOption("Nombre", "N");
		articleOrderCombo.addOption("ABC unidades", "U");		
		articleOrderCombo.addOption("ABC importes", "I");

		// This listener is attached before bindParameters applies the ARTICULOS default, and each
		// detail change passes the selected code to onDetailChanged.
		detailCombo.addChangeListener(e -> onDetailChanged((String)detailCombo.getObject()));
	}

	/**
	 * Binds each control to a key of the parameter row that the report reads. The report's
	 * createQuery copies values by position up to the TRABAJOS key, so where each key sits in this
	 * row matters.
	 */
	private void bindParameters() {
		DataRow p = getParams();
		p.bind("FECHAINI", startDate);
		p.bind("FECHAFIN", endDate);
		p.bind("FACFECHAINI", invoiceStartDate);
		p.bind("FACFECHAFIN", invoiceEndDate);
		p.bind("REPRESENTANTE", repCodeField);
		p.bind("CLIENTE", clientCodeField);
		p.bind("SITUACION", statusCombo);
		p.bind("DETALLAR", detailCombo);
		p.bind("ORDENREP", repOrderCombo);
		p.bind("ORDENAF", articleOrderCombo);
		p.bind("ARTICULO", articleCodeField);
		p.bind("FAMILIA", familyCodeField);
		p.bind("ALMACEN", warehouseCodeField);
		p.bind("VENTAS", detailSalesCheck);
		p.bind("IMPBRUTOS", grossAmountsCheck);
		p.bind("INVENSINR", includeNoRepCheck);
		p.bind("LINEASTXT", includeUncodedCheck);
		p.bind("ALBARANES", deliveryNotesCheck);
		p.bind("TICKETS", ticketsCheck);
		p.bind("TRABAJOS", jobsCheck);
		p.bind("SEPPAGREP", separatePageCheck);
		p.bind("SELECCION", includeSelectionCheck);
		// Description keys for each code field, plus the report title that createDefaultPage reads
		// as TITULO.
		p.bind("REPRESENTANTE_NOM", repNameField);
		p.bind("CLIENTE_NOM", clientNameField);
		p.bind("ARTICULO_NOM", articleNameField);
		p.bind("FAMILIA_NOM", familyNameField);
		p.bind("ALMACEN_NOM", warehouseNameField);
		p.bind("TITULO", titleField);
		// Representative and client codes use the shared dictionary lookups, while article, family
		// and warehouse use the frame's own addLookup. Each one pairs a code field with its name
		// field and a table.
		Dictionaries.bind(this, repCodeField, repNameField, "REPRESENTANTES", "Representante");
		Dictionaries.bind(this, clientCodeField, clientNameField, "CLIENTES", "Cliente");
		addLookup(articleCodeField, articleNameField, "ARTICULOS", "Artículo");
		addLookup(familyCodeField, familyNameField, "FAMILIAS", "Familia");
		addLookup(warehouseCodeField, warehouseNameField, "ALMACENES", "Almacén");
		// Defaults: the title from the report, invoiced status, all three sale types included,
		// article detail, and the two include options plus the selection option checked.
		setDefault(titleField, owner.getTitle());
		setDefault(statusCombo, "F");
		setDefault(deliveryNotesCheck, Boolean.valueOf(true));
		setDefault(ticketsCheck, Boolean.valueOf(true));
		setDefault(jobsCheck, Boolean.valueOf(true));
		setDefault(detailCombo, "ARTICULOS");
		setDefault(includeNoRepCheck, Boolean.valueOf(true));
		setDefault(includeUncodedCheck, Boolean.valueOf(true));
		setDefault(includeSelectionCheck, Boolean.valueOf(true));
	}

	/**
	 * Lays out the Datos tab as a vertical stack. First the date range with representative and
	 * client, then a horizontal row of option boxes, then the article, family and warehouse
	 * filters with the check options, title and output destination.
	 */
	private void buildLayout() {

		FormPanel withEndDate = new FormPanel();
		withEndDate.setBorder(new PanelBorder());
		withEndDate.addRow("Fecha inicio:", startDate);
		withEndDate.append(" Fin:");
		withEndDate.append(endDate);
		withEndDate.addRow("Representante:", repCodeField, repNameField);
		withEndDate.addRow("Cliente:", clientCodeField, clientNameField);

		FormPanel prevSales1 = new FormPanel();
		prevSales1.setBorder(new PanelBorder());
		prevSales1.append(ticketsCheck);
		prevSales1.append(deliveryNotesCheck);
		prevSales1.append(jobsCheck);
		prevSales1.setColumns(2);
		prevSales1.addRow("Situación albaranes");
		prevSales1.append(statusCombo);

		FormPanel prevSales2 = new FormPanel();
		prevSales2.setBorder(new PanelBorder());
		prevSales2.addRow("Factura");
		prevSales2.addRow("Fecha inicio:");
		prevSales2.append(invoiceStartDate);
		prevSales2.addRow("Fecha fin:");
		prevSales2.append(invoiceEndDate);

		JPanel detailPanel = new JPanel(new BorderLayout());
		detailPanel.setBorder(new PanelBorder());
		detailPanel.add(new JLabel("Detallar"), BorderLayout.NORTH);
		detailPanel.add(detailCombo, BorderLayout.CENTER);

		JPanel repOrderPanel = new JPanel(new BorderLayout());
		repOrderPanel.setBorder(new PanelBorder());
		repOrderPanel.add(new JLabel("Orden representantes"), BorderLayout.NORTH);
		repOrderPanel.add(repOrderCombo, BorderLayout.CENTER);
		
		JPanel articleOrderPanel = new JPanel(new BorderLayout());
		articleOrderPanel.setBorder(new PanelBorder());
		articleOrderPanel.add(orderLabel, BorderLayout.NORTH);
		articleOrderPanel.add(articleOrderCombo, BorderLayout.CENTER);	
			
		BoxPanel details = new BoxPanel(false);
		details.add(prevSales1);
		details.add(prevSales2);
		details.add(detailPanel);
		details.add(repOrderPanel);
		details.add(articleOrderPanel, 1);
		
		FormPanel filtersPanel = new FormPanel();
		filtersPanel.setBorder(new PanelBorder());
		filtersPanel.append("Artículo:", FormPanel.LABEL);
		filtersPanel.addCell(articleCodeField, 2);
		filtersPanel.append(articleNameField);
		filtersPanel.newRow();
		filtersPanel.append("Familia:", FormPanel.LABEL);
		filtersPanel.addCell(familyCodeField, 2);
		filtersPanel.append(familyNameField);	
		filtersPanel.newRow();
		filtersPanel.append("Almacén:", FormPanel.LABEL);
		filtersPanel.addCell(warehouseCodeField, 2);
		filtersPanel.append(warehouseNameField);
		filtersPanel.newRow();
		filtersPanel.setColumns(3);
		filtersPanel.addRow("", detailSalesCheck);
		filtersPanel.append("  ");
		filtersPanel.append(grossAmountsCheck);
		filtersPanel.newRow();
		filtersPanel.addRow("", includeNoRepCheck);
		filtersPanel.append("  ");
		filtersPanel.append(includeUncodedCheck);	
		filtersPanel.newRow();
		filtersPanel.addRow("", separatePageCheck);
		filtersPanel.append("  ");
		filtersPanel.append(includeSelectionCheck);
		filtersPanel.setColumns(4);
		filtersPanel.append("Título:", FormPanel.LABEL);
		filtersPanel.addCell(titleField, 2);
		filtersPanel.setColumns(4);
		filtersPanel.append("Destino:", FormPanel.LABEL);
		// The destination options come from the owner report.
		filtersPanel.addCell(owner.createOptions(true), 2);
		
		BoxPanel mainPanel = new BoxPanel(true);
		mainPanel.add(withEndDate);
		mainPanel.add(details);
		mainPanel.add(filtersPanel, 1);

		// The series and department filters belong to the report rather than this dialog, so
		// createQuery can read their selections directly.
		BoxPanel seriesPanel = new BoxPanel(false);
		seriesPanel.add(owner.salesNoteSeriesFilter,1);
		seriesPanel.add(owner.departmentFilter,1);
		seriesPanel.add(owner.invoiceSeriesFilter,1);
		
		TabbedPane tp = new TabbedPane();
		tp.addTab("Datos", mainPanel);
		tp.addTab("Clasificación de clientes", owner.clientClassFilter);
		tp.addTab("Clasificación de artículos", owner.articleClassFilter);
		tp.addTab("Series y dptos.", seriesPanel);
		
		getContentPane().add(tp);
	}

	/**
	 * Only ARTICULOS allows detailed sales lines; any other value disables and clears that check.
	 * Article order stays enabled for any non-null value. The caption changes only for the two
	 * known codes: FAMILIAS shows "Orden familias", and an unknown code leaves the previous
	 * caption in place.
	 */
	private void onDetailChanged(String newValue) {
		boolean anyDetail = "ARTICULOS".equals(newValue);
		boolean detailFamiliesOnly = "FAMILIAS".equals(newValue);
		detailSalesCheck.setEnabled(anyDetail);
		articleOrderCombo.setEnabled(newValue != null);
		if (!anyDetail) {
			detailSalesCheck.setSelected(false);
		}
		if (anyDetail || detailFamiliesOnly) {
			orderLabel.setText(anyDetail ? "Orden artículos" : "Orden familias");
		}
	}
	
	/**
	 * Runs the base execute first, then refreshes each of the five filter panels owned by the
	 * report.
	 */
	@Override
	public void execute() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, SocketException {
		super.execute();
		owner.clientClassFilter.refresh();
		owner.articleClassFilter.refresh();
		owner.salesNoteSeriesFilter.refresh();
		owner.departmentFilter.refresh();
		owner.invoiceSeriesFilter.refresh();		
	}	
}
