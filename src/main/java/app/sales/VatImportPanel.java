/*
 * Options dialog for the VAT import. It collects the CSV separator, quote and decimal characters,
 * a date format, and check-only and DOS-conversion flags. On accept it asks for a file, closes
 * itself, and creates an IvaImportTask for the owner VatImportWindow and the chosen path. The
 * fields are package-visible so that code holding the owner's optionsPanel can read the user's
 * choices.
 */
package app.sales;

import java.io.IOException;

class VatImportPanel extends BaseDialog {
    TextField separatorField;
    TextField quoteField;
    TextField decimalField;
    TextField dateFormatField;
    CheckBox dosConvertCheck;
    CheckBox onlyCheck;
    final VatImportWindow owner;

    VatImportPanel(VatImportWindow owner) {
        super(owner);
        this.separatorField = new TextField(1);
        this.quoteField = new TextField(1);
        this.decimalField = new TextField(1);
        this.dateFormatField = new TextField(10);
        this.dosConvertCheck = new CheckBox("Convertir caracteres de DOS");
        this.onlyCheck = new CheckBox("S\u00f3lo comprobar importaci\u00f3n");
        this.owner = owner;
        setDefault(this.separatorField, ";");
        setDefault(this.quoteField, "\"");
        setDefault(this.decimalField, ",");
        // The date format is kept as a whole pattern string, while the other three fields are one
        // character wide.
        setDefault(this.dateFormatField, "dd/MM/yyyy");
        FormPanel formpanel1 = new FormPanel();
        formpanel1.setBorder(new PanelBorder("Formato CSV"));
        formpanel1.addRow("Separador de campos:", this.separatorField);
        formpanel1.addRow("Separador de texto:", this.quoteField);
        formpanel1.addRow("Coma decimal:", this.decimalField);
        formpanel1.addRow("Formato de fecha:", this.dateFormatField);
        FormPanel formpanel2 = new FormPanel();
        formpanel2.setBorder(new PanelBorder());
        formpanel2.addRow(this.onlyCheck);
        formpanel2.addRow(this.dosConvertCheck);
        formpanel2.addGap(2);
        formpanel2.append("Pulse");
        formpanel2.append(Icons.ACCEPT);
        formpanel2.append("y seleccione el fichero de importaci\u00f3n.");
        getContentPane().add(formpanel1, "North");
        getContentPane().add(formpanel2, "Center");
    }

    @Override
    public void accept() throws IOException {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle(getTitle());
        // If the file choice is cancelled, the dialog stays open and no task is created.
        if (!fileChooser.choose(getOwnerWindow()))
            return;
        closeDialog();
        new IvaImportTask(this.owner, fileChooser.getFile().getPath());
    }
}
