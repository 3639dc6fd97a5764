/*
 * Two-step dialog for grouping a customer's pending collections. The user picks a customer, and
 * the first accept loads that customer's COBROS rows with SITUACION 0 into a checkable table. A
 * second accept starts a GroupingTask once at least two rows are checked. The customer field's
 * enabled state marks the step: enabled means choosing a customer, disabled means rows are loaded.
 * Checking rows recomputes the total, selecting a row shows its management contact in read-only
 * fields, and a close request during step two returns to step one instead of closing.
 */
package app.sales;

import java.awt.BorderLayout;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.SocketException;
import java.sql.SQLException;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JPanel;

import lib.util.ValueHolder;

class CustomerCollectionsDialog extends BaseDialog {
    TextField clienteField;
    private TextField clienteDescripcion;
    /**
     * Filled by the CLIENTES lookup keyed on CODIGO. The validator expects an Integer here and
     * accepts only the value 1.
     */
    private ValueHolder monedaField;
    CobrosTable cobrosTable;
    DecimalField totalField;
    TextField gestionTipoField;
    private TextField gestionCodigoField;
    private TextField gestionNombreField;
    /**
     * Created on the first grouping accept and reused by every later one.
     */
    private GroupingTask cobrarTask;
    final PendingCollectionsGrouping owner;

    CustomerCollectionsDialog(PendingCollectionsGrouping owner) {
        super(owner);
        this.owner = owner;
        this.clienteField = new LookupField(owner.exercise.getLevelLimit());
        this.clienteDescripcion = new TextField(40);
        this.monedaField = new ValueHolder();
        this.totalField = new DecimalField(9, 2);
        this.gestionCodigoField = new LookupField(owner.exercise.getLevelLimit());
        this.gestionNombreField = new TextField(40);
        setResizable(true);
        setSelectionEnabled(true);
        // The order matters: initGestionFields creates gestionTipoField and initCobrosTable
        // creates the table, and initLayout places both, so both must run before it.
        initGestionFields();
        initCustomerSection();
        initCobrosTable();
        initLayout();
    }

    private void initGestionFields() {
        this.gestionTipoField = new PaymentMethodField(this, 9);
        this.gestionTipoField.setEnabled(false);
        this.gestionCodigoField.setEnabled(false);
        this.gestionNombreField.setEnabled(false);
        this.totalField.setEnabled(false);
    }

    private void initCustomerSection() {
        getParams().bind("CLIENTE", this.clienteField);
        Dictionaries.bind(this, this.clienteField, this.clienteDescripcion, "CLIENTES", "Cliente");
        DataRow datarow = new DataRow();
        datarow.bind("CODIGO", this.clienteField);
        datarow.bind("MONEDA", this.monedaField);
        addLookup("CODIGO", datarow, "CLIENTES");
        setRequired(this.clienteField, "Cliente");
        // Fails with the no-currency message unless the looked-up value is the Integer 1. A null
        // value, as before any lookup has filled it, fails too.
        addValidator(() -> {
            Integer integer = (Integer) this.monedaField.getObject();
            if (integer != null && integer.intValue() == 1)
                return;
            throw new SQLException("El cliente seleccionado no tiene moneda contable.");
        });
    }

    private void initCobrosTable() {
        this.cobrosTable = new CobrosTable(7, getConnection(), "COBROS", "CODIGO", 2, true);
        this.cobrosTable.setVisibleRows(6);
        this.cobrosTable.addColumn("FECHAVEN", " Vencimiento ", "SITUACION,CLIENTE,FECHAVEN,CODIGO");
        this.cobrosTable.addColumn("DOCUMENTO", "Documento", 20);
        this.cobrosTable.addColumn("FORMAPAGO", "", 2);
        this.cobrosTable.addJoin("FORMAPAGO", "CODIGO", "FORMASPAGO F");
        this.cobrosTable.addColumn("F.NOMBRE", "Forma de pago", 19);
        this.cobrosTable.addDecimalColumn("IMPORTE", "Importe", 9, 2);
        this.cobrosTable.addHiddenColumn("IMPAGADO");
        this.cobrosTable.addHiddenColumn("IMPAGASTO");
        // Marks unpaid rows: empty when IMPAGADO is null, G when IMPAGASTO is true, and X
        // otherwise. Both source columns are loaded hidden so this lambda can read them.
        this.cobrosTable.addComputedColumn("I", 1, row -> row.isNull("IMPAGADO") ? "" : (row.getBoolean("IMPAGASTO") ? "G" : "X"));
        this.cobrosTable.addHiddenColumn("GESTIPO");
        this.cobrosTable.addHiddenColumn("GESCODIGO");
        // Two-column join to CONTACTOS, aliased G, which supplies G.NOMBREF shown in the
        // management name field when a row is selected.
        this.cobrosTable.addJoin("GESTIPO,GESCODIGO", "TIPO,CODIGO", "CONTACTOS G");
        this.cobrosTable.addHiddenColumn("G.NOMBREF");
        this.cobrosTable.build();
        // Row selection fills the management fields, and each check change recomputes the total
        // from the checked rows.
        this.cobrosTable.onRowSelected(this::onCobroSelected);
        this.cobrosTable.setCheckListener(this::updateTotal);
    }

