package app.sales;

import java.sql.SQLException;
import java.sql.Types;

import bd4.jdbc.SQLRowType;
import lib.util.XArray;

/**
 * GET_DOCIVA, the documents attached to the VAT records (DOCIVASOP or DOCIVAREP): called with the
 * book ("SOP" received, "REP" issued), the first and last registration date, the series and the
 * contact's type and code (a null value does not filter), it gives one row for each document of
 * the records chosen, by record: ANYO, SERIE, NUMERO, FILE and NOMBRE.
 */
public class VatDocumentList extends DocumentListProcedure {
    private static final SQLRowType rowType = new SQLRowType();
    static {
	rowType.add("ANYO", Types.INTEGER);
	rowType.add("SERIE", Types.CHAR);
	rowType.add("NUMERO", Types.INTEGER);
	rowType.add("FILE", Types.INTEGER);
	rowType.add("NOMBRE", Types.CHAR);
    }

    public VatDocumentList() {
	super(rowType);
    }

    @Override
    public void execute(XArray call) throws SQLException {
	// The client passes its filter as one array.
	XArray args = call.getArray(0);
	listDocuments("SOP".equals(args.get(0)) ? "IVASOP" : "IVAREP", "ANYO,SERIE,NUMERO",
		new String[] { "FECHAREG>=?", "FECHAREG<=?", "SERIE=?", "CONTIP=?", "CONCOD=?" }, args, 1);
    }
}
