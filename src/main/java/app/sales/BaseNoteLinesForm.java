package app.sales;

/**
 * Grid of the note lines (delivery or transfer notes) that served the order line of the module's
 * master form: their key starts with the order line's (PEDANYO, PEDSERIE, PEDNUMERO, PEDLINEA),
 * which the master's record fills.
 */
abstract class BaseNoteLinesForm extends FormBase {
    private final AppContext module;

    BaseNoteLinesForm(AppContext module, String table, String title) {
	super(module.masterForm, table, title);
	this.module = module;
    }

    /** The order line's key columns; subclasses add the note's own after them. */
    protected void addKeyColumns(DataRow row) {
	row.addColumn("PEDANYO");
	row.addColumn("PEDSERIE");
	row.addColumn("PEDNUMERO");
	row.addColumn("PEDLINEA");
    }

    /** Adds the grid's notes table to the module. */
    public abstract void loadData();

    protected DataRow dataRow() {
	return getRow();
    }

    protected void setKey(String columns) {
	setKeyColumns(columns);
    }

    /** The lines follow the master's record: its key fills the order line's columns. */
    protected void addField(BaseForm master) {
	setMaster(master);
    }

    protected CobrosTable grid() {
	return getTable();
    }

    protected AppContext dataModule() {
	return module;
    }
}
