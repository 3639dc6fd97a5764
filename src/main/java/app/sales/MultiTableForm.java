package app.sales;

import bd4.jdbc.SQLRow;

import java.sql.SQLException;

import lib.util.XArray;
import lib.util.XMap;

/**
 * Edits a record kept in two tables: the form's own table (CLIENTES, PROVEEDORES...), keyed by
 * CODIGO, and its contact data in CONTACTOS, keyed by TIPO (the first letter of the form's table)
 * and CODIGO. The form's table is the context value of the call (BaseForm sends it); the values
 * of the call go to the columns of either table.
 */
public class MultiTableForm extends AbstractLineEditor {
	private final AbstractLineEditor contact = new AbstractLineEditor();
	private String mainTable;
	private String type;
	private XMap values = new XMap();
	/** The records as stored before the call; null for a new record. */
	private SQLRow stored, storedContact;

	@Override public void execute(XArray args) throws SQLException {
		Object context = args.get(args.size() - 1);
		if (context instanceof String && !context.equals(mainTable)) {
			mainTable = (String) context;
			type = mainTable.substring(0, 1);
			setTable(mainTable, "CODIGO", true);
			contact.attach(this);
			contact.setTable("CONTACTOS", "TIPO,CODIGO", false);
		}
		Object map = args.size() > 2 && args.get(2) instanceof XMap ? args.get(2) : args.get(1);
		values = map instanceof XMap ? (XMap) map : new XMap();
		stored = storedContact = null;
		super.execute(args);
	}

	/** key: the CODIGO, or the form's TIPO and CODIGO (the customers' card keys its CONTACTOS row). */
	@Override public boolean find(Object... key) throws SQLException {
		Object code = key[key.length - 1];
		contact.clear();
		if (!contact.find(type, code))
			contact.getRow().set("TIPO", type);
		boolean found = super.find(code);
		stored = new SQLRow(getBufferRow());
		storedContact = new SQLRow(contact.getBufferRow());
		return found;
	}

	@Override public void insertRow() throws SQLException {
		super.insertRow();
		contact.clear();
		writeContact(false);
	}

	@Override public void updateRow() throws SQLException {
		super.updateRow();
		writeContact(!contact.getBufferRow().isNull("CODIGO"));
	}

	private void writeContact(boolean stored) throws SQLException {
		SQLRow row = contact.getRow();
		row.set(values);
		row.set("TIPO", type);
		row.set("CODIGO", getRow().get("CODIGO"));
		if (stored)
			contact.updateRow();
		else
			contact.insertRow();
	}

	@Override public void deleteRow() throws SQLException {
		super.deleteRow();
		if (!contact.getBufferRow().isNull("CODIGO"))
			contact.deleteRow();
	}

	/** The values to write to table, the form's own or CONTACTOS. */
	protected SQLRow tableRow(String table) {
		return table.equals(mainTable) ? getRow() : contact.getRow();
	}

	/** The values stored in table before the change. */
	protected SQLRow storedTableRow(String table) {
		SQLRow row = table.equals(mainTable) ? stored : storedContact;
		return row != null ? row : new SQLRow((table.equals(mainTable) ? getRow() : contact.getRow()).getType());
	}

	/** Whether the call gives column a value other than the stored one. */
	protected boolean isModified(String column) {
		if (!values.containsKey(column))
			return false;
		SQLRow row = storedTableRow(getRow().getType().getId(column) > 0 ? mainTable : "CONTACTOS");
		return !sameValue(values.get(column), row.get(column));
	}

	/** The value that the call gives column. */
	protected Object modifiedValue(String column) {
		return values.get(column);
	}

	@Override public void close() {
		super.close();
		closeQuietly(contact);
	}
}
