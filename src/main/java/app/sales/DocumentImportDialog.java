/*
 * Options dialog for the journal document import. It collects the CSV separator, quote and decimal
 * comma characters, a date format, and a DOS-character conversion flag. On accept it asks for a
 * file and starts a DocumentImportTask on it. DocumentImportTask reads these package-visible
 * fields through owner.columnHelper.
 */
package app.sales;

import java.io.IOException;

class DocumentImportDialog extends BaseDialog {
    TextField separatorField;

    TextField quoteField;

    TextField decimalField;

    TextField dateFormatField;

    CheckBox dosConvertCheck;

    final JournalImport owner;

    DocumentImportDialog(JournalImport owner) {
        super(owner);
        this.separatorField = new TextField(1);
        this.quoteField = new TextField(1);
        this.decimalField = new TextField(1);
        this.dateFormatField = new TextField(10);
        this.dosConvertCheck = new CheckBox("Convertir caracteres de DOS");
        this.owner = owner;
        setDefault(this.separatorField, ";");
        setDefault(this.quoteField, "\"");
        setDefault(this.decimalField, ",");
        // Unlike the one-character fields, the date format is passed whole to the CSV reader as a
        // pattern string.
        setDefault(this.dateFormatField, "dd/MM/yyyy");
        FormPanel formpanel = new FormPanel();
        formpanel.setBorder(new PanelBorder("Formato CSV"));
        formpanel.addRow("Separador de campos:", this.separatorField);
        formpanel.addRow("Separador de texto:", this.quoteField);
        formpanel.addRow("Coma decimal:", this.decimalField);
        formpanel.addRow("Formato de fecha:", this.dateFormatField);
        FormPanel formpanel1 = new FormPanel();
        formpanel1.setBorder(new PanelBorder());
        formpanel1.addRow(this.dosConvertCheck);
        formpanel1.addGap(2);
        formpanel1.append("Pulse");
        formpanel1.append(Icons.ACCEPT);
        formpanel1.append("y seleccione el fichero de importaci\u00f3n.");
        getContentPane().add(formpanel, "North");
        getContentPane().add(formpanel1, "Center");
    }

    @Override
    public void accept() throws IOException {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle(getTitle());
        // If no file is chosen, the dialog stays open and no task is created.
        if (!fileChooser.choose(getOwnerWindow()))
            return;
        closeDialog();
        new DocumentImportTask(this.owner, fileChooser.getFile().getPath());
    }
}
