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
