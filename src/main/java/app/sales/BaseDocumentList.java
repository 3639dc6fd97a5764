package app.sales;

/**
 * A list of the documents made from a budget (orders, delivery notes, jobs), shown under it: the
 * rows of a table whose PRESANYO, PRESSERIE and PRESNUMERO hold the budget's key. Only listed here.
 */
class BaseDocumentList extends FormBase {

    BaseDocumentList(BudgetForm2 document, String table, String title) {
	super(document, table, title);
	setInsertEnabled(false);
	setEditable(false);
	setDeleteEnabled(false);
    }

    /** The tab of the budget window that lists the documents. */
    javax.swing.JComponent getListPanel() {
	return getTable();
    }

    /** Hook: the columns of the row; these are the budget's key, the subclasses add their own. */
    protected void registerColumns(DataRow row) {
	row.addColumn("PRESANYO");
	row.addColumn("PRESSERIE");
	row.addColumn("PRESNUMERO");
    }
}
