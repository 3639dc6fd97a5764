package app.sales;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeSet;

import bd4.jdbc.Procedure;
import lib.util.XArray;

/**
 * NIC_CREAR_CUENTAS_RAIZ (SchemaInstaller, on a year without accounts): the root accounts of the
 * chart, the nine groups of the accounting plan, each account that the year's VAT series, settings,
 * card banks and contacts name, and the result account (129) that the year closing proposes, each
 * with the accounts it accumulates into: its subgroup (2 digits), its account (3),
 * its subaccount (4) and itself at the movement level (CACUM, the nearest upper account, as
 * AccountRegistrar keeps it). An account takes the name of its own code or of its nearest upper one.
 */
public class RootAccountsCreator extends Procedure {

    /** The names of the groups and of the accounts that the year's settings use. */
    static final Map<String, String> NAMES = new LinkedHashMap<>();
    static {
	String[] names = { "1", "Financiación básica", "2", "Activo no corriente", "3", "Existencias", "4",
		"Acreedores y deudores comerciales", "5", "Cuentas financieras", "6", "Compras y gastos", "7",
		"Ventas e ingresos", "8", "Gastos imputados al patrimonio neto", "9", "Ingresos imputados al patrimonio neto", "47",
		"Administraciones públicas", "472", "Hacienda Pública, IVA soportado", "477", "Hacienda Pública, IVA repercutido",
		"57", "Tesorería", "570", "Caja, euros", "70", "Ventas de mercaderías y servicios",
		"55", "Otras cuentas no bancarias", "555", "Partidas pendientes de aplicación",
		"700", "Ventas de mercaderías", "12", "Resultados pendientes de aplicación", "129", "Resultado del ejercicio", "43",
		"Clientes", "430", "Clientes", "572", "Bancos e instituciones de crédito", "65", "Otros gastos de gestión", "659",
		"Otras pérdidas en gestión corriente" };
	for (int i = 0; i < names.length; i += 2) NAMES.put(names[i], names[i + 1]);
    }

    /** The columns of the year that name an account: the VAT series, VAT types, VAT, cash and till settings. */
    static final String[] NAMED = { "IVASREP.CONTRAP", "IVASSOP.CONTRAP", "IVATIPOS.CIVAR", "IVATIPOS.CIVAS",
	    "IVATIPOS.CRECR", "IVATIPOS.CRECS", "IVATIPOS.CIVARD", "IVATIPOS.CIVASD", "PARCYP.CUENTACAJA", "PARCYP.RCUEFIMP",
	    "PARCYP.RCUEFDES", "PARCYP.RCUDEFDES", "PARIVA.DPPAGOR", "PARIVA.DPPAGOS", "PARIVA.GASFINR", "PARIVA.GASFINS",
	    "PARIVA.RETFISR", "PARIVA.RETFISS", "CAJASPV.CUENTACAJA", "CAJASPV.CUDFCAJA", "CAJASPV.CUENTACPV",
	    "CAJASPV.CUENTABONO", "BANTARJETAS.CUENTA", "CONTACTOS.CUENTA" };

    private PreparedStatement exists, insert;

    @Override
    public void execute(XArray parameters) throws SQLException {
	TreeSet<String> accounts = new TreeSet<>();
	for (String code : NAMES.keySet()) if (code.length() == 1) accounts.add(code);
	for (String column : NAMED) {
	    String[] name = column.split("\\.");
	    try (PreparedStatement ps = prepare("SELECT " + name[1] + " FROM " + name[0]); ResultSet rs = ps.executeQuery()) {
		while (rs.next()) add(accounts, rs.getString(1) == null ? "" : rs.getString(1).trim());
	    }
	}
	// The result account that the year closing proposes (YearClosingDialog, FiscalYearCloser): 129 at the movement level.
	try (PreparedStatement ps = prepare("SELECT NIVMOV FROM PARCONT WHERE CODIGO=1"); ResultSet rs = ps.executeQuery()) {
	    if (rs.next()) add(accounts, "129" + "0".repeat(Math.max(0, rs.getInt(1) - 3)));
	}
	exists = prepare("SELECT CODIGO FROM CUENTAS WHERE CODIGO=?");
	StringBuilder sql = new StringBuilder("INSERT INTO CUENTAS (CODIGO,NOMBRE,NIVEL,CACUM,DEBEANT,HABERANT,DEBEANT2,HABERANT2,RDEBE,RHABER");
	for (int k = 0; k < 14; k++) sql.append(",DEBE").append(k).append(",HABER").append(k);
	insert = prepare(sql.append(") VALUES (?,?,?,?").append(",0".repeat(34)).append(')').toString());
	// Shorter codes sort first, so an account's upper accounts stand before it.
	for (String account : accounts) if (!found(account)) create(account);
    }

    /** The account and those it accumulates into: its first 2, 3 and 4 digits. */
    private static void add(TreeSet<String> accounts, String account) {
	for (int length = 2; length <= 4 && length < account.length(); length++) accounts.add(account.substring(0, length));
	if (!account.isEmpty()) accounts.add(account);
    }

    private boolean found(String code) throws SQLException {
	exists.setObject(1, code);
	try (ResultSet rs = exists.executeQuery()) {
	    return rs.next();
	}
    }

    private void create(String code) throws SQLException {
	String name = null, upper = null;
	for (int length = code.length(); length > 0 && name == null; length--) name = NAMES.get(code.substring(0, length));
	for (int length = code.length() - 1; length > 0 && upper == null; length--) if (found(code.substring(0, length))) upper = code.substring(0, length);
	insert.setObject(1, code);
	insert.setObject(2, name == null ? code : name);
	insert.setObject(3, code.length());
	insert.setObject(4, upper);
	insert.executeUpdate();
    }
}
