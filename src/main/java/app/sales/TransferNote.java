/*
 * Header form over TRASPASOS for stock transfer notes, keyed by year and number, that saves
 * through FRM_TRASPASOS. The exit and entry warehouses are each looked up in ALMACENES for their
 * names; both are required and they must differ. A new note defaults to the current date, exit
 * warehouse 1 and a year from the session, and the session links year and date. buildLayout embeds
 * the line panel's view. delete follows the inherited delete with a direct header delete.
 */
package app.sales;

import java.awt.BorderLayout;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.swing.JComponent;
import javax.swing.JPanel;

import lib.util.ObjectUtil;
import lib.util.XDate;

public class TransferNote extends BaseForm {
    final TransferNotesWindow module;
    /**
     * year, number, date and both warehouses are package-visible because TransferLine reads them
     * for line defaults and for the serial procedure.
     */
    TextField year = new LookupField(4);
    TextField number = new LookupField(6);
    TextField date = new DateField();
    TextField sourceWarehouse = new LookupField(3);
    private TextField sourceWarehouseName = new TextField(40);
    TextField targetWarehouse = new LookupField(3);
    private TextField targetWarehouseName = new TextField(40);
    private TextArea notes = new TextArea();
    protected TabbedPane tabs = new TabbedPane();

    protected TransferNote(TransferNotesWindow window, boolean state) {
        super(window, "TRASPASOS", "Albaranes de traspaso");
        this.module = window;
        setProcedure("FRM_TRASPASOS");
        if (state) {
            this.initialize();
        }
    }

    protected void defineColumns(DataRow row) {
       row.bind("ANYO", this.year);
       row.bind("NUMERO", this.number);
       row.bind("FECHA", this.date);
       row.bind("ALMENT", this.targetWarehouse);
       row.bind("ALMSAL", this.sourceWarehouse);
       row.bind("OBSERV", this.notes);
    }

    protected void initialize() {
        this.defineColumns(this.getRow());
        this.configureFields();
    }

    protected void configureFields() {
        setKeyColumns("ANYO,NUMERO");
        addIndex("ANYO,NUMERO");
        
        // Each warehouse lookup fills the name field beside its code.
        DataRow sourceRow = new DataRow();
        sourceRow.bind("CODIGO", this.sourceWarehouse);
        sourceRow.bind("NOMBRE", this.sourceWarehouseName);
        addLookup("CODIGO", sourceRow, "ALMACENES", "ALMSAL", "Almacén de salida");
        
        DataRow targetRow = new DataRow();
        targetRow.bind("CODIGO", this.targetWarehouse);
        targetRow.bind("NOMBRE", this.targetWarehouseName);
        addLookup("CODIGO", targetRow, "ALMACENES", "ALMENT", "Almacén de entrada");
        
        // The year default is whatever the session's getDaysSinceOpeningTo computes from today's
        // date.
        this.setDefault(this.year, this.module.session.getDaysSinceOpeningTo(new XDate()));
        setDefault(this.date, XDate.CURRENT);
        setRequired(this.targetWarehouse, "Almacén de entrada");
        setRequired(this.sourceWarehouse, "Almacén de salida");
        setDefault(this.sourceWarehouse, 1);
        this.module.session.linkYearToDate(this, year, date);
        
        // The check sits on the entry warehouse only. For example, exit 1 with entry 1 is rejected
        // with an SQLException, while exit 1 with entry 2 passes.
        addValidator(this.targetWarehouse, () -> {
            if (ObjectUtil.equal(targetWarehouse.getObject(), sourceWarehouse.getObject())) {
                throw new SQLException("Los almacenes de entrada y salida deben ser distintos");
            }
        });
    }

    protected FormPanel buildHeaderPanel(boolean userMode) {
        FormPanel form = new FormPanel();
        form.setBorder(new PanelBorder());
        form.addRow("Año:", this.year);
        form.append(" Número:");
        form.addRow(this.number);
        form.append(" Fecha:");
        form.addRow(this.date);
        form.addRow("Almacén de salida:", this.sourceWarehouse, this.sourceWarehouseName);
        form.addRow("Almacén de entrada:", this.targetWarehouse, this.targetWarehouseName);
        if (userMode) {
            form.append(Icons.HINT);
            this.module.registerFields(new JComponent[]{this.targetWarehouse});
		}
        return form;
    }

    protected void buildLayout() {
        // tabs is replaced on each call, and module.detailPanel must already exist because its
        // view is built here.
        this.tabs = new TabbedPane();
        this.tabs.addTab("Líneas", this.module.detailPanel.buildTabbedView());
        this.tabs.addTab("Observaciones", this.notes);
        JPanel p = new JPanel(new BorderLayout());
        p.add(this.buildHeaderPanel(true), "North");
        p.add(this.tabs, "Center");
        this.getContentPanel().add(p);
    }

    @Override
    public void delete() throws SQLException, EOFException, FileNotFoundException, InterruptedIOException, SocketException {
        // Borrar deletes through FRM_TRASPASOS (TransferOrder.delete: the lines, each giving its stock back, then the
        // header) and leaves the form on a new record, which skips the explicit DELETE below.
        super.delete();
        // The explicit delete runs only while the form still holds a saved record it may change. A
        // form on a new record or in read-only mode skips it.
        if (!this.isNewRecord() && !this.isReadOnly()) {
            try {
                // The header row is deleted by key and committed on the form's connection. If the
                // statement fails, resetForm is skipped.
                this.runSql(() -> {
                    Connection con = this.getConnection();
                    try (PreparedStatement stm = con.prepareStatement("DELETE FROM TRASPASOS WHERE ANYO=? AND NUMERO=?")) {
                        stm.setObject(1, year.getObject());
                        stm.setObject(2, number.getObject());
                        stm.executeUpdate();
                        con.commit();
                    }
                });
                // The form is cleared only after the delete and the commit finished without an
                // exception.
                this.clear();
            } catch (SQLException e) {
                throw e;
            }
        }
    }

}
