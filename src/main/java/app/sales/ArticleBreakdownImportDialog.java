/*
 * Dialog for importing article breakdowns: it holds the field, text and decimal separators, each
 * defaulting to one character, and on accept asks for a file. The task reads these fields through
 * the owner's dialog field, so they are package-visible.
 */
package app.sales;

import java.awt.BorderLayout;
import java.io.IOException;

class ArticleBreakdownImportDialog extends BaseDialog
{
	final ArticleBreakdownImportAction owner;
	TextField fieldSeparator = new TextField(1);
	TextField textSeparator = new TextField(1);
	TextField decimalComma = new TextField(1);

	ArticleBreakdownImportDialog(ArticleBreakdownImportAction owner)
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
		setDefault(decimalComma, ",");
	}

	private void buildLayout()
	{
		FormPanel p = new FormPanel();
		p.setBorder(new PanelBorder("Formato CSV"));
		p.addRow("Separador de campos:", fieldSeparator);
		p.addRow("Separador de texto:", textSeparator);
		p.addRow("Coma decimal:", decimalComma);

		FormPanel cfg = new FormPanel();
		cfg.setBorder(new PanelBorder());
		cfg.addGap(2);
		cfg.append("Pulse");
		cfg.append(Icons.EXECUTE);
		cfg.append("y seleccione el fichero de importaci\u00f3n.    ");

		getContentPane().add(p, BorderLayout.NORTH);
		getContentPane().add(cfg, BorderLayout.CENTER);
	}

	/**
	 * A cancelled chooser keeps the dialog open; otherwise the dialog closes and the task receives
	 * the File itself rather than its path.
	 */
	@Override public void accept() throws IOException
	{
		FileChooser chooser = new FileChooser();
		chooser.setTitle(getTitle());
		if (!chooser.choose(getOwnerWindow())) {
			return;
		}

		closeDialog();
		new ArticleBreakdownImportTask(owner, chooser.getFile());
	}

}
