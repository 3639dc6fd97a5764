/*
 * Collects the CSV format for an adjustments import, then lets the user pick a file and starts the
 * import task. Each separator field is one character wide and gets a one-character default.
 */
package app.sales;

import java.awt.BorderLayout;
import java.io.IOException;

class AdjustmentsImportDialog extends BaseDialog
{
	final WarehouseSettingsImportJob owner;
	TextField fieldSeparator = new TextField(1);
	TextField textSeparator = new TextField(1);
	TextField decimalComma = new TextField(1);
	CheckBox convertDosCheck = new CheckBox("Convertir los caracteres de DOS");

	AdjustmentsImportDialog(WarehouseSettingsImportJob owner)
	{
		super(owner);
		this.owner = owner;

		initFields();
		buildLayout();
	}

	/**
	 * Defaults: ';' between fields, '"' around text and ',' as the decimal mark.
	 */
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
		cfg.append(convertDosCheck);
		cfg.addGap(2);
		cfg.append("Pulse");
		cfg.append(Icons.EXECUTE);
		cfg.append("y seleccione el fichero de importaci\u00f3n.");

		getContentPane().add(p, BorderLayout.NORTH);
		getContentPane().add(cfg, BorderLayout.CENTER);
	}

	/**
	 * If the chooser is cancelled the dialog stays open; otherwise it is closed before the task is
	 * created with the chosen file's path.
	 */
	@Override public void accept() throws IOException
	{
		FileChooser chooser = new FileChooser();
		chooser.setTitle(getTitle());
		if (!chooser.choose(getOwnerWindow())) {
			return;
		}

		closeDialog();
		new AdjustmentsImportTask(owner, chooser.getFile().getPath());
	}

}