    private void initLayout() {
        FormPanel formpanel1 = new FormPanel();
        formpanel1.setBorder(new PanelBorder());
        formpanel1.addRow("Cliente:", this.clienteField, this.clienteDescripcion);
        formpanel1.append(Icons.ACCEPT);
        registerFields(new JComponent[] { this.clienteField });
        FormPanel grouppanel = new FormPanel();
        grouppanel.setBorder(new PanelBorder());
        grouppanel.addRow("Gesti\u00f3n:", this.gestionTipoField, this.gestionCodigoField, this.gestionNombreField);
        grouppanel.newRow();
        grouppanel.addRow("Total:", this.totalField);
        JPanel jpanel = new JPanel(new BorderLayout());
        jpanel.add(formpanel1, "North");
        jpanel.add(this.cobrosTable, "Center");
        jpanel.add(grouppanel, "South");
        getContentPane().add(jpanel);
    }

    // First step loads the customer's pending collections, second step groups the checked ones
    @Override
    public void accept() throws SQLException {
        if (this.clienteField.isEnabled()) {
            // validateCobros throws before the field is disabled, so a customer with no pending
            // rows stays in step one.
            validateCobros();
            this.clienteField.setEnabled(false);
        } else {
            // Grouping needs at least two checked rows; fewer are rejected as an SQLException
            // message.
            if (this.cobrosTable.getSelectedRows().size() < 2)
                throw new SQLException("Hay que seleccionar al menos 2 cobros.");
            if (this.cobrarTask == null)
                this.cobrarTask = new GroupingTask(this.owner);
            this.cobrarTask.start();
        }
    }

    @Override
    public boolean canClose() {
        // In step one the dialog may close. In step two the form resets to step one and stays
        // open, so a second close request closes it.
        if (this.clienteField.isEnabled())
            return true;
        resetForm();
        return false;
    }

    private void validateCobros() throws SQLException {
        // Filters on SITUACION 0 and the chosen customer and orders by FECHAVEN. The total is
        // zeroed before loading so it starts clean for the new rows.
        DataRow datarow = new DataRow();
        datarow.addColumn("SITUACION");
        datarow.addColumn("CLIENTE");
        datarow.set("SITUACION", "0");
        datarow.set("CLIENTE", this.clienteField.getObject());
        this.totalField.setObject(Amounts.ZERO);
        this.cobrosTable.loadRows("FECHAVEN", datarow);
        if (!this.cobrosTable.hasRows())
            throw new SQLException("El cliente seleccionado no tiene cobros pendientes.");
        this.cobrosTable.requestTableFocus();
    }

    private void onCobroSelected() {
        DataRow datarow = this.cobrosTable.getCurrentRow();
        if (datarow != null) {
            this.gestionTipoField.setObject(datarow.getValue("GESTIPO"));
            this.gestionCodigoField.setObject(datarow.getValue("GESCODIGO"));
            this.gestionNombreField.setObject(datarow.getValue("G.NOMBREF"));
        }
    }

    private void updateTotal() {
        BigDecimal bigdecimal = Amounts.ZERO;
        // Each amount is rounded to 2 decimals HALF_UP before it is added. For example, 10.005 and
        // 5.004 give 10.01 + 5.00 = 15.01.
        for (DataRow datarow : this.cobrosTable.getSelectedRows())
            bigdecimal = bigdecimal.add(datarow.getDecimal("IMPORTE").setScale(2, RoundingMode.HALF_UP));
        this.totalField.setObject((Object) bigdecimal);
    }

    @Override
    public void saveSelection() {
        DataRow datarow = this.cobrosTable.getCurrentRow();
        // With no current row, nothing is stored under COBROS in the owner window.
        if (datarow != null)
            getOwnerWindow().setSelection("COBROS", datarow);
    }

    /**
     * Zeroes the total and reloads the table rows; it is package-visible so code outside this
     * class can refresh the dialog.
     */
    final void refreshTotals() {
        this.totalField.setObject(Amounts.ZERO);
        this.cobrosTable.reload();
    }

    @Override
    public void reset() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, SocketException {
        super.reset();
        resetForm();
    }

    /**
     * Returns to step one by re-enabling and focusing the customer field, emptying the table and
     * clearing the contact fields and total. It does not clear the customer code itself.
     */
    private void resetForm() {
        this.clienteField.setEnabled(true);
        UiUtil.requestFocus(this.clienteField);
        this.cobrosTable.clear();
        this.gestionTipoField.setObject((Object) null);
        this.gestionCodigoField.setObject((Object) null);
        this.gestionNombreField.setObject((Object) null);
        this.totalField.setObject((Object) null);
    }
}
