package app.sales;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.net.SocketException;

/**
 * The line fractioning of a sales document (quotes, delivery notes): the process that shows the
 * lines of the document of its key (LineFractionDialog, kept as controls) and asks for the document
 * that takes the chosen ones (NewSaleDialog, kept as lineControls). It holds what its dialogs share:
 * the company's parameters, the names of the kind of document (the dialogs' title, the name of one
 * document, its header and series tables), the procedure that moves the lines (sectionCode) and the
 * line table (sectionTitle).
 */
class DocumentEditor extends ImportWindow {

    final AccountingParams generalParams;
    final ManagementParams params;
    final String dialogTitle, emptyDocumentName, documentType, seriesTable, sectionCode, sectionTitle;
    LineFractionDialog controls;
    NewSaleDialog lineControls;

    /** The fractioning of quotes (PRO_PRESUPFRACCIONAR), which the quote's menu opens on its key. */
    DocumentEditor(AppContext2 context, ManagementParams params) {
	this(context, params, "Presupuestos - Fraccionar", "presupuesto", "PRESUPUESTOS", "PRESUPSERIES",
		"PRESUPUESTOS_FRACCIONAR", "PRESUPLIN");
    }

    DocumentEditor(AppContext2 context, ManagementParams params, String dialogTitle, String emptyDocumentName,
	    String documentType, String seriesTable, String sectionCode, String sectionTitle) {
	super(context, dialogTitle);
	this.params = params;
	this.generalParams = params.getGeneralParams();
	this.dialogTitle = dialogTitle;
	this.emptyDocumentName = emptyDocumentName;
	this.documentType = documentType;
	this.seriesTable = seriesTable;
	this.sectionCode = sectionCode;
	this.sectionTitle = sectionTitle;
	// Each dialog registers itself in its constructor; NewSaleDialog reads the series of controls.
	new LineFractionDialog(this);
	new NewSaleDialog(this, context);
	controls.setMenuVisible(true);
	DataRow document = new DataRow();
	document.bind("ANYO", controls.year);
	document.bind("SERIE", controls.series);
	document.bind("NUMERO", controls.number);
	controls.lineTable.setMasterRow(document);
    }

    /** Opens the dialog on the lines of the document whose key (year, series, number) the row holds, in that order. */
    @Override
    public void load(DataRow key) throws ValidationException, EOFException, FileNotFoundException,
	    InterruptedIOException, SocketException {
	controls.year.setObject(key.getValue(1));
	controls.series.setObject(key.getValue(2));
	controls.number.setObject(key.getValue(3));
	controls.fields.refreshLookups();
	open();
    }

    /** The document that takes the lines: on its key the search lists those of the same customer. */
    void bindDocumentLookup(DataDialog dialog, DataRow key) {
	dialog.showWarning("ANYO,SERIE,NUMERO", key, documentType);
    }

    /** The name of the series of the document that takes the lines. */
    void bindSeriesLookup(DataDialog dialog, DataRow key) {
	dialog.showOptionDialog("CODIGO", key, seriesTable, "Serie");
    }
}
