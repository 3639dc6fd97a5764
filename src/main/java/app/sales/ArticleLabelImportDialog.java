/*
 * Dialog for importing article labels: it offers field and text separators plus a DOS conversion
 * check, but no decimal mark, and on accept asks for a file and starts the task with its path. The
 * task reads these fields through the owner, so they stay package-visible.
 */
package app.sales;

import java.awt.BorderLayout;
import java.io.IOException;

class ArticleLabelImportDialog extends BaseDialog
{
	final ArticleLabelImportAction owner;
	TextField fieldSeparator = new TextField(1);
	TextField textSeparator = new TextField(1);
	CheckBox convertDosCheck = new CheckBox("Convertir los caracteres de DOS");

	ArticleLabelImportDialog(ArticleLabelImportAction owner)
	{
		super(owner);
		this.owner = owner;

		initFields();
		buildLayout();
	}

	private void initFields()
	{
		setDefault(fieldSeparator, ";");
		setDefault(textSeparator, "\"");
	}

	private void buildLayout()
	{
		FormPanel p = new FormPanel();
		p.setBorder(new PanelBorder("Formato CSV"));
		p.addRow("Separador de campos:", fieldSeparator);
		p.addRow("Separador de texto:", textSeparator);

		FormPanel cfg = new FormPanel();
		cfg.setBorder(new PanelBorder());
		cfg.append(convertDosCheck);
		cfg.addGap(2);
		cfg.addRow("Pulse");
		cfg.append(Icons.EXECUTE);
		cfg.append("y seleccione el fichero de importaci\u00f3n.");

		getContentPane().add(p, BorderLayout.NORTH);
		getContentPane().add(cfg, BorderLayout.CENTER);
	}

	/**
	 * The dialog closes only after a file is chosen; a cancel leaves it open.
	 */
	@Override public void accept() throws IOException
	{
		FileChooser chooser = new FileChooser();
		chooser.setTitle(getTitle());
		if (!chooser.choose(getOwnerWindow())) {
			return;
		}

		closeDialog();
		new ArticleLabelImportTask(owner, chooser.getFile().getPath());
	}

}
