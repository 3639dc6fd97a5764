package app.sales;

import java.sql.SQLException;
import java.sql.Types;

import bd4.jdbc.SQLRowType;
import lib.util.XArray;

/**
 * GET_DOCASIENTOS, the documents attached to the journal entries (DOCASIENTOS): called with the
 * first and last date and the journal (a null value does not filter), it gives one row for each
 * document of the entries chosen, by entry: ASIENTO, FILE and NOMBRE.
 */
public class EntryDocumentList extends DocumentListProcedure {
    private static final SQLRowType rowType = new SQLRowType();
    static {
	rowType.add("ASIENTO", Types.INTEGER);
	rowType.add("FILE", Types.INTEGER);
	rowType.add("NOMBRE", Types.CHAR);
    }

    public EntryDocumentList() {
	super(rowType);
    }

    @Override
    public void execute(XArray call) throws SQLException {
	// The client passes its filter as one array.
	listDocuments("ASIENTOS", "CODIGO", new String[] { "FECHA>=?", "FECHA<=?", "DIARIO=?" }, call.getArray(0), 0);
    }
}
