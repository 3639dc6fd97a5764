package app.sales;

/**
 * The line fractioning of a sales document (delivery notes or invoices): what its dialogs share.
 * The company's parameters, the names of the kind of document (the dialogs' title, the name of one
 * document, its header table), the procedure that moves the lines (sectionCode) and the line table
 * (sectionTitle), and the dialogs themselves: controls shows the lines of the source document,
 * lineControls the document that takes them.
 */
class DocumentEditor {

    final AppContext2 context;
    final AccountingParams generalParams;
    final ManagementParams params;
    final String dialogTitle, emptyDocumentName, documentType, seriesTable, sectionCode, sectionTitle;
    LineFractionDialog controls;
    NewSaleDialog lineControls;

    DocumentEditor(AppContext2 context, ManagementParams params, String dialogTitle, String emptyDocumentName,
	    String documentType, String seriesTable, String sectionCode, String sectionTitle) {
	this.context = context;
	this.params = params;
	this.generalParams = params.getGeneralParams();
	this.dialogTitle = dialogTitle;
	this.emptyDocumentName = emptyDocumentName;
	this.documentType = documentType;
	this.seriesTable = seriesTable;
	this.sectionCode = sectionCode;
	this.sectionTitle = sectionTitle;
    }

    /** The document that takes the lines must be one of the chosen customer. */
    void bindDocumentLookup(BaseDialog dialog, DataRow key) {
	dialog.addLookup("ANYO,SERIE,NUMERO", key, documentType, emptyDocumentName);
    }

    /** The name of the series of the document that takes the lines. */
    void bindSeriesLookup(BaseDialog dialog, DataRow key) {
	dialog.addLookup("CODIGO", key, seriesTable, "Serie");
    }
}
