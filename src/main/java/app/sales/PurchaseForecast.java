/*
 * Edits the purchase forecast records of a PurchaseForecastWindow. Fields are bound to a row keyed
 * by CODIGO, and lookups name the article, supplier and client. The current user is filled in
 * read-only, and a rule requires units to be positive. The constructor creates the fields, binds
 * them, and then builds a header and a two-tab body.
 */
package app.sales;

import java.sql.SQLException;

import javax.swing.JComponent;

import lib.util.ValueSource;
import lib.util.XDate;

class PurchaseForecast extends BaseForm {
    private TextField code;
    private TextField article;
    private TextField articleName;
    private DecimalField units;
    private TextField supplier;
    private TextField supplierName;
    private TextField user;
    private TextField date;
    private TextField deliveryDate;
    private TextField client;
    private TextField clientName;
    private TextArea notes;
    final PurchaseForecastWindow parent;

    PurchaseForecast(final PurchaseForecastWindow owner) {
        super(owner, "COMPREVISION", "Previsiones de compra");
        this.code = new LookupField(6);
        this.article = new TextField(15);
        this.articleName = new TextField(45);
        // parent must be assigned at this point, after code and article but before units and
        // supplier, whose constructors read parent.purchaseOrder and parent.forecastData.
        this.parent = owner;
        this.units = new ArticleCodeField(6, this.parent.purchaseOrder, false);
        this.supplier = new LookupField(this.parent.forecastData.getLevelLimit());
        this.supplierName = new TextField(40);
        this.user = new TextField(15);
        // date and deliveryDate are declared as TextField but hold DateField instances.
        this.date = new DateField();
        this.deliveryDate = new DateField();
        this.client = new LookupField(this.parent.forecastData.getLevelLimit());
        this.clientName = new TextField(40);
        this.notes = new TextArea();
        this.setInsertEnabled(true);
        this.bindFields();
        this.buildLayout();
    }

    private void bindFields() {
        final DataRow row = this.getRow();
        row.bind("CODIGO", this.code);
        row.bind("ARTICULO", this.article);
        row.bind("UNIDADES", this.units);
        row.bind("PROVEEDOR", this.supplier);
        row.bind("USUARIO", this.user);
        row.bind("FECHA", this.date);
        row.bind("FENTREGA", this.deliveryDate);
        row.bind("CLIENTE", this.client);
        row.bind("OBSERV", this.notes);
        this.setKeyColumns("CODIGO");
        // The index covers CODIGO, ARTICULO and PROVEEDOR, while only CODIGO is the key.
        this.addIndex("CODIGO,ARTICULO,PROVEEDOR");
        // The article name is fetched from ARTICULOS by the article code, and the lookup is passed
        // ARTICULO and the label Artículo.
        final DataRow mainRow2 = new DataRow();
        mainRow2.bind("CODIGO", this.article);
        mainRow2.bind("NOMBRE", this.articleName);
        this.addLookup("CODIGO", mainRow2, "ARTICULOS", "ARTICULO", "Artículo");
        // The supplier is bound by the column name PROVEEDOR, whereas the client binding below
        // passes the field itself.
        Dictionaries.bind(this, "PROVEEDOR", this.supplierName, "PROVEEDORES", "Proveedor");
        Dictionaries.bind(this, this.client, this.clientName, "CLIENTES", "Cliente");
        // New records default USUARIO to the logged-in user from the context credentials, and the
        // field is then disabled so it cannot be edited.
        this.setDefault((ValueSource) this.user, (Object) getContext().getCredentials().getUser());
        this.setFieldEnabled(this.user, false);
        this.setRequired(this.article, "Artículo");
        this.setDefault(this.date, XDate.CURRENT);
        this.setRequired(this.units, "Unidades");
        // This validator runs alongside the required check and judges by the sign of the decimal
        // value: 0 and -2 fail, while 0.5 passes.
        this.addValidator(this.units, () -> {
            try {
                if (this.units.getDecimal().signum() <= 0) {
                    throw new SQLException("Las unidades deben ser mayores que 0.");
                }
            }
            catch (Throwable caughtException) {
                throw rethrow(caughtException);
            }
        });
    }

    private void buildLayout() {
        final FormPanel northPanel = new FormPanel();
        northPanel.setBorder(new PanelBorder());
        northPanel.addRow("Código:", this.code, "  Usuario:");
        northPanel.append(this.user);
        // Focus goes from code straight to article, skipping the disabled user field.
        UiUtil.setNextFocus(this.code, new JComponent[] { this.article });
        final FormPanel dataPanel = new FormPanel();
        dataPanel.setBorder(new PanelBorder());
        dataPanel.addRow("Artículo:", this.article, this.articleName);
        dataPanel.addGap(4);
        dataPanel.addRow("Unidades:", this.units);
        dataPanel.append("  Fecha:");
        dataPanel.append(this.date);
        dataPanel.append("  Fecha entrega:");
        dataPanel.append(this.deliveryDate);
        dataPanel.addGap(4);
        dataPanel.addRow("Proveedor:", this.supplier, this.supplierName);
        dataPanel.addRow("Cliente:", this.client, this.clientName);
        dataPanel.append(Icons.FILLER);
        // client is the last input on the data tab, so it is registered as the last field.
        this.parent.registerLastFields(new JComponent[] { this.client });
        final TabbedPane tabbedPane = new TabbedPane();
        tabbedPane.addTab("Datos", dataPanel);
        tabbedPane.addTab("Observaciones", this.notes);
        this.getContentPanel().add(northPanel, "North");
        this.getContentPanel().add(tabbedPane, "Center");
    }

    // Rethrows a checked exception from a lambda without declaring it
    private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
        // The erased cast throws the original exception unchanged, and the return type only lets
        // callers write throw rethrow(e).
        throw (T) thrown;
    }
}
