package app.sales;

/**
 * The window of the VAT series of one book: IVASREP (issued) or IVASSOP (received), edited by
 * VatSeriesEditor, which opens the dialog that marks the series' records as sent or pending.
 */
public class VatModuleFrame extends BaseFrame {

    final AccountingParams context;
    final String tableName;
    final String title;
    VatSendDialog sendDialog;

    /** The series of the received VAT book (IVASSOP) that the register's records name. */
    public static TableDefinition createSupportedSeriesList(AppContext2 app) {
	return new TableDefinition(app, "Series de IVA soportado", "IVASSOP", -2, 40);
    }

    /** The window of the received VAT book's series (FRM_IVASSOP). */
    public VatModuleFrame(AppContext2 app, AccountingParams context) {
	this(app, context, "IVASSOP", "Series de IVA soportado");
    }

    public VatModuleFrame(AppContext2 app, AccountingParams context, String tableName, String title) {
	super(app);
	this.context = context;
	this.tableName = tableName;
	this.title = title;
	setTitle(title);
	VatSeriesEditor editor = new VatSeriesEditor(this);
	editor.initialize();
	editor.buildLayout();
    }
}
