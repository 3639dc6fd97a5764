/*
 * Options dialog for the account import. It collects the CSV format characters (field separator,
 * text quote and decimal comma) and four check boxes. On accept it asks for a file and hands the
 * file's path to a new AccountImportTask. The fields are package-visible because AccountImportTask
 * reads them in its constructor through the owner window's optionsPanel, so they must still hold
 * the user's choices when the task is built.
 */
package app.sales;

import java.io.IOException;

class AccountImportPanel extends BaseDialog {
    TextField separatorField;
    TextField quoteField;
    TextField decimalField;
    CheckBox onlyCheckCheck;
    CheckBox noUpdateNamesCheck;
    CheckBox convertDosCheck;
    CheckBox autoCreateParentsCheck;

    final AccountImportWindow owner;

    AccountImportPanel(AccountImportWindow owner) {
        super(owner);
        this.separatorField = new TextField(1);
        this.quoteField = new TextField(1);
        this.decimalField = new TextField(1);
        this.onlyCheckCheck = new CheckBox("S\u00f3lo comprobar importaci\u00f3n");
        this.noUpdateNamesCheck = new CheckBox("No actualizar nombres de las cuentas");
        this.convertDosCheck = new CheckBox("Convertir caracteres de DOS");
        this.autoCreateParentsCheck = new CheckBox("Alta autom\u00e1tica de niveles superiores");
        this.owner = owner;
        // Each format field is one character wide, and the task uses only its first character, so
        // these defaults become the reader's separator, quote and decimal comma.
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
        formpanel2.addRow(this.onlyCheckCheck);
        formpanel2.addRow(this.noUpdateNamesCheck);
        formpanel2.addRow(this.autoCreateParentsCheck);
        formpanel2.addRow(this.convertDosCheck);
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
        // A cancelled file choice leaves the dialog open with no task. Otherwise the dialog closes
        // first, and the task constructor then reads the options that are still held in these
        // fields.
        if (!fileChooser.choose(getOwnerWindow()))
            return;
        closeDialog();
        new AccountImportTask(this.owner, fileChooser.getFile().getPath());
    }
}
