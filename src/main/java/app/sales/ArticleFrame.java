/*
 * Builds the web article window. It creates the article form, the customer classification
 * sub-form, the photo panel and a documents list linked to ARTICULOS by CODIGO. It then opens the
 * article form and lays it out. The sub-panels are kept in package fields because
 * ArticlePanel.buildLayout reads them through its owner. The documents list gets one extra action
 * that copies the selected document's address.
 */
package app.sales;

import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;

/**
 * Artículos para la web.
 */

public class ArticleFrame extends BaseFrame {

	ArticlePanel articlePanel;
	ArticleClassificationPanel classificationPanel;
	PhotoPanel photo;
	LinesController documents;

// Constructor
//------------------------------------------------------------------------------

public ArticleFrame(AppContext2 context) {

	super(context);
	setResizable(true);
	articlePanel = new ArticlePanel(this);
	classificationPanel = new ArticleClassificationPanel(this);
	photo = new PhotoPanel(articlePanel, articlePanel.code);
	documents = new LinesController(this, articlePanel, "ARTICULOS", "CODIGO", "CODIGO");

	articlePanel.open(null);
	// buildLayout reads classificationPanel, photo and documents from this frame, so it must run
	// after all three are assigned above.
	articlePanel.buildLayout();
	documents.addAction("Obtener la dirección del documento", this::copyDocumentAddress);
}

/**
 * The address is the prefix file/a., the current article code, a dot and the FILE value of the
 * selected document row. For example, code 123 and file x.pdf give file/a.123.x.pdf.
 */
private void copyDocumentAddress() {

	// Copia al portapapeles la dirección del documento seleccionado.

	String address = "file/a." + articlePanel.code.getString() + '.' + documents.getRow().getString("FILE");
	StringSelection selection = new StringSelection(address);
	// The StringSelection is passed both as the content and as its own clipboard owner.
	Toolkit.getDefaultToolkit().getSystemClipboard().setContents(selection, selection);

	Dialogs.showMessage(this, "Artículos web - Documentos", "Se ha copiado al portapapeles la dirección del documento:\n\n" + address, "Aceptar", Dialogs.INFORMATION);
}
}
