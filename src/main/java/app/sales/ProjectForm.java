package app.sales;

import java.math.BigDecimal;

import javax.swing.JComponent;

/**
 * Projects window (PROYECTOS): the project record ({@link ProjectRecordForm}) with its Facturae keys,
 * expenses, follow-up and documents, and the purchase, sales, notice, job and consumption lists of
 * the project. Every panel takes this window as its owner and reads {@link #generalPanel} as its
 * master; the project form lays them out.
 */
public class ProjectForm extends BaseFrame {
    final ManagementParams data;
    /** Company parameters; the code lengths of the contact columns come from it. */
    final AccountingParams settings;
    final ProjectRecordForm generalPanel;
    final ElectronicInvoiceKeysPanel clientPanel;
    final ProjectExpensesPanel contactPanel;
    final ProjectFollowUpPanel tasksPanel;
    final LinesController navigator;
    final ProjectPurchaseOrdersTab budgetPanel;
    final ProjectPurchaseDeliveriesTab invoicesPanel;
    final ProjectBudgetsTab hoursPanel;
    final SalesOrdersTab expensesPanel;
    final ProjectSalesDeliveriesTab materialsPanel;
    final ProjectContractsTab documentsPanel;
    final DeliveryConsumptionPanel notesPanel;
    final ProjectConsumptionPanel summaryPanel;
    final ProjectNoticesTab stagesPanel;
    final ProjectWorksTab historyPanel;

    public ProjectForm(AppContext2 context, ManagementParams data) {
	super(context);
	setResizable(true);
	this.data = data;
	// The panels read settings while they are built.
	this.settings = data.getGeneralParams();
	// The project record comes first: every other panel takes it as its master.
	generalPanel = new ProjectRecordForm(this);
	clientPanel = new ElectronicInvoiceKeysPanel(this);
	contactPanel = new ProjectExpensesPanel(this);
	tasksPanel = new ProjectFollowUpPanel(this);
	navigator = new LinesController(this, generalPanel);
	budgetPanel = new ProjectPurchaseOrdersTab(this);
	invoicesPanel = new ProjectPurchaseDeliveriesTab(this);
	hoursPanel = new ProjectBudgetsTab(this);
	expensesPanel = new SalesOrdersTab(this);
	materialsPanel = new ProjectSalesDeliveriesTab(this);
	documentsPanel = new ProjectContractsTab(this);
	notesPanel = new DeliveryConsumptionPanel(this);
	summaryPanel = new ProjectConsumptionPanel(this);
	stagesPanel = new ProjectNoticesTab(this);
	historyPanel = new ProjectWorksTab(this);
	// Laid out last, as it places the panels of all the others.
	generalPanel.buildTabs();
    }

    /** The amount less the discount, at the scale of the unit price; without a discount, unchanged. */
    BigDecimal roundAmount(BigDecimal amount, int scale, BigDecimal discount) {
	if (amount == null || discount == null) return amount;
	return AmountMath.applyDiscounts(amount, scale, discount);
    }

    /** Sales orders of the project. */
    static class SalesOrdersTab extends ProjectTab {
	SalesOrdersTab(ProjectForm owner) {
	    super(owner, "VENPEDIDOS", "Ventas - Pedidos");
	    DataRow row = getRow();
	    row.addColumn("PROYECTO");
	    row.addColumn("ANYO");
	    row.addColumn("SERIE");
	    row.addColumn("NUMERO");
	    String keys = row.keyFields();
	    setKeyColumns(keys);
	    setMaster(owner.generalPanel);
	    CobrosTable table = getTable();
	    table.addColumn("ANYO", "Año", 4, keys);
	    table.addColumn("SERIE", "S", 2, keys);
	    table.addColumn("NUMERO", "Nº", 6, keys);
	    table.addColumn("CLIENTE", "", owner.settings.getLevelLimit());
	    table.addJoin("'C',CLIENTE", "TIPO,CODIGO", "CONTACTOS");
	    table.addColumn("CONTACTOS.NOMBREF", "Cliente", 30);
	    table.addColumn("REFERENCIA", "Referencia", 20);
	    table.addColumn("FPEDIDO", "Fecha");
	}
    }

    /**
     * Read-only list of the articles served to the project: the lines of the sales delivery notes
     * whose header carries the project.
     */
    static class DeliveryConsumptionPanel extends FormBase {
	private final ProjectForm owner;
	private final TextField description = new TextField(45);
	private final TextField articleSeries = new TextField(15);
	private final TextField units = new DecimalField(10, 2, false);
	private final TextField price = new DecimalField(10, 4, false);
	private final TextField discount = new DecimalField(4, 2, false);

	DeliveryConsumptionPanel(ProjectForm owner) {
	    super(owner, "VENALBLIN", "Consumo - Albaranes");
	    this.owner = owner;
	    setInsertEnabled(false);
	    setEditable(false);
	    setDeleteEnabled(false);
	    setCopyEnabled(false);
	    setSearchEnabled(true);
	    DataRow row = getRow();
	    row.addColumn("CLIENTE");
	    row.addColumn("FECHA");
	    row.addColumn("ANYO");
	    row.addColumn("SERIE");
	    row.addColumn("NUMERO");
	    row.addColumn("LINEA");
	    row.addColumn("ARTICULO");
	    row.bind("NOMBRE", description);
	    row.bind("ARTSERIE", articleSeries);
	    row.bind("UNIDADES", units);
	    row.bind("PRECIO", price);
	    row.bind("DESCUENTO", discount);
	    // Linked on the customer like the job consumption; refreshFilter narrows it to the project.
	    setKeyColumns("CLIENTE,FECHA,ANYO,SERIE,NUMERO,LINEA");
	    setMaster(owner.generalPanel, "CLIENTE");
	    CobrosTable table = getTable();
	    table.addColumn("FECHA", "Fecha", "CLIENTE DESC,FECHA DESC,ANYO DESC,SERIE DESC,NUMERO DESC,LINEA DESC");
	    table.addColumn("ARTICULO", "Artículo", 15, "CLIENTE DESC,ARTICULO DESC,FECHA DESC,ANYO DESC,SERIE DESC,NUMERO DESC,LINEA DESC");
	    table.addColumn("NOMBRE", "Descripción", 25);
	    table.addColumn("UNIDADES", " Unidades ", 6);
	    table.addColumn("PRECIO", "Precio", 8);
	    table.addJoin("ANYO,SERIE,NUMERO", "ANYO,SERIE,NUMERO", "VENALBARANES A");
	}

	@Override
	protected void refreshFilter() {
	    // The lines of the delivery notes of the project, the code passed as a parameter.
	    DataRow project = new DataRow("A.PROYECTO");
	    project.set("A.PROYECTO", owner.generalPanel.codeField.getObject());
	    getTable().setFilter(project);
	    super.refreshFilter();
	}

	final JComponent buildPanel() {
	    FormPanel form = new FormPanel();
	    form.setBorder(new PanelBorder());
	    form.addRow("Descripción:", description);
	    form.setColumns(2);
	    form.addRow("Serie:", articleSeries);
	    form.append("  Unidades:");
	    form.addRow(units);
	    form.append("  Precio:");
	    form.addRow(price);
	    form.append("  Descuento:");
	    form.addRow(discount);
	    form.append("%");
	    SplitPane split = new SplitPane(true, getTable(), form);
	    split.setResizeWeight(1.0);
	    return split;
	}
    }
}
