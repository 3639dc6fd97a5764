/*
 * Collects order header data (supplier, date, series, reference, family and warehouse) plus CSV
 * format and options, and starts a PurchaseOrderImportTask on a chosen file. The constructor
 * creates all fields, binds lookups and defaults, then lays out three panels. Unlike the
 * delivery-note dialog, accept does not close the dialog. The task closes it after an import that
 * is kept.
 */
package app.sales;

import java.awt.BorderLayout;
import java.sql.SQLException;

import lib.util.XDate;

class PurchaseOrderImportDialog extends BaseDialog {

    @Override
    public void accept() throws SQLException {
        FileChooser chooser = new FileChooser();
        chooser.setTitle(getTitle());
        boolean accepted = chooser.choose(getOwnerWindow());
        if (! accepted) {
            return;
        }
        // The dialog stays open here, so a failed, stopped or check-only run leaves the options
        // ready for another try.
        new PurchaseOrderImportTask(owner, chooser.getFile().getPath());
    }

    private void setupOrderBindings() {
        Dictionaries.bind(this, supplierField, supplierName, "PROVEEDORES", "Proveedor");
        // Series codes are looked up in COMPEDSER and entered in a two-column field.
        addLookup(seriesField, seriesName, "COMPEDSER", "Serie");
        addLookup(familyField, familyName, "FAMILIAS", "Familia");
        addLookup(warehouseField, warehouseName, "ALMACENES", "Almacén");
        setLabel(supplierField, "Proveedor");
        // The order date defaults to the current date.
        setDefault(orderDate, XDate.CURRENT);
        setLabel(seriesField, "Serie");
        setLabel(familyField, "Familia");
        setLabel(warehouseField, "Almacén");
        setDefault(fieldSeparator, ";");
        setDefault(textSeparator, "\"");
        setDefault(decimalComma, ",");
        // Separator and date-format defaults match the delivery-note dialog; only the first
        // character of each separator is used by the task.
        setDefault(dateFormat, "dd/MM/yyyy");
    }

    private void buildOrderLayout() {
        FormPanel headerPanel = new FormPanel();
        headerPanel.setBorder(new PanelBorder());
        headerPanel.addRow("Proveedor:", supplierField, supplierName);
        headerPanel.addRow("Fecha pedido:", orderDate);
        headerPanel.addRow("Serie:", seriesField, seriesName);
        headerPanel.addRow("Referencia:", referenceField);
        headerPanel.addRow("Familia:", familyField, familyName);
        headerPanel.addRow("Almacén:", warehouseField, warehouseName);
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
        getContentPane().add(headerPanel, BorderLayout.NORTH);
        getContentPane().add(formatPanel, BorderLayout.CENTER);
        getContentPane().add(optionsPanel, BorderLayout.SOUTH);
    }

    final PurchaseOrderImportWindow owner;
    TextField supplierField;
    private TextField supplierName;
    TextField orderDate;
    TextField seriesField;
    private TextField seriesName;
    TextField referenceField;
    TextField familyField;
    private TextField familyName;
    TextField warehouseField;
    private TextField warehouseName;
    TextField fieldSeparator;
    TextField textSeparator;
    TextField decimalComma;
    TextField dateFormat;
    CheckBox convertDosCheck;
    CheckBox checkOnlyCheck;

    PurchaseOrderImportDialog(PurchaseOrderImportWindow window) {
        super(window);
        owner = window;
        // The supplier code width depends on the parent module, which the window sets before
        // creating this dialog.
        supplierField = new LookupField(owner.parentModule.getLevelLimit());
        supplierName = new TextField(40);
        orderDate = new DateField();
        seriesField = new TextField(2);
        seriesName = new TextField(30);
        referenceField = new TextField(30);
        familyField = new TextField(10);
        familyName = new TextField(30);
        warehouseField = new LookupField(3);
        warehouseName = new TextField(40);
        fieldSeparator = new TextField(1);
        textSeparator = new TextField(1);
        decimalComma = new TextField(1);
        dateFormat = new TextField(10);
        convertDosCheck = new CheckBox("Convertir caracteres de DOS");
        checkOnlyCheck = new CheckBox("Sólo comprobar importación");
        setupOrderBindings();
        buildOrderLayout();
    }

}
