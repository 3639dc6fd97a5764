package app.sales;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import bd4.jdbc.Procedure;
import lib.util.XArray;

/**
 * NIC_CREAR_BALANCES (SchemaInstaller on a new year, step 8.1.3.1 on an older one): the balances 6
 * to 8 of the accounting plan that the year lacks (BALANCES, with the names of their two groups),
 * their epigraphs (BALANEPI, each under its parent, PADRE) and the accounts of each epigraph
 * (BALEPICU). An account adds to the epigraph of its balance that names the longest start of its
 * code; in group 1 as debit less credit, in group 2 as credit less debit. The result of the year
 * (groups 6 and 7) stands in the equity's own funds.
 */
public class BalanceLayoutsCreator extends Procedure {

    /** Balance, name, group 1, group 2. */
    static final String[][] BALANCES = { { "6", "Balance de situación", "ACTIVO", "PATRIMONIO NETO Y PASIVO" },
	    { "7", "Cuenta de pérdidas y ganancias", "GASTOS", "INGRESOS" },
	    { "8", "Ingresos y gastos en patrimonio neto", "GASTOS", "INGRESOS" } };

    /** Balance|group|epigraph|parent|name|accounts. */
    static final String[] EPIGRAPHS = { "6|1|A||A) ACTIVO NO CORRIENTE|",
	    "6|1|A.I|A|I. Inmovilizado intangible|20 280 290", "6|1|A.II|A|II. Inmovilizado material|21 23 281 291",
	    "6|1|A.III|A|III. Inversiones inmobiliarias|22 282 292",
	    "6|1|A.IV|A|IV. Inversiones en el grupo a largo plazo|24 293",
	    "6|1|A.V|A|V. Inversiones financieras a largo plazo|25 26 294 295 296 297 298",
	    "6|1|A.VI|A|VI. Activos por impuesto diferido|474", "6|1|B||B) ACTIVO CORRIENTE|",
	    "6|1|B.I|B|I. Existencias|3 407", "6|1|B.II|B|II. Deudores comerciales y otras a cobrar|43 44 46 470 471 472 473 49",
	    "6|1|B.III|B|III. Inversiones en el grupo a corto plazo|53 593",
	    "6|1|B.IV|B|IV. Inversiones financieras a corto plazo|54 551 565 566 59",
	    "6|1|B.V|B|V. Periodificaciones a corto plazo|480 567", "6|1|B.VI|B|VI. Efectivo y otros activos líquidos|57",
	    "6|2|A||A) PATRIMONIO NETO|", "6|2|A.1|A|A-1) Fondos propios|10 11 12 6 7",
	    "6|2|A.2|A|A-2) Ajustes por cambios de valor|133 134 137",
	    "6|2|A.3|A|A-3) Subvenciones, donaciones y legados|130 131 132", "6|2|B||B) PASIVO NO CORRIENTE|",
	    "6|2|B.I|B|I. Provisiones a largo plazo|14", "6|2|B.II|B|II. Deudas a largo plazo|15 16 17 18",
	    "6|2|B.IV|B|IV. Pasivos por impuesto diferido|479", "6|2|C||C) PASIVO CORRIENTE|",
	    "6|2|C.II|C|II. Provisiones a corto plazo|499 529", "6|2|C.III|C|III. Deudas a corto plazo|50 51 52 55 56",
	    "6|2|C.V|C|V. Acreedores comerciales y otras a pagar|40 41 438 465 466 475 476 477",
	    "6|2|C.VI|C|VI. Periodificaciones a corto plazo|485 568",
	    "7|1|4||4. Aprovisionamientos|60 61", "7|1|6||6. Gastos de personal|64",
	    "7|1|7||7. Otros gastos de explotación|62 631 634 636 639 65 694 695",
	    "7|1|8||8. Amortización del inmovilizado|68", "7|1|11||11. Deterioro y enajenación de inmovilizado|67 69",
	    "7|1|13||13. Gastos financieros|66", "7|1|17||17. Impuestos sobre beneficios|630 633 638",
	    "7|2|1||1. Importe neto de la cifra de negocios|70", "7|2|2||2. Variación de existencias de productos|71",
	    "7|2|3||3. Trabajos realizados para el activo|73", "7|2|5||5. Otros ingresos de explotación|74 75",
	    "7|2|9||9. Imputación de subvenciones de inmovilizado|746", "7|2|11||11. Deterioro y enajenación de inmovilizado|77 79",
	    "7|2|12||12. Ingresos financieros|76", "8|1|1||Gastos imputados al patrimonio neto|8",
	    "8|2|1||Ingresos imputados al patrimonio neto|9" };

    @Override
    public void execute(XArray parameters) throws SQLException {
	try (PreparedStatement exists = prepare("SELECT CODIGO FROM BALANCES WHERE CODIGO=?");
		PreparedStatement balance = prepare("INSERT INTO BALANCES (CODIGO,NOMBRE,GRUPO1,GRUPO2) VALUES (?,?,?,?)");
		PreparedStatement epigraph = prepare("INSERT INTO BALANEPI (BALANCE,GRUPO,EPIGRAFE,NOMBRE,PADRE) VALUES (?,?,?,?,?)");
		PreparedStatement account = prepare("INSERT INTO BALEPICU (BALANCE,GRUPO,EPIGRAFE,CUENTA) VALUES (?,?,?,?)")) {
	    for (String[] b : BALANCES) {
		exists.setObject(1, Integer.valueOf(b[0]));
		try (ResultSet rs = exists.executeQuery()) {
		    if (rs.next()) continue;
		}
		for (int i = 0; i < 4; i++) balance.setObject(i + 1, i == 0 ? Integer.valueOf(b[0]) : b[i]);
		balance.executeUpdate();
		for (String line : EPIGRAPHS) {
		    String[] e = line.split("\\|", -1);
		    if (!e[0].equals(b[0])) continue;
		    Object[] values = { Integer.valueOf(e[0]), e[1], e[2], e[4], e[3].isEmpty() ? null : e[3] };
		    for (int i = 0; i < values.length; i++) epigraph.setObject(i + 1, values[i]);
		    epigraph.executeUpdate();
		    for (String code : e[5].split(" ")) {
			if (code.isEmpty()) continue;
			for (int i = 0; i < 3; i++) account.setObject(i + 1, values[i]);
			account.setObject(4, code);
			account.executeUpdate();
		    }
		}
	    }
	}
    }
}
