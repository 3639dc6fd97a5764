/*
 * Header of a warehouse adjustment, the AJUSTES row identified by warehouse and date and saved
 * through FRM_AJUSTES. The warehouse code is looked up in ALMACENES to show its name. Both fields
 * are required and kept, and they are prefilled with warehouse 1 and a new XDate. buildForm places
 * the header above the lines editor, so owner.linesPanel must exist before it runs. cancel removes
 * the stored header row of an existing, writable record, commits and clears the form, and then
 * starts a new record.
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

import lib.util.XDate;

class WarehouseAdjustmentHeader extends BaseForm {


	// ═══════════════════════════════════════════════════
    // Attributes
    // ═══════════════════════════════════════════════════

    TextField warehouseCode = new LookupField(3);
	private TextField warehouseName = new TextField(40);
	private TextField dateField = new DateField();

	final WarehouseAdjustmentWindow owner;


	// ═══════════════════════════════════════════════════
	// Constructors
	// ════════════════════════─══════════════════════════
	
	/**
	 * Constructor.
	 * @param owner the parent window
	 */
	WarehouseAdjustmentHeader(WarehouseAdjustmentWindow owner) {
		super(owner, "AJUSTES", "Ajustes de almacén");
		this.owner = owner;
		setProcedure("FRM_AJUSTES");

        // Configure columns
        DataRow link = getRow();

		link.bind("ALMACEN", warehouseCode);
		link.bind("FECHA", dateField);
		setKeyColumns("ALMACEN,FECHA");
		addIndex("ALMACEN,FECHA");
		
		// Define links
		DataRow rs = new DataRow();

		rs.bind("CODIGO", warehouseCode);
		rs.bind("NOMBRE", warehouseName);
		addLookup("CODIGO", rs, "ALMACENES", "ALMACEN", "Almacén");
		
		// Define validation
		setRequired(warehouseCode, "Almacén");
		setRequired(dateField, "Fecha");
		keepValue(warehouseCode);
		keepValue(dateField);

        // Default values
        warehouseCode.setObject(Integer.valueOf(1));
        dateField.setObject(new XDate());
	}
	
	
	// ═══════════════════════════════════════════════════
    // Methods
    // ════════════════════════─══════════════════════════

    final void buildForm() {
        FormPanel panel = new FormPanel();

        panel.setBorder(new PanelBorder());
        panel.addRow("Almacén:", warehouseCode, warehouseName);
        panel.append("  Fecha:");
        panel.append(dateField);
        panel.append(Icons.SEARCH);
        owner.setSearchable(new JComponent[] { dateField });

        JPanel datosPanel = new JPanel(new BorderLayout());

        datosPanel.add(panel, "North");
        // Reads owner.linesPanel, which WarehouseAdjustmentWindow.build creates before calling
        // buildForm.
        datosPanel.add(owner.linesPanel.buildEditor(), "Center");
		getContentPanel().add(datosPanel);
	}

    // ═══════════════════════════════════════════════════
    // Method overrides
    // ════════════════════════─══════════════════════════

    public void cancel() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, SocketException {
		
		// Delete the stored header row before cancelling; SQL errors are passed on to the caller
        if (!isNewRecord() && !isReadOnly())
			try {
                // runSql runs the delete block; inside it every failure is rethrown unchecked, and
                // a SQLException reaching this level is caught below.
                runSql(() -> {
                    try {
                        Connection con = getConnection();

                        try (PreparedStatement cs = con.prepareStatement("DELETE FROM AJUSTES WHERE ALMACEN=? AND FECHA=?")) {
                            // The counter keeps parameter positions in step with the WHERE clause:
                            // 1 is ALMACEN, 2 is FECHA.
                            int i = 1;
                            cs.setObject(i++, warehouseCode.getObject());
                            cs.setObject(i++, dateField.getObject());
                            cs.executeUpdate();
                            // Commits the delete explicitly on this connection before the form is
                            // cleared.
                            con.commit();
                        }
                    } catch (Throwable ex) {
                        throw sneakyThrow(ex);
                    }
				});
				// Reached only when runSql returns normally, so a failed delete leaves the fields
				// as they were.
				clear();
			}
			catch (SQLException ex) {
				// Rethrows the SQLException unchanged, although cancel does not declare it.
				throw sneakyThrow(ex);
			}
		// Reached for new and read-only records too, and after a successful delete; a delete that
		// throws skips it.
		super.newRecord();
	}

    /**
     * T is inferred as RuntimeException, so checked exceptions pass the compiler and are thrown as
     * the original object.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
