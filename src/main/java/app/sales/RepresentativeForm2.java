/*
 * Card form for one representative. It binds TIPO and CODIGO as the sub-record key and enables
 * search on code, names and NIF. It lays out General, Observaciones and Documentos tabs under a
 * header. Its action opens the customer reassignment dialog for saved, editable records.
 */
package app.sales;

import java.awt.BorderLayout;

import javax.swing.JPanel;

public class RepresentativeForm2 extends DictionaryForm {

	final RepresentativeEditor editor;

	protected RepresentativeForm2(RepresentativeEditor editor, boolean initialize) {
		super(editor, "REPRESENTANTES", "Representantes");
		this.editor = editor;
		// Replaces the inherited code field with a lookup sized by the level limit, before
		// initData binds it.
		this.codeField = new LookupField(editor.accounting.getLevelLimit());
		setSearchEnabled(true);
		if (initialize) {
			initData();
		}
	}

	@Override protected void initData() {
		super.initData();
		setSearchFields("CODIGO,NOMBREF,NOMBREC,DNICIF", "REPRESENTANTES");
		DataRow params = new DataRow();
		addParams(params);
		addSubRecord("CODIGO", params, "REPRESENTANTES");
	}

	protected void addParams(DataRow params) {
		params.bind("TIPO", typeField);
		params.bind("CODIGO", codeField);
	}

	@Override protected void layoutComponents() {
		tabs.addTab("General", createGeneralPanel());
		tabs.addTab("Observaciones", notesArea);
		tabs.addTab("Documentos", createDocumentsPanel());
		JPanel tabContent = new JPanel(new BorderLayout());
		tabContent.add(createHeaderPanel(), BorderLayout.NORTH);
		tabContent.add(tabs, BorderLayout.CENTER);
		getContentPanel().add(tabContent);
	}

	@Override public void runAction() {
		if (!isNewRecord() && !isReadOnly()) {
			openAssignDialog();
		}
	}

	/**
	 * The dialog is cached on the editor and reused on later calls.
	 */
	protected void openAssignDialog() {
		if (editor.assignDialog == null) {
			editor.assignDialog = new RepresentativeAssignDialog(editor);
		}
		editor.assignDialog.open();
	}

}
