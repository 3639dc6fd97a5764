/*
 * Options dialog for the accounting inventory import. It gathers the CSV separator, quote and
 * decimal characters, plus flags for DOS-character conversion and for clearing the current
 * inventory. On accept it asks for a file and starts an InventoryImportTask. The task constructor
 * reads these package-visible fields through the owner window's optionsPanel.
 */
package app.sales;

import java.io.IOException;

class InventoryImportPanel extends BaseDialog {
    TextField separatorField;
    TextField quoteField;
    TextField decimalField;
    CheckBox convertDosCheck;
    CheckBox clearInventoryCheck;
    final InventoryImportWindow owner;

    InventoryImportPanel(InventoryImportWindow owner) {
        super(owner);
        this.separatorField = new TextField(1);
        this.quoteField = new TextField(1);
        this.decimalField = new TextField(1);
        this.convertDosCheck = new CheckBox("Convertir caracteres de DOS");
        // When checked, the task deletes every INVENCAB row, after taking its exclusive table
        // locks and before importing.
        this.clearInventoryCheck = new CheckBox("Borrar el inventario contable actual");
        this.owner = owner;
        setDefault(this.separatorField, ";");
        setDefault(this.quoteField, "\"");
        setDefault(this.decimalField, ",");
        FormPanel formpanel1 = new FormPanel();
        formpanel1.setBorder(new PanelBorder("Formato CSV"));
        formpanel1.addRow("Separador de campos:", this.separatorField);
        formpanel1.addRow("Separador de texto:", this.quoteField);
        formpanel1.addRow("Coma decimal:", this.decimalField);
        FormPanel formpanel2 = new FormPanel();
        formpanel2.setBorder(new PanelBorder());
        formpanel2.addRow(this.convertDosCheck);
        formpanel2.addRow(this.clearInventoryCheck);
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
        // A cancelled choice returns without closing; otherwise the dialog closes before the task
        // is built.
        if (!fileChooser.choose(getOwnerWindow()))
            return;
        closeDialog();
        new InventoryImportTask(this.owner, fileChooser.getFile().getPath());
    }
}
