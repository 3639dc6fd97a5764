package app.sales;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

import lib.util.XDate;

/**
 * The raw materials of a manufacturing order (FABRICSAL): its lines under the order of
 * FabricacionForm, each an article and series taken out of the raw materials warehouse, with the
 * units of the study and the units and boxes consumed.
 */
public class FinishingExitWindow extends FormBase {

    final FabricacionBase parent;
    final TextField article = new TextField(15, true);
    private final TextField articleName = new TextField(40);
    final ArticleSearch articleSerie = new ArticleSearch();
    private final TextField warehouse = new LookupField(3);
    private final TextField warehouseName = new TextField(30);
    private final DateField date = new DateField();
    final DecimalField studyUnits;
    final DecimalField units;
    final LookupField boxes = new LookupField(6);

    protected FinishingExitWindow(FabricacionBase parent, boolean init) {
	this(parent, "FABRICSAL", "Materias primas", init);
    }

    FinishingExitWindow(FabricacionBase parent, String table, String title, boolean init) {
	super(parent, table, title);
	this.parent = parent;
	studyUnits = new ArticleCodeField(9, parent.params, false);
	units = new ArticleCodeField(9, parent.params, false);
	setProcedure("FRM_" + table);
	if (init) initialize();
    }

    protected void initialize() {
	DataRow row = getRow();
	row.addColumn("ANYO");
	row.addColumn("SERIE");
	row.addColumn("NUMERO");
	row.addColumn("LINEA");
	row.bind("ARTICULO", article);
	row.bind("ARTSERIE", articleSerie);
	row.bind("ALMACEN", warehouse);
	row.bind("FECHA", date);
	row.bind("UNIESTUDIO", studyUnits);
	row.bind("UNIDADES", units);
	row.bind("CAJAS", boxes);
	setKeyColumns("ANYO,SERIE,NUMERO,LINEA");
	setMaster(parent.fabricacionForm);

	addLookup(article, articleName, "ARTICULOS", "Artículo");
	setRequired(article, "Artículo");
	addLookup(warehouse, warehouseName, "ALMACENES", "Almacén");
	setRequired(warehouse, "Almacén");
	setDefault(warehouse, isEntry() ? parent.fabricacionForm.almacenEnt : parent.fabricacionForm.almacenSal);
	setDefault(date, XDate.CURRENT);
	// A line of the study has no units made or consumed yet, and one made without a study none of it.
	setDefault(studyUnits, Amounts.ZERO);
	setDefault(units, Amounts.ZERO);
	articleSerie.attach(this, article, null, warehouse, isEntry());

	CobrosTable table = createTable(6);
	String keys = "ANYO,SERIE,NUMERO,LINEA";
	table.addColumn("ARTICULO", "Artículo", 15, keys);
	table.addColumn("ARTSERIE", "Serie", 15);
	table.addColumn("ALMACEN", "Alm.", 3);
	table.addDecimalColumn("UNIESTUDIO", "Estudio", 9, parent.params.unitDecimals());
	table.addDecimalColumn("UNIDADES", "Unidades", 9, parent.params.unitDecimals());
	table.addColumn("CAJAS", "Cajas", 6);
    }

    /** Whether the lines put their units into stock (finished articles) instead of taking them out. */
    boolean isEntry() {
	return false;
    }

    /** The tab: the list of the lines over the fields of the line. */
    JComponent createPanel() {
	FormPanel fields = new FormPanel();
	fields.setBorder(new PanelBorder());
	fields.addRow("Artículo:", article, articleName);
	fields.addRow("Serie:", articleSerie);
	fields.addRow("Almacén:", warehouse, warehouseName);
	fields.append("  Fecha:", date);
	fields.addRow("Unidades estudio:", studyUnits);
	fields.append("  Unidades:", units);
	fields.append("  Cajas:", boxes);
	JPanel panel = new JPanel(new BorderLayout());
	panel.add(getTable(), BorderLayout.CENTER);
	panel.add(fields, BorderLayout.SOUTH);
	return panel;
    }

    /** Lists the lines again (after a procedure has written them). */
    void reload() {
	getTable().reload();
    }
}
