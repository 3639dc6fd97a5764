package app.sales;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import bd4.jdbc.Procedure;
import lib.util.XArray;

/**
 * AMORTIZ_INSERT, one fixed-asset card of an imported file (AmortizationImportTask), with its
 * seventeen values in the file's order: the type and the card's code and name, whether the type is
 * material, the purchase date, the type's three accounts (asset, accumulated depreciation,
 * depreciation expense), the initial cost, the type's name, the start of the card's data, its
 * method, residual value, amount depreciated before, yearly percentage and accumulated
 * depreciation, and the planned end. The type (AMORTIP) is made when the year has none of that
 * code; the card (AMORTIZ) and its data (AMORDAT) are inserted.
 */
public class AmortizationCardImport extends Procedure {

    @Override
    public void execute(XArray args) throws SQLException {
	try (PreparedStatement type = prepare("SELECT CODIGO FROM AMORTIP WHERE CODIGO=?")) {
	    type.setObject(1, args.get(0));
	    if (!type.executeQuery().next())
		insert("INSERT INTO AMORTIP (CODIGO,NOMBRE,MATERIAL,CUINMOV,CUAMACU,CUDOTAC,METODO) VALUES (?,?,?,?,?,?,?)",
			args.get(0), args.get(9), args.get(3), args.get(5), args.get(6), args.get(7), args.get(11));
	}
	insert("INSERT INTO AMORTIZ (TIPO,CODIGO,NOMBRE,FECHAADQ,FECHAFIN,ACUMULADA) VALUES (?,?,?,?,?,?)", args.get(0),
		args.get(1), args.get(2), args.get(4), args.get(16), args.get(15));
	insert("INSERT INTO AMORDAT (TIPO,CODIGO,FECHAINI,METODO,COSTEINI,RESIDUAL,ACUMIMP,COEF) VALUES (?,?,?,?,?,?,?,?)",
		args.get(0), args.get(1), args.get(10), args.get(11), args.get(8), args.get(12), args.get(13), args.get(14));
    }

    private void insert(String sql, Object... values) throws SQLException {
	try (PreparedStatement insert = prepare(sql)) {
	    for (int i = 0; i < values.length; i++) insert.setObject(i + 1, values[i]);
	    insert.executeUpdate();
	}
    }
}
