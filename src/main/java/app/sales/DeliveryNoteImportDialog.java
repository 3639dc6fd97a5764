/*
 * Collects a supplier, warehouse and family, plus CSV format and options, for importing purchase
 * delivery notes, and starts a DeliveryNoteImportTask on a chosen file. The constructor creates
 * every field first, then binds lookups and defaults, then lays out three panels. The task later
 * reads these fields directly from this dialog through its window.
 */
package app.sales;

import java.awt.BorderLayout;
import java.sql.SQLException;

class DeliveryNoteImportDialog extends BaseDialog {

    /**
     * Declares SQLException because the task constructor reports file-opening failures as
     * SQLException.
     */
    @Override
    public void accept() throws SQLException {
        FileChooser chooser = new FileChooser();
        chooser.setTitle(getTitle());
        boolean accepted = chooser.choose(getOwnerWindow());
        // A cancelled chooser leaves the dialog open with its values intact.
        if (! accepted) {
            return;
        }
        // The dialog is closed before the task is created, yet the task still reads its values
        // from these fields.
        closeDialog();
        new DeliveryNoteImportTask(owner, chooser.getFile().getPath());
    }

    private void setupDeliveryBindings() {
        // Supplier uses the shared dictionary binding, while warehouse and family use this
        // dialog's own lookups; each pairs a code field with its name field.
        Dictionaries.bind(this, supplierField, supplierName, "PROVEEDORES", "Proveedor");
        addLookup(warehouseField, warehouseName, "ALMACENES", "Almacén");
        addLookup(familyField, familyName, "FAMILIAS", "Familia");
        setLabel(supplierField, "Proveedor");
        setLabel(warehouseField, "Almacén");
        setLabel(familyField, "Familia");
        setDefault(fieldSeparator, ";");
        setDefault(textSeparator, "\"");
        setDefault(decimalComma, ",");
        // Unlike the article import, the date format is editable here and is passed on to the
        // reader.
        setDefault(dateFormat, "dd/MM/yyyy");
    }

    private void buildDeliveryLayout() {
        FormPanel supplierPanel = new FormPanel();
        supplierPanel.setBorder(new PanelBorder());
        supplierPanel.addRow("Proveedor:", supplierField, supplierName);
        supplierPanel.addRow("Almacén:", warehouseField, warehouseName);
        supplierPanel.addRow("Familia:", familyField, familyName);
        FormPanel formatPanel = new FormPanel();
        formatPanel.setBorder(new PanelBorder("Formato CSV"));
        formatPanel.addRow("Separador de campos:", fieldSeparator);
        formatPanel.addRow("Separador de texto:", textSeparator);
        formatPanel.addRow("Coma decimal:", decimalComma);
        formatPanel.addRow("Formato de fecha:", dateFormat);
        FormPanel optionsPanel = new FormPanel();
        optionsPanel.setBorder(new PanelBorder());
        optionsPanel.addRow(checkOnlyCheck);
        optionsPanel.addRow(convertDosCheck);
        optionsPanel.setColumns(2);
        optionsPanel.append("Pulse");
        optionsPanel.append(Icons.ACCEPT);
        optionsPanel.append("y seleccione el fichero de importación.");
        getContentPane().add(supplierPanel, BorderLayout.NORTH);
        getContentPane().add(formatPanel, BorderLayout.CENTER);
        getContentPane().add(optionsPanel, BorderLayout.SOUTH);
    }

    final DeliveryNoteImportWindow owner;
    TextField supplierField;
    private TextField supplierName;
    TextField warehouseField;
    private TextField warehouseName;
    TextField familyField;
    private TextField familyName;
    TextField fieldSeparator;
    TextField textSeparator;
    TextField decimalComma;
    TextField dateFormat;
    CheckBox convertDosCheck;
    CheckBox checkOnlyCheck;

    DeliveryNoteImportDialog(DeliveryNoteImportWindow window) {
        super(window);
        owner = window;
        // The supplier code width comes from the parent module, which is why the window must set
        // parentModule before building this dialog.
        supplierField = new LookupField(owner.parentModule.getGeneralIntValue());
        supplierName = new TextField(40);
        warehouseField = new LookupField(3);
        warehouseName = new TextField(40);
        familyField = new TextField(10);
        familyName = new TextField(30);
        fieldSeparator = new TextField(1);
        textSeparator = new TextField(1);
        decimalComma = new TextField(1);
        dateFormat = new TextField(10);
        convertDosCheck = new CheckBox("Convertir caracteres de DOS");
        checkOnlyCheck = new CheckBox("Sólo comprobar importación");
        // Bindings and layout run after all fields exist because both refer to them.
        setupDeliveryBindings();
        buildDeliveryLayout();
    }

}
