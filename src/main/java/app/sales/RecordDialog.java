package app.sales;

/**
 * The form of a settings record: the one row of a parameters table (PARWEB, PARCYP, PARAMOR), which
 * the window opens on. When the table has none yet and the form may create it, the form starts a new
 * one with key 1, the row the program reads, and saving inserts it.
 */
public class RecordDialog extends FormBase {

    private boolean createIfMissing;

    public RecordDialog(Object owner, String table, String title) {
	super(owner, table, title);
    }

    /** Whether a missing settings row is started as a new one (saved with key 1). */
    public void setCreateIfMissing(boolean create) {
	createIfMissing = create;
    }

    /** The form edits the one record of its table: it neither searches others nor deletes it. */
    public void setSingleRecord(boolean single) {
	setSearchEnabled(!single);
	setDeleteEnabled(!single);
    }

    @Override
    void prepare() {
	if (createIfMissing) for (String k : getKeyColumns()) setDefault(k, 1);
	super.prepare();
    }

    /** Asks whether to change a record that the whole program depends on (the accounting currency). */
    public static boolean askModify(Object owner) {
	return Dialogs.confirm(owner, "Modificar", "Este registro afecta a toda la aplicación. ¿Desea modificarlo?",
		"Sí", "No", Dialogs.QUESTION);
    }

    /** Asks whether to read the program's settings again after they have been saved. */
    public static boolean askReload(Object owner) {
	return Dialogs.confirm(owner, "Configuración", "¿Desea recargar la configuración ahora?", "Sí", "No",
		Dialogs.QUESTION);
    }
}
