/*
 * Shows the options of a CSV import, with the format fields preset to ";", a double quote, "," and
 * dd/MM/yyyy, and two check boxes. Accepting asks for a file, then closes the dialog and starts an
 * AmortizationImportTask for the owning panel and that file's path.
 */
package app.sales;

import java.io.IOException;

/** The options of a CSV import (ImportOptionsPanel): the format of the file and whether it is only checked. */
class Form extends BaseDialog {

    final TextField separatorField = new TextField(1);
    final TextField quoteField = new TextField(1);
    final TextField decimalField = new TextField(1);
    final TextField dateFormatField = new TextField(10);
    final CheckBox dosConvertCheck = new CheckBox("Convertir caracteres de DOS");
    final CheckBox checkOnlyCheck = new CheckBox("Comprobar el fichero sin importarlo");
    /**
     * Kept so that accept can hand the owning panel to the import task.
     */
    final ImportOptionsPanel panel;

    Form(ImportOptionsPanel owner) {
	super(owner);
	panel = owner;
	setDefault(separatorField, ";");
	setDefault(quoteField, "\"");
	setDefault(decimalField, ",");
	setDefault(dateFormatField, "dd/MM/yyyy");
	FormPanel format = new FormPanel();
	format.setBorder(new PanelBorder("Formato CSV"));
	format.addRow("Separador de campos:", separatorField);
	format.addRow("Separador de texto:", quoteField);
	format.addRow("Coma decimal:", decimalField);
	format.addRow("Formato de fecha:", dateFormatField);
	FormPanel options = new FormPanel();
	options.setBorder(new PanelBorder());
	options.addRow(dosConvertCheck);
	options.addRow(checkOnlyCheck);
	getContentPane().add(format, "North");
	getContentPane().add(options, "Center");
    }

    @Override
    public void accept() throws IOException {
	FileChooser chooser = new FileChooser();
	chooser.setTitle(getTitle());
	// If the user cancels the file chooser, the dialog stays open with its options intact.
	if (!chooser.choose(getOwnerWindow())) return;
	closeDialog();
	new AmortizationImportTask(panel, chooser.getFile().getPath());
    }
}
