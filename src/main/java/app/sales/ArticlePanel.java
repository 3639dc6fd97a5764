/*
 * Edits one ARTICULOS record keyed by CODIGO and searchable by code or name. Its widgets hold the
 * name, the web description, keywords, details, customer observations and a no-stock warning flag,
 * all bound to row columns. The constructor only binds fields. The owning frame calls buildLayout
 * later, because the layout embeds the frame's classification, photo and documents panels, which
 * are created after this form. Deleting is disabled and automatic refresh is off.
 */
package app.sales;

import java.awt.BorderLayout;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.net.SocketException;

import javax.swing.JPanel;

/**
 * Ficha de un artículo para la web.
 */

class ArticlePanel extends BaseForm {

	final ArticleFrame owner;

	/**
	 * Package-visible because the owning frame hands it to the photo panel and reads it to build a
	 * document address.
	 */
	TextField code = new TextField(15);

	private TextField name = new TextField(45);
	private TextArea description = new TextArea();
	private TextArea keywords = new TextArea();
	private TextArea details = new TextArea();
	private TextArea observations = new TextArea();
	private CheckBox warnWhenNoStock = new CheckBox("Avisar si no hay stock");

// Constructor
//------------------------------------------------------------------------------

ArticlePanel(ArticleFrame frame) {

	super(frame, "ARTICULOS", "Artículos web");
	owner = frame;
	setAutoRefresh(false);
	setDeleteEnabled(false);
	setupFields();
}

private void setupFields() {

	DataRow row = getRow();
	row.bind("CODIGO", code);
	row.bind("NOMBRE", name);
	row.bind("WDESCRIP", description);
	row.bind("WKEYWORDS", keywords);
	row.bind("WDETALLES", details);
	row.bind("WOBSCLI", observations);
	row.bind("WSTOCK", warnWhenNoStock);

	setKeyColumns("CODIGO");
	setSearchFields("CODIGO,NOMBRE");
}

final void buildLayout() {

	// Datos comunes, pestañas para las informaciones extensas.

	FormPanel data = new FormPanel();
	data.setBorder(new PanelBorder());
	data.addRow("Código:", code);
	data.addRow("Nombre:", name);
	data.append(" ", warnWhenNoStock);

	TabbedPane clientsTabs = new TabbedPane();
	clientsTabs.addTab("Observaciones", observations);
	// The classification grid and its entry form are built here, so the owner's
	// classificationPanel must already exist.
	clientsTabs.addTab("Clasificación", owner.classificationPanel.buildContent());

	TabbedPane tabs = new TabbedPane();
	tabs.addTab("Descripción", description);
	tabs.addTab("Detalles", details);
	tabs.addTab("Palabras clave", keywords);

	tabs.addTab("Clientes", clientsTabs);
	tabs.addTab("  Foto  ", owner.photo);
	// The documents panel comes from the frame's LinesController, which is tied to this form's
	// CODIGO.
	tabs.addTab("Documentos", owner.documents.createPanel());

	JPanel panel = new JPanel(new BorderLayout());
	panel.add(data, BorderLayout.NORTH);
	panel.add(tabs, BorderLayout.CENTER);
	getContentPanel().add(panel);
}

@Override
public void refresh() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, SocketException {

	super.refresh();

	// When no article code is loaded after the base refresh, only name and description are cleared
	// here; the other fields are left untouched by this method.
	if (code.getObject() == null) {
		name.setObject(null);
		description.setObject(null);
	}
}
}
