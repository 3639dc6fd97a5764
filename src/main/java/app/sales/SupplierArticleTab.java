/*
 * Master form over ARTICULOS for the supplier-reference window. It lets the user browse and search
 * articles by code and name, without inserting or deleting any. It exposes each article's gross
 * cost to the supplier price panel. buildLayout places its small form at the top and the window's
 * price panel below, so the price panel must exist before it runs.
 */
package app.sales;

import javax.swing.JComponent;

class SupplierArticleTab extends BaseForm {
    private TextField codeField;
    private TextField nameField;
    lib.util.ValueHolder grossCostField;
    final SupplierReferenceWindow parent;

    SupplierArticleTab(SupplierReferenceWindow parent) {
        super(parent, "ARTICULOS", "Tarifas de proveedores por artículo");
        this.codeField = new TextField(15);
        this.nameField = new TextField(45);
        this.grossCostField = new lib.util.ValueHolder();

        this.parent = parent;
        // Articles are only browsed here. Insert and delete are disabled, so ARTICULOS rows are
        // not created or removed from this tab.
        this.setInsertEnabled(false);
        this.setDeleteEnabled(false);

        DataRow row = getRow();
        row.bind("CODIGO", this.codeField);
        row.bind("NOMBRE", this.nameField);
        // Gross cost is package-visible because the price panel copies it into the price when a
        // new supplier is chosen.
        row.bind("COSTEBRUTO", this.grossCostField);

        this.setKeyColumns("CODIGO");
        // The name field also filters the records.
        this.getFilter().addField("NOMBRE", this.nameField);
        this.setSearchFields("CODIGO,NOMBRE");
    }

    final void buildLayout() {
        FormPanel form = new FormPanel();
        form.setBorder(new PanelBorder());
        form.addRow("Artículo:", this.codeField);
        form.addRow("  Nombre:", this.nameField);
        form.append(Icons.DEFAULT);
        this.parent.registerLastFields(new JComponent[]{this.nameField});

        this.getContentPanel().add(form, "North");
        // This embeds the detail panel, which reads parent.priceTab and so fails if the price
        // panel has not been created yet.
        this.getContentPanel().add(this.parent.priceTab.buildPanel(), "Center");
    }
}
