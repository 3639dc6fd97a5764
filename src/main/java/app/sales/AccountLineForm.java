/*
 * Edits the lines of one account in table INVENLIN as a detail of the parent window's header, with
 * a grid above a small form for name, quantity and price. Each insert, update and delete of a line
 * also moves the header's TOTAL by the change in that line's amount. The amount is quantity times
 * price, rounded half up to two decimals. The total is updated both in the INVENCAB row and in the
 * header's on-screen total field.
 */
package app.sales;

import java.awt.BorderLayout;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.SocketException;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.swing.JComponent;
import javax.swing.JPanel;

import lombok.SneakyThrows;

/**
 * Ventana de edición de las líneas de una cuenta.
 */
@SuppressWarnings("serial")
class AccountLineForm extends FormBase {
	
	private TextField nameField = new TextField(50);
	private DecimalField quantityField = new DecimalField(9, 2);
	private DecimalField priceField = new DecimalField(7);

	final InventoryWindow parent;
	
	AccountLineForm(InventoryWindow parent) {	
		super(parent, "INVENLIN", "Líneas");		
		this.parent = parent;
		DataRow f = getRow();
		f.addColumn("CUENTA");
		f.addColumn("LINEA");
		f.bind("NOMBRE", nameField);
		f.bind("CANTIDAD", quantityField);
		f.bind("PRECIO", priceField);
		// A line is keyed by account plus line number; CUENTA and LINEA are columns of the row but
		// have no editing field here.
		setKeyColumns("CUENTA,LINEA");
		setMaster(parent.header);
		CobrosTable t = createTable(7);
		t.addColumn("NOMBRE", "Nombre", 32, "CUENTA,NOMBRE,LINEA");
		t.addDecimalColumn("CANTIDAD", "Cantidad", 9, 2);
		t.addColumn("PRECIO", "Precio", 7);
		setDefault(quantityField, Amounts.ZERO);
		setDefault(priceField, Amounts.ZERO);
		setLabel(nameField, "Nombre");
		setLabel(quantityField, "Cantidad");
		setLabel(priceField, "Precio");
	}
	
	final JComponent createPanel() {
		FormPanel panel = new FormPanel();
		panel.setBorder(new PanelBorder());
		panel.addRow("Nombre:", nameField);
		panel.addRow("Cantidad:", quantityField);
		panel.append("  Precio:");
		panel.append(priceField);
		panel.append(Icons.AMOUNT);
		parent.registerFields(new JComponent[] {priceField});
		JPanel contPanel = new JPanel(new BorderLayout());
		contPanel.add(getTable(), BorderLayout.CENTER);
		contPanel.add(panel, BorderLayout.SOUTH);		
		return contPanel;
	}

	@Override
	public void updateRecord() throws ValidationException, EOFException, FileNotFoundException,
			InterruptedIOException, SocketException, SQLException {
		// The base update runs first, so if it throws, the total is left untouched. The adjustment
		// is the new amount minus the original: quantity 2.00 at price 10 gives 20.00, the
		// original 1.50 at 10 gave 15.00, so 5.00 is added to TOTAL.
		super.updateRecord();
		DataRow line = getRow();
		DataRow old = getOriginalRow();	
		BigDecimal amount = 
			line.getDecimal("CANTIDAD").multiply(line.getDecimal("PRECIO")).setScale(2, RoundingMode.HALF_UP);
		BigDecimal amountOld = 
			old.getDecimal("CANTIDAD").multiply(old.getDecimal("PRECIO")).setScale(2, RoundingMode.HALF_UP);
		BigDecimal delta = amount.subtract(amountOld);
		updateInvoiceTotal(delta);
	}
	
	
	@Override
	public void insertRecord() throws EOFException, FileNotFoundException, 
			InterruptedIOException, SocketException, SQLException {
		super.insertRecord();
		DataRow line = getRow();
		BigDecimal amount = line.getDecimal("CANTIDAD").multiply(line.getDecimal("PRECIO"))
													.setScale(2, RoundingMode.HALF_UP);
		updateInvoiceTotal(amount);
	}
	

	@Override
	public void deleteRecord() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, SocketException {
		super.deleteRecord();
		DataRow line = getRow();		
		BigDecimal amount = line.getDecimal("CANTIDAD").multiply(line.getDecimal("PRECIO"))
																.setScale(2, RoundingMode.HALF_UP);
		// The amount is read from the current row after the base delete has run and then
		// subtracted, so removing a line of 3.00 at price 4 lowers the total by 12.00.
		updateInvoiceTotal(amount.negate());
	}
	

	@SneakyThrows
	private void updateInvoiceTotal(BigDecimal delta) {
		// Adds delta to the header row's TOTAL in the database first, then to the header total
		// field, so both stay in step. If no INVENCAB row matches the account, the field is left
		// alone and an SQLException is raised, passed through unchecked by SneakyThrows.
		try (PreparedStatement ps = getConnection().prepareStatement(
									"UPDATE INVENCAB SET TOTAL=TOTAL+? WHERE CUENTA=?")) {
			ps.setObject(1, delta);
			ps.setObject(2, parent.header.account.getObject());
			if ((ps.executeUpdate() != 0)) {
				parent.header.total.setObject(
				(Object) parent.header.total.getDecimal().add(delta));
			}
			else {
				throw new SQLException("No se ha podido actualizar el total");
			}
		}
	}

}
