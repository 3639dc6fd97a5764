/*
 * Checks a supplier's purchase delivery notes and turns them into a purchase invoice with its
 * input VAT record. Each execute call reads the supplier code, the note keys and a mode, and first
 * rejects notes that were deleted, changed or already invoiced. It then does one of three things:
 * returns one summed header row (SUMA), returns the invoice amount split by counterpart account
 * (DESGLOSE), or saves the VAT record, inserts the COMFACTURAS row, stamps the notes with the
 * invoice and stores an attached file. Result rows are queued and read back through nextRow.
 * Accounting parameters, prepared statements and the row buffers are kept between calls until
 * close.
 */
package app.sales;

import bd4.jdbc.Procedure;
import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;

import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import lib.util.XQueue;
import lib.util.XArray;
import lib.util.XDate;
import lib.util.XMap;

/**
 * Procedure whose results are handed out row by row: execute fills the rows queue and declares its
 * layout with setRowType, then nextRow drains it.
 */
public class PurchaseVatRecord extends Procedure {

	private String portesAccount; // cuenta contable de gastos de porte
	private String packagingAccount; // cuenta contable de embalajes

	private BigDecimal deductible; // porcentaje deducible por defecto
	private Integer supplierCode; // proveedor
	/**
	 * Each entry holds the note key followed by the values the caller saw: FECHA, NUMERO,
	 * FORMAPAGO, DTOCOM, DTOESP, DTOPPAG, PORTES, EMBALAJES and TOTALBARAN, in that order.
	 */
	private XArray deliveryNotes; // albaranes: FECHA, NUMERO y datos de control
	private XQueue rows = new XQueue(); // filas pendientes de devolver
	/**
	 * Set by readIvaRow from whether REGASIENTO arrived non-null; when false, accountBreakdown
	 * returns null.
	 */
	private boolean hasAccountingEntry; // se genera asiento contable
	private boolean equivalenceRegime; // régimen de recargo de equivalencia (PARIVA)
	/**
	 * Refreshed by each readSupplier call; it decides whether lines keep their VAT type in the
	 * sums and whether non-deductible VAT is added to account amounts.
	 */
	private boolean supplierIva; // proveedor con IVA
	private boolean surchargeFlag; // valor RECC del proveedor
	/**
	 * The statements below are prepared lazily on first use and reused across calls. Executing one
	 * again closes the ResultSet it returned before, so each result must be read before its helper
	 * runs again.
	 */
	private PreparedStatement supplierQuery;
	private PreparedStatement ivaSerieQuery;
	private PreparedStatement deliveryNoteQuery;
	private PreparedStatement lineQuery;
	private PreparedStatement paymentQuery;
	private PreparedStatement accountNameQuery;
	private PreparedStatement imputationNameQuery;
	private PreparedStatement invoiceCheckQuery;
	private PreparedStatement insertStatement;
	/**
	 * The three savers are created and attached to this procedure on first use only.
	 */
	private VatRecord ivaSaver;
	private PurchaseNoteForm distributionSaver;
	private DocumentStore documentSaver;

	/**
	 * Reused option list, cleared before each VAT save.
	 */
	private XArray ivaArgs = new XArray();

	private final SQLRow headerRow = new SQLRow(headerType); // suma de albaranes
	private final SQLRow resultRow = new SQLRow(errorType); // salida
	private final SQLRow ivaRow = new SQLRow(ivaType); // datos de la factura

	private static final SQLRowType lineType; // filas del desglose por cuentas
	private static final SQLRowType errorType; // fila de resultado de la factura
	private static final SQLRowType headerType; // fila de suma de albaranes
	private static final SQLRowType ivaType; // datos de la factura
	static {
		// Column order matters: readIvaRow fills ivaRow by position, so the caller's value array
		// must follow ivaType exactly, and insertInvoice and the result rows depend on these
		// names.
		lineType = new SQLRowType();
		lineType.add("CUENTA", Types.CHAR);
		lineType.add("NOMBRE", Types.CHAR);
		lineType.add("IMPUTACION", Types.CHAR);
		lineType.add("I.NOMBRE", Types.CHAR);
		lineType.add("IMPORTE", Types.DECIMAL);

		errorType = new SQLRowType();
		errorType.add("FACNUMERO", Types.CHAR); // factura
		errorType.add("IVANUMERO", Types.INTEGER); // registro IVA
		errorType.add("ERRORFECHA", Types.CHAR);

		headerType = new SQLRowType();
		headerType.add("IVA", Types.BIT);
		headerType.add("MONEDA", Types.INTEGER);
		headerType.add("M.NOMBRE", Types.CHAR);
		headerType.add("CONTRAP", Types.CHAR);
		headerType.add("C.NOMBRE", Types.CHAR);
		headerType.add("IMPUTACION", Types.CHAR);
		headerType.add("I.NOMBRE", Types.CHAR);
		headerType.add("FORMAPAGO", Types.INTEGER);
		headerType.add("F.NOMBRE", Types.CHAR);
		headerType.add("F.TIPO", Types.INTEGER);
		headerType.add("DIASVEN", Types.CHAR);

		headerType.add("DFPAGO1", Types.INTEGER);
		headerType.add("DFPAGO2", Types.INTEGER);
		headerType.add("DTOCOM", Types.DECIMAL);
		headerType.add("DTOESP", Types.DECIMAL);
		headerType.add("DTOPPAG", Types.DECIMAL);
		headerType.add("PGASFIN", Types.DECIMAL);
		// p = 0 gives BRUTOX, the bucket for lines without a VAT type; 1 to 5 give BRUTO1..BRUTO5
		// for the VAT types.
		for (int p = 0; p <= 5; ++p)
			headerType.add("BRUTO" + ((p == 0) ? "X" : p), Types.DECIMAL); // acumulado
		headerType.add("PORTES", Types.DECIMAL); // acumulado
		headerType.add("EMBALAJES", Types.DECIMAL); // acumulado
		headerType.add("RETENCION", Types.DECIMAL);

		ivaType = new SQLRowType();
		for (int p = 0; p <= 5; ++p)
			ivaType.add("BRUTO" + ((p == 0) ? "X" : p), Types.DECIMAL);
		ivaType.add("DTOCOM", Types.DECIMAL);
		ivaType.add("DTOESP", Types.DECIMAL);
		ivaType.add("DTOPPAG", Types.DECIMAL);
		ivaType.add("PGASFIN", Types.DECIMAL);
		ivaType.add("CAMBIO", Types.DECIMAL);
		for (int p = 0; p <= 5; ++p)
			ivaType.add("IDCOM" + ((p == 0) ? "X" : p), Types.DECIMAL);
		for (int p = 0; p <= 5; ++p)
			ivaType.add("IDESP" + ((p == 0) ? "X" : p), Types.DECIMAL);
		for (int p = 0; p <= 5; ++p)
			ivaType.add("IDPPAG" + ((p == 0) ? "X" : p), Types.DECIMAL);
		ivaType.add("GASTOSF", Types.DECIMAL);
		ivaType.add("GASTOSMC", Types.DECIMAL);
		ivaType.add("SUPLIDOS", Types.DECIMAL);
		ivaType.add("PORTES", Types.DECIMAL);
		ivaType.add("PORTESI", Types.BIT);
		ivaType.add("IVAPORTES", Types.INTEGER);
		ivaType.add("EMBALAJES", Types.DECIMAL);
		ivaType.add("EMBALAJESI", Types.BIT);
		ivaType.add("IVAEMBAL", Types.INTEGER);
		// The untyped base is named BIMX, not IVABIMX; the deductible split and the exempt base
		// read it under that name.
		for (int p = 0; p <= 5; ++p)
			ivaType.add((p == 0) ? "BIMX" : ("IVABIM" + p), Types.DECIMAL);
		for (int p = 1; p <= 5; ++p)
			ivaType.add("IVAPOR" + p, Types.DECIMAL);
		for (int p = 1; p <= 5; ++p)
			ivaType.add("IVAIMP" + p, Types.DECIMAL);
		for (int p = 1; p <= 5; ++p)
			ivaType.add("RECBIM" + p, Types.DECIMAL);
		for (int p = 1; p <= 5; ++p)
			ivaType.add("RECPOR" + p, Types.DECIMAL);
		for (int p = 1; p <= 5; ++p)
			ivaType.add("RECIMP" + p, Types.DECIMAL);
		ivaType.add("BASERET", Types.DECIMAL);
		ivaType.add("PORRET", Types.DECIMAL);
		ivaType.add("IMPRET", Types.DECIMAL);

		ivaType.add("FACFECHA", Types.DATE);
		ivaType.add("FACNUMERO", Types.CHAR);
		ivaType.add("APCOSTES", Types.BIT);
		ivaType.add("APVENTAS", Types.BIT);
		ivaType.add("APCONFIRM", Types.BIT);
		ivaType.add("REGASIENTO", Types.BIT);
		ivaType.add("REGPAGOS", Types.BIT);
		ivaType.add("IVAANYO", Types.INTEGER); // pk del registro de IVA
		ivaType.add("IVASERIE", Types.CHAR);
		ivaType.add("IVANUMERO", Types.INTEGER);

		ivaType.add("IVAFECHA", Types.DATE);
		ivaType.add("FECHAOPE", Types.DATE);
		ivaType.add("CONTRAP", Types.CHAR);
		ivaType.add("IMPUTACION", Types.CHAR);
		ivaType.add("FORMAPAGO", Types.INTEGER);
		ivaType.add("DFPAGO1", Types.INTEGER);
		ivaType.add("DFPAGO2", Types.INTEGER);
		ivaType.add("RECTIFD", Types.CHAR);
		ivaType.add("RECTIFM", Types.CHAR);
		ivaType.add("OBSERV", Types.CHAR);
	}

	@Override
	public void execute(XArray entrada) throws SQLException {
		// The third input value selects the mode. It is the string SUMA (then an IVA series code
		// follows) or DESGLOSE (then the invoice values follow); otherwise it is itself the
		// invoice value array, followed by the cost account list and an optional sales account
		// list and file.
		Iterator it = entrada.iterator();
		supplierCode = (Integer) it.next();
		deliveryNotes = (XArray) it.next();

		Object contrap = it.next();
		// Clears rows left from a previous call so nextRow never returns stale results.
		rows.clear();

		// leer parametros contables, si no se han cargado todavia
		loadParameters();
		// Runs in every mode, before any output, so a sum, a breakdown or an invoice is never
		// built from notes that changed since the caller read them.
		checkDeliveryNotes();
		if ("SUMA".equals(contrap)) {
			final String msg = (String) it.next();
			assert !it.hasNext();
			sumDeliveryNotes(msg);
		}
		else if ("DESGLOSE".equals(contrap)) {
			final XArray msg = (XArray) it.next();
			assert !it.hasNext();
			breakdownAccounts(msg);
		}
		else {
			final XArray destino = (XArray) contrap;
			final XArray clavesCostes = (XArray) it.next();
			final XArray clavesVentas = it.hasNext() ? (XArray) it.next() : null;
			final XArray archivo = it.hasNext() ? (XArray) it.next() : null;
			assert !it.hasNext();
			createInvoice(destino, clavesCostes, clavesVentas, archivo);
		}
	}

	private void loadParameters() throws SQLException {
		// A null deductible marks the parameters as not loaded. If the DEDUCIBLE column itself is
		// null, the query runs again on every call.
		if (deductible == null) {
			try (Statement stm = createStatement()) {
				ResultSet rst = stm.executeQuery(
						"SELECT CUPORTES,CUEMBAL,P.REQUIV,P.DEDUCIBLE FROM PARCOMPRAS,PARIVA P " + "WHERE CODIGO=1 AND 1=P.CODIGO");
				rst.next();
				portesAccount = rst.getString("CUPORTES");
				packagingAccount = rst.getString("CUEMBAL");
				equivalenceRegime = rst.getBoolean("P.REQUIV");
				deductible = rst.getBigDecimal("P.DEDUCIBLE");
			}
		}
	}

	/**
	 * Null under the equivalence regime. Callers that get null must not use it: applyDeductible
	 * and applySurcharge test equivalenceRegime before touching the percentage.
	 */
	private BigDecimal currentDeductible() throws SQLException {
		if (equivalenceRegime)
			return null;
		return deductibleOf(findIvaSerie(ivaRow.getString("IVASERIE")));
	}

	private BigDecimal deductibleOf(ResultSet rst) throws SQLException {
		if (equivalenceRegime)
			return null;
		// A deductible percentage set on the IVA series takes priority over the default from
		// PARIVA.
		final BigDecimal den = rst.getBigDecimal("DEDUCIBLE");
		return (den != null) ? den : deductible;
	}

	/**
	 * Splits each VAT base and amount into a deductible part (kept in IVABIM/IVAIMP) and the rest
	 * (moved to RECBIM/RECIMP), replacing what was copied there. For example, base 1000.00 at 60
	 * gives IVABIM 600.00 and RECBIM 400.00, and an amount of 210.00 becomes 126.00 and 84.00.
	 * Nothing changes at 100 %, under the equivalence regime, or when the base is zero.
	 */
	private void applyDeductible(SQLRow actual, int p, BigDecimal porcentaje) {
		if (equivalenceRegime || porcentaje.compareTo(Amounts.HUNDRED) == 0)
			return;

		BigDecimal origen = actual.getBigDecimal("IVABIM" + p);
		if (origen.signum() == 0)
			return;
		BigDecimal sdn = origen.multiply(porcentaje).divide(Amounts.HUNDRED, 2, RoundingMode.HALF_UP);
		actual.set("IVABIM" + p, sdn);
		actual.set("RECBIM" + p, origen.subtract(sdn));

		origen = actual.getBigDecimal("IVAIMP" + p);
		sdn = origen.multiply(porcentaje).divide(Amounts.HUNDRED, 2, RoundingMode.HALF_UP);
		actual.set("IVAIMP" + p, sdn);
		actual.set("RECIMP" + p, origen.subtract(sdn));
	}

	/**
	 * Returns the result set already positioned on the series row, with its counterpart account
	 * and imputation names; a null series yields null and an unknown one throws.
	 */
	private ResultSet findIvaSerie(String serie) throws SQLException {
		if (serie == null)
			return null;
		if (ivaSerieQuery == null)
			ivaSerieQuery = prepare("SELECT NOMBRE,DEDUCIBLE,ISP,TIPOPER,CONTRAP,C.NOMBRE,C.IMPUTACION,I.NOMBRE FROM IVASSOP,CUENTAS C,IMPUTACIONES I " + "WHERE CODIGO=? AND CONTRAP=C.CODIGO AND C.IMPUTACION=I.CODIGO");
		ivaSerieQuery.setObject(1, serie);
		ResultSet rst = ivaSerieQuery.executeQuery();
		if (!rst.next())
			throw new SQLException("No existe la serie de IVA: " + serie);
		return rst;
	}

	private ResultSet readSupplier() throws SQLException {
		if (supplierQuery == null) {
			supplierQuery = prepare(
					"SELECT IVA,RECC,MONEDA,M.NOMBRE,FORMAPAGO,CONTRAP,C.NOMBRE,C.IMPUTACION,I.NOMBRE,DFPAGO1,DFPAGO2,RETENCION,DTOCOM,DTOESP,DTOPPAG,PGASFIN FROM PROVEEDORES,MONEDAS M,CUENTAS C,IMPUTACIONES I " + "WHERE CODIGO=? AND MONEDA=M.CODIGO AND CONTRAP=C.CODIGO AND C.IMPUTACION=I.CODIGO");
		}
		supplierQuery.setObject(1, supplierCode);
		ResultSet rst = supplierQuery.executeQuery();
		// Assumes the supplier exists. The two flags are stored as side effects that later steps
		// in the same call rely on.
		rst.next();
		supplierIva = rst.getBoolean("IVA");
		surchargeFlag = rst.getBoolean("RECC");
		return rst;
	}

	/**
	 * A note fails if it no longer exists, if any stored condition or total differs from what the
	 * caller passed, or if it already carries an invoice date. The comparisons stop at the first
	 * difference, and that path throws anyway.
	 */
	private void checkDeliveryNotes() throws SQLException {
		if (deliveryNoteQuery == null)
			deliveryNoteQuery = prepare("SELECT EXCLUSIVE FORMAPAGO,DTOCOM,DTOESP,DTOPPAG,TOTALBARAN,PORTES,EMBALAJES,FACFECHA " + "FROM COMALBARANES WHERE PROVEEDOR=? AND FECHA=? AND NUMERO=?");
		deliveryNoteQuery.setObject(1, supplierCode);
		for (XArray clave : (Iterable<XArray>) deliveryNotes) {
			final Iterator it = clave.iterator();
			final XDate fecha = (XDate) it.next();
			final String numero = (String) it.next();

			deliveryNoteQuery.setObject(2, fecha);
			deliveryNoteQuery.setObject(3, numero);
			final ResultSet rst = deliveryNoteQuery.executeQuery();
			if (!rst.next())
				throw new SQLException("Se ha borrado un albar\u00e1n");
			if (sameValue(rst.getObject("FORMAPAGO"), it.next()) &&
				sameValue(rst.getObject("DTOCOM"), it.next()) &&
				sameValue(rst.getObject("DTOESP"), it.next()) &&
				sameValue(rst.getObject("DTOPPAG"), it.next()) &&
				sameValue(rst.getObject("PORTES"), it.next()) &&
				sameValue(rst.getObject("EMBALAJES"), it.next()) &&
				sameValue(rst.getObject("TOTALBARAN"), it.next())) {
				if (rst.getObject("FACFECHA") != null)
					throw new SQLException("Ya se ha facturado un albar\u00e1n");
			}
			else
				throw new SQLException("Se ha modificado un albar\u00e1n");
		}
	}

	/**
	 * Devuelve una fila con la suma de los albaranes y las condiciones comunes a todos ellos.
	 */

	private void sumDeliveryNotes(String msg) throws SQLException {
		// The series result comes from a different statement than the supplier and payment
		// queries, so it stays readable while those run.
		final ResultSet stohis = findIvaSerie(msg);
		final ResultSet prov1 = readSupplier(); // condiciones por defecto
		headerRow.setNulls();
		headerRow.set("IVA", supplierIva);
		headerRow.set("MONEDA", prov1);
		headerRow.set("M.NOMBRE", prov1);
		headerRow.set("DFPAGO1", prov1);
		headerRow.set("DFPAGO2", prov1);
		headerRow.set("PGASFIN", prov1);
		headerRow.set("RETENCION", prov1);
		for (int p = 0; p <= 5; ++p)
			headerRow.set("BRUTO" + ((p == 0) ? "X" : p), Amounts.ZERO);
		headerRow.set("PORTES", Amounts.ZERO);
		headerRow.set("EMBALAJES", Amounts.ZERO);
		// The supplier's counterpart account wins; otherwise the series one is used. With no
		// series code and no supplier account, the four counterpart columns stay null.
		final ResultSet cpg = prov1.getString("CONTRAP") != null ? prov1 : stohis;
		if (cpg != null) {
			headerRow.set("CONTRAP", cpg);
			headerRow.set("C.NOMBRE", cpg);
			headerRow.set("IMPUTACION", cpg, "C.IMPUTACION");
			headerRow.set("I.NOMBRE", cpg);
		}
		// True only for the first note, so mergeValue takes its conditions as the starting values.
		boolean unico = true;
		for (XArray clave : (Iterable<XArray>) deliveryNotes) {
			final Iterator it = clave.iterator();
			final XDate fecha = (XDate) it.next();
			final String numero = (String) it.next();

			mergeValue(headerRow, unico, "FORMAPAGO", it.next());
			mergeValue(headerRow, unico, "DTOCOM", it.next());
			mergeValue(headerRow, unico, "DTOESP", it.next());
			mergeValue(headerRow, unico, "DTOPPAG", it.next());
			// From here on, a condition that differs between notes is nulled and stays null. The
			// sums below keep adding for every note.
			unico = false;
			addToHeader("PORTES", (BigDecimal) it.next());
			addToHeader("EMBALAJES", (BigDecimal) it.next());
			addDeliveryNoteLines(supplierCode, fecha, numero, supplierIva);
		}
		// Conditions left null, whether from disagreement or because the first note had none, fall
		// back to the supplier's defaults before the payment method is looked up.
		setDefault(headerRow, "FORMAPAGO", prov1);
		setDefault(headerRow, "DTOCOM", prov1);
		setDefault(headerRow, "DTOESP", prov1);
		setDefault(headerRow, "DTOPPAG", prov1);
		final ResultSet pgp = findPaymentMethod(headerRow.get("FORMAPAGO"));
		headerRow.set("F.NOMBRE", pgp, "NOMBRE");
		headerRow.set("F.TIPO", pgp, "TIPO");
		headerRow.set("DIASVEN", pgp);
		setRowType(headerType);
		rows.add(headerRow);
	}

	/**
	 * Adds each line's discounted amount to the BRUTO column of its VAT type, for example type 2
	 * into BRUTO2. Lines go to BRUTOX when the supplier has no IVA or the line has no type.
	 */
	protected void addDeliveryNoteLines(Integer proveedor, XDate fecha, String numero, boolean sdn) throws SQLException {
		ResultSet rst = queryLines(proveedor, fecha, numero);
		while (rst.next()) {
			Object tipoiva = rst.getObject("TIPOIVA");
			if (!sdn || tipoiva == null)
				tipoiva = "X";
			BigDecimal d = AmountMath.applyDiscount(rst.getBigDecimal("UNIDADES"), rst.getBigDecimal("PRECIO"), rst.getBigDecimal("DESCUENTO"));
			addToHeader("BRUTO" + tipoiva, d);
		}
	}

	private void breakdownAccounts(XArray msg) throws SQLException {
		// The row type is declared before the breakdown so the caller knows the layout even if an
		// exception follows.
		setRowType(lineType);
		readIvaRow(msg);
		XArray cuentas = accountBreakdown();
		// Each entry is [account, imputation, amount]; the names are looked up per row for
		// display.
		for (XArray cuenta : (Iterable<XArray>) cuentas) {
			final String contra = (String) cuenta.get(0);
			final String imputacion = (String) cuenta.get(1);
			final BigDecimal d = (BigDecimal) cuenta.get(2);

			final SQLRow fila = new SQLRow(lineType);
			fila.set("CUENTA", contra);
			fila.set("NOMBRE", accountName(contra));
			fila.set("IMPUTACION", imputacion);
			fila.set("I.NOMBRE", imputationName(imputacion));
			fila.set("IMPORTE", d);
			rows.add(fila);
		}
	}

	/**
	 * Assumes the account exists; the result row is read without checking next.
	 */
	private String accountName(String contra) throws SQLException {
		if (accountNameQuery == null)
			accountNameQuery = prepare("SELECT NOMBRE FROM CUENTAS WHERE CODIGO=?");
		accountNameQuery.setObject(1, contra);
		ResultSet rst = accountNameQuery.executeQuery();
		rst.next();
		return rst.getString("NOMBRE");
	}

	private String imputationName(String imputacion) throws SQLException {
		if (imputacion == null)
			return null;
		if (imputationNameQuery == null)
			imputationNameQuery = prepare("SELECT NOMBRE FROM IMPUTACIONES WHERE CODIGO=?");
		imputationNameQuery.setObject(1, imputacion);
		ResultSet rst = imputationNameQuery.executeQuery();
		rst.next();
		return rst.getString("NOMBRE");
	}

	/**
	 * Keeps a value only while all notes agree. With notes carrying A, A, B the field is A, then
	 * A, then null; with a first note that is null, the field stays null whatever follows.
	 */
	private void mergeValue(SQLRow actual, boolean unico, String nombre, Object datostk) {
		final Object objeto = actual.get(nombre);
		if (objeto != null) {
			if (!sameValue(objeto, datostk))
				actual.setNull(nombre);
		}
		else if (unico)
			actual.set(nombre, datostk);
	}

	protected void addToHeader(String nombre, BigDecimal dato) {
		// The column must already be non-null; sumDeliveryNotes zeroes every accumulated column
		// before the first note.
		final BigDecimal anterior = headerRow.getBigDecimal(nombre);
		headerRow.set(nombre, anterior.add(dato));
	}

	private void setDefault(SQLRow actual, String nombre, ResultSet stohis) throws SQLException {
		if (actual.isNull(nombre))
			actual.set(nombre, stohis.getObject(nombre));
	}

	private ResultSet findPaymentMethod(Object formapago) throws SQLException {
		if (paymentQuery == null)
			paymentQuery = prepare("SELECT NOMBRE,TIPO,DIASVEN FROM FORMASPAGO WHERE CODIGO=?");
		paymentQuery.setObject(1, formapago);
		ResultSet rst = paymentQuery.executeQuery();
		rst.next();
		return rst;
	}

	/**
	 * Also rereads the supplier, because supplierIva and surchargeFlag feed the breakdown and the
	 * VAT record. Too few values make the iterator throw NoSuchElementException, and too many give
	 * an SQLException.
	 */
	private void readIvaRow(XArray entrada) throws SQLException {
		readSupplier();
		final Iterator it = entrada.iterator();
		for (int inx = 1; inx <= ivaType.getColumnCount();)
			ivaRow.set(inx++, it.next());
		hasAccountingEntry = !ivaRow.isNull("REGASIENTO");
		if (!hasAccountingEntry) // no se genera asiento
			ivaRow.set("REGASIENTO", Boolean.FALSE);
		if (it.hasNext())
			throw new SQLException();
	}

	private void createInvoice(XArray destino, XArray clavesCostes, XArray clavesVentas, XArray archivo) throws SQLException {
		// The order matters: the VAT save fills IVANUMERO, which the insert and the invoice number
		// fallback use. Marking the notes sets their invoice date, so later checks reject them.
		// The document is keyed from the saved VAT row.
		setRowType(errorType);
		readIvaRow(destino);
		saveIvaRecord(clavesVentas, clavesCostes);
		insertInvoice();
		markDeliveryNotes();
		storeDocument(archivo);
		rows.add(resultRow);
	}

	/**
	 * Guarda el registro de IVA de la factura, o comprueba el ya existente.
	 */

	private void saveIvaRecord(XArray clavesCostes, XArray clavesVentas) throws SQLException {
		if (ivaSaver == null) {
			ivaSaver = new VatRecord();
			ivaSaver.attach(this);
		}
		// Earlier values in the saver row are replaced by the IVASOP record keyed below.
		ivaSaver.prepareRecord("IVASOP");
		final SQLRow iva1 = ivaSaver.getRow();
		final BigDecimal minivapor = currentDeductible(); // porcentaje deducible
		iva1.set("ANYO", ivaRow, "IVAANYO");
		iva1.set("SERIE", ivaRow, "IVASERIE");
		iva1.set("NUMERO", ivaRow, "IVANUMERO");
		// An existing record with the given number is only checked against this invoice and is not
		// rewritten. ERRORFECHA is left null on this path.
		if (!ivaRow.isNull("IVANUMERO") && ivaSaver.find()) {
			checkDuplicateInvoice(iva1);
			resultRow.set("IVANUMERO", ivaRow);
			resultRow.setNull("ERRORFECHA");
			return;
		}

		// Si no se recibe el desglose por cuentas, se calcula
		if (clavesCostes == null)
			clavesCostes = accountBreakdown();
		// P marks a supplier record; checkDuplicateInvoice demands the same value when reusing an
		// existing record.
		iva1.set("CONTIP", "P");
		iva1.set("CONCOD", supplierCode);
		iva1.set("FECHAREG", ivaRow, "IVAFECHA");
		iva1.set("FECHAOPE", ivaRow);
		iva1.set("FECHADOC", ivaRow, "FACFECHA");
		iva1.set("DOCUMENTO", ivaRow, "FACNUMERO");
		iva1.set("RECC", surchargeFlag);
		iva1.set("CAMBIO", ivaRow);
		for (int p = 1; p <= 5; ++p) {
			iva1.set("IVABIM" + p, ivaRow);
			iva1.set("IVAPOR" + p, ivaRow);
			iva1.set("IVAIMP" + p, ivaRow);
			iva1.set("RECBIM" + p, ivaRow);
			iva1.set("RECPOR" + p, ivaRow);
			iva1.set("RECIMP" + p, ivaRow);
			applyDeductible(iva1, p, minivapor);
		}
		// The exempt base excludes financial expenses, for example BIMX 150.00 with GASTOSF 20.00
		// gives 130.00.
		iva1.set("BASEEX", ivaRow.getBigDecimal("BIMX").subtract(ivaRow.getBigDecimal("GASTOSF")));
		// The prompt-payment discount is the sum over all six type buckets, IDPPAGX through
		// IDPPAG5.
		BigDecimal d2 = ivaRow.getBigDecimal("IDPPAGX");
		for (int p = 1; p <= 5; ++p)
			d2 = d2.add(ivaRow.getBigDecimal("IDPPAG" + p));
		iva1.set("PRONPAGO", d2);
		iva1.set("GASTOSF", ivaRow);
		iva1.set("SUPLIDOS", ivaRow);
		iva1.set("BASERET", ivaRow);
		iva1.set("PORRET", ivaRow);
		iva1.set("IMPRET", ivaRow);
		iva1.set("FORMAPAGO", ivaRow);
		iva1.set("DFPAGO1", ivaRow);
		iva1.set("DFPAGO2", ivaRow);
		iva1.set("RECTIFD", ivaRow);
		iva1.set("RECTIFM", ivaRow);
		// The options are passed in this fixed order: REGASIENTO, REGPAGOS, false, cost accounts,
		// sales accounts.
		ivaArgs.clear();
		ivaArgs.add(ivaRow.get("REGASIENTO"));
		ivaArgs.add(ivaRow.get("REGPAGOS"));
		ivaArgs.add(false);
		ivaArgs.add(clavesCostes);
		ivaArgs.add(clavesVentas);
		ivaSaver.setOptions(ivaArgs);
		ivaSaver.save();
		// Copies back the NUMERO held by the saved row, so a number filled in during save reaches
		// the invoice insert and the result row.
		ivaRow.set("IVANUMERO", iva1, "NUMERO");
		resultRow.set("IVANUMERO", ivaRow); // salida
		resultRow.set("ERRORFECHA", ivaSaver.getParentRow()); // salida
	}

	/** Comprueba un registro de IVA ya existente. */

	private void checkDuplicateInvoice(SQLRow iva1) throws SQLException {
		// First refuses a VAT record that some invoice already points to, naming that invoice in
		// the message. Then each stored field is compared with the incoming data, and the first
		// mismatch throws with that field's name.
		if (invoiceCheckQuery == null) {
			invoiceCheckQuery = prepare("SELECT PROVEEDOR,FECHA,NUMERO FROM COMFACTURAS " + "WHERE IVAANYO=? AND IVASERIE=? AND IVANUMERO=?");
		}
		int inx = 1;
		invoiceCheckQuery.setObject(inx++, iva1.get("ANYO"));
		invoiceCheckQuery.setObject(inx++, iva1.get("SERIE"));
		invoiceCheckQuery.setObject(inx++, iva1.get("NUMERO"));
		ResultSet rst = invoiceCheckQuery.executeQuery();
		if (rst.next()) {
			throw new SQLException("El registro de IVA " + iva1.get("ANYO") + "-" + iva1.get("SERIE") + "." + iva1.get("NUMERO") + " se corresponde con la factura: " + rst.getObject("PROVEEDOR") + ", " + ((XDate) rst.getObject("FECHA")).getDMY() + ", " + rst.getObject("NUMERO"));
		}

		// El registro existente debe coincidir con los datos de la factura

		if (!"P".equals(iva1.get("CONTIP")) || !sameValue(iva1.get("CONCOD"), supplierCode)) {
			throw buildMismatchError(iva1, "el sujeto pasivo");
		}
		if (!sameValue(iva1.get("FECHAREG"), ivaRow.get("IVAFECHA")))
			throw buildMismatchError(iva1, "la fecha de registro");
		if (!sameValue(iva1.get("FECHADOC"), ivaRow.get("FACFECHA")))
			throw buildMismatchError(iva1, "la fecha del documento");
		if (!sameValue(iva1.get("DOCUMENTO"), ivaRow.get("FACNUMERO")))
			throw buildMismatchError(iva1, "el documento");
		for (int p = 1; p <= 5; ++p) {
			if (!sameValue(iva1.get("IVABIM" + p), ivaRow.get("IVABIM" + p)))
				throw buildMismatchError(iva1, "la base imponible de IVA " + p);
			if (!sameValue(iva1.get("IVAPOR" + p), ivaRow.get("IVAPOR" + p)))
				throw buildMismatchError(iva1, "el porcent. de IVA " + p);
			if (!sameValue(iva1.get("IVAIMP" + p), ivaRow.get("IVAIMP" + p)))
				throw buildMismatchError(iva1, "el importe de IVA " + p);
			if (!sameValue(iva1.get("RECBIM" + p), ivaRow.get("RECBIM" + p)))
				throw buildMismatchError(iva1, "la base de recargo " + p);
			if (!sameValue(iva1.get("RECPOR" + p), ivaRow.get("RECPOR" + p)))
				throw buildMismatchError(iva1, "el porcent. de recargo " + p);
			if (!sameValue(iva1.get("RECIMP" + p), ivaRow.get("RECIMP" + p)))
				throw buildMismatchError(iva1, "el importe de recargo " + p);
		}
		if (!sameValue(iva1.get("BASEEX"), ivaRow.getBigDecimal("BIMX").subtract(ivaRow.getBigDecimal("GASTOSF"))))
			throw buildMismatchError(iva1, "la base exenta");
		BigDecimal d = ivaRow.getBigDecimal("IDPPAGX").add(ivaRow.getBigDecimal("IDPPAG1")).add(ivaRow.getBigDecimal("IDPPAG2")).add(ivaRow.getBigDecimal("IDPPAG3")).add(ivaRow.getBigDecimal("IDPPAG4"));
		final BigDecimal idppag5 = ivaRow.getBigDecimal("IDPPAG5");
		if (idppag5 != null)
			d = d.add(idppag5);
		if (!sameValue(iva1.get("PRONPAGO"), d))
			throw buildMismatchError(iva1, "el descuento por pronto pago");
		if (!sameValue(iva1.get("GASTOSF"), ivaRow.get("GASTOSF")))
			throw buildMismatchError(iva1, "los gastos financieros");
		if (!sameValue(iva1.get("SUPLIDOS"), ivaRow.get("SUPLIDOS")))
			throw buildMismatchError(iva1, "los suplidos");
		if (!sameValue(iva1.get("BASERET"), ivaRow.get("BASERET")))
			throw buildMismatchError(iva1, "la base de retenci\u00f3n");
		if (!sameValue(iva1.get("PORRET"), ivaRow.get("PORRET")))
			throw buildMismatchError(iva1, "el porcentaje de retenci\u00f3n");
		if (!sameValue(iva1.get("IMPRET"), ivaRow.get("IMPRET")))
			throw buildMismatchError(iva1, "el importe de retenci\u00f3n");
	}

	/**
	 * The key is written as ANYO-SERIE.NUMERO, the same form used when naming the record
	 * elsewhere.
	 */
	private SQLException buildMismatchError(SQLRow iva1, String campo) {
		final String pk = iva1.get("ANYO") + "-" + iva1.get("SERIE") + "." + iva1.get("NUMERO");
		return new SQLException("Error de comprobaci\u00f3n en el registro de IVA " + pk + ":\nNo coincide " + campo + ".");
	}

	// ---------- Actualizacion COMFACTURAS ----------

	private void insertInvoice() throws SQLException {
		// The column list has 18 fixed columns plus four per bucket for six buckets, 42 in all.
		// One leading placeholder plus 41 more from the loop matches that count, and the values
		// below must follow the same order.
		if (insertStatement == null) {
			final StringBuilder sbf = new StringBuilder();
			sbf.append("INSERT INTO COMFACTURAS (PROVEEDOR,FECHA,NUMERO,");
			sbf.append("DTOCOM,DTOESP,DTOPPAG,PGASFIN,GASTOSMC,");
			sbf.append("PORTES,PORTESI,EMBALAJES,EMBALAJESI,IVAPORTES,");
			sbf.append("IVAEMBAL,IVAANYO,IVASERIE,IVANUMERO,OBSERV");
			for (int p = 0; p <= 5; ++p) {
				final Object suffix = (p == 0) ? "X" : p;
				sbf.append(",BRUTO" + suffix);
				sbf.append(",IDCOM" + suffix);
				sbf.append(",IDESP" + suffix);
				sbf.append(",IDPPAG" + suffix);
			}
			sbf.append(") VALUES (?");
			for (int i = 1, m = 42; i < m; ++i)
				sbf.append(",?");
			sbf.append(')');
			insertStatement = prepare(sbf.toString());
		}

		int inx = 1;
		insertStatement.setObject(inx++, supplierCode);
		insertStatement.setObject(inx++, ivaRow.get("FACFECHA"));
		insertStatement.setObject(inx++, invoiceNumber());
		insertStatement.setObject(inx++, ivaRow.get("DTOCOM"));
		insertStatement.setObject(inx++, ivaRow.get("DTOESP"));
		insertStatement.setObject(inx++, ivaRow.get("DTOPPAG"));
		insertStatement.setObject(inx++, ivaRow.get("PGASFIN"));
		insertStatement.setObject(inx++, ivaRow.get("GASTOSMC"));
		insertStatement.setObject(inx++, ivaRow.get("PORTES"));
		insertStatement.setObject(inx++, ivaRow.get("PORTESI"));
		insertStatement.setObject(inx++, ivaRow.get("EMBALAJES"));
		insertStatement.setObject(inx++, ivaRow.get("EMBALAJESI"));
		insertStatement.setObject(inx++, ivaRow.get("IVAPORTES"));
		insertStatement.setObject(inx++, ivaRow.get("IVAEMBAL"));
		insertStatement.setObject(inx++, ivaRow.get("IVAANYO"));
		insertStatement.setObject(inx++, ivaRow.get("IVASERIE"));
		insertStatement.setObject(inx++, ivaRow.get("IVANUMERO"));
		insertStatement.setObject(inx++, ivaRow.get("OBSERV"));
		for (int p = 0; p <= 5; ++p) {
			final Object suffix = (p == 0) ? "X" : p;
			insertStatement.setObject(inx++, ivaRow.get("BRUTO" + suffix));
			insertStatement.setObject(inx++, ivaRow.get("IDCOM" + suffix));
			insertStatement.setObject(inx++, ivaRow.get("IDESP" + suffix));
			insertStatement.setObject(inx++, ivaRow.get("IDPPAG" + suffix));
		}
		insertStatement.executeUpdate();
	}

	/**
	 * With no supplier invoice number, the VAT record key in the form ANYO-SERIE.NUMERO is used
	 * instead. Each call also stores the number in the result row.
	 */
	private String invoiceNumber() {
		String sdn = ivaRow.getString("FACNUMERO");
		if (sdn == null) {
			sdn = ivaRow.get("IVAANYO") + "-" + ivaRow.get("IVASERIE") + "." + ivaRow.get("IVANUMERO");
		}
		resultRow.set("FACNUMERO", sdn);
		return sdn;
	}

	private void markDeliveryNotes() throws SQLException {
		if (distributionSaver == null) {
			distributionSaver = new PurchaseNoteForm();
			distributionSaver.attach(this);
		}
		distributionSaver.clear();
		// Each note is loaded by key, given the invoice's final conditions, exchange rate, date
		// and number, and written back.
		for (Object tupla1 : deliveryNotes) {
			final XDate fecha = ((XArray) tupla1).getDate(0);
			final String numero = ((XArray) tupla1).getString(1);
			distributionSaver.find(supplierCode, fecha, numero);
			SQLRow fac1 = distributionSaver.getRow();
			fac1.set("FORMAPAGO", ivaRow.get("FORMAPAGO"));
			fac1.set("DTOCOM", ivaRow.get("DTOCOM"));
			fac1.set("DTOESP", ivaRow.get("DTOESP"));
			fac1.set("DTOPPAG", ivaRow.get("DTOPPAG"));
			fac1.set("CAMBIO", ivaRow.get("CAMBIO"));
			fac1.set("FACFECHA", ivaRow.get("FACFECHA"));
			fac1.set("FACNUMERO", invoiceNumber());
			distributionSaver.update();
		}
	}

	/**
	 * Reparte el importe de la factura entre las cuentas de contrapartida.
	 * Devuelve null si no se genera asiento.
	 */

	private XArray accountBreakdown() throws SQLException {
		// Each note's lines are discounted by the line discount, then by the commercial and
		// special rates, converted to local currency, and booked to the article, family or invoice
		// counterpart account. Included carriage and packaging follow. Any rounding gap against
		// the invoice totals goes to the largest account.
		if (!hasAccountingEntry)
			return null;
		final TreeMap todascuentas = new TreeMap(); // <CUENTA, IMPORTE>
		final Iterator tupla1 = deliveryNotes.iterator();
		// Computed once for the whole breakdown and passed to each surcharge step.
		final BigDecimal minivapor = deductibleOf(findIvaSerie(ivaRow.getString("IVASERIE")));
		final BigDecimal dtocom = ivaRow.getBigDecimal("DTOCOM");
		final BigDecimal dtoesp = ivaRow.getBigDecimal("DTOESP");
		while (tupla1.hasNext()) {
			// Per-note totals are gathered separately so the onLineAccounted hook can see and
			// change them before they join the invoice totals.
			TreeMap cuentas = new TreeMap();
			final Iterator tupla2 = ((XArray) tupla1.next()).iterator();
			final XDate fecha = (XDate) tupla2.next();
			final String numero = (String) tupla2.next();
			final ResultSet comalblin = queryLines(supplierCode, fecha, numero);
			while (comalblin.next()) {
				BigDecimal d = AmountMath.applyDiscount(comalblin.getBigDecimal("UNIDADES"), comalblin.getBigDecimal("PRECIO"), comalblin.getBigDecimal("DESCUENTO"));
				d = AmountMath.applyDiscountRate(d, dtocom);
				d = AmountMath.applyDiscountRate(d, dtoesp);
				// Zero amounts are skipped, so they never pick an account or raise the
				// missing-account error.
				if (d.signum() == 0)
					continue;
				// Cuenta de compras o de abono de compras según el signo del importe
				final String tipo = (d.signum() > 0) ? "COMPRAS" : "ABCOMPRAS";
				String contra = comalblin.getString("A." + tipo); // cuenta del artículo
				final Integer tipoiva = (Integer) comalblin.getObject("TIPOIVA");
				// Fallback order is the article account, then the family account, then the invoice
				// counterpart.
				if (contra == null)
					contra = comalblin.getString("F." + tipo);
				if (contra == null)
					contra = ivaRow.getString("CONTRAP");
				addTaxAmount(cuentas, tipoiva, minivapor, contra, convertCurrency(d));
			}
			onLineAccounted(supplierCode, fecha, numero, ivaRow, cuentas);
			mergeAccounts(todascuentas, cuentas);
		}
		// Carriage and packaging are added only when flagged as included. They use the parameter
		// account if set, otherwise CONTRAP, and the VAT type given for them.
		if (ivaRow.getBoolean("PORTESI"))
			addTaxAmount(todascuentas, ivaRow.getInteger("IVAPORTES"), minivapor, portesAccount != null ? portesAccount : ivaRow.getString("CONTRAP"), convertAmount("PORTES"));
		if (ivaRow.getBoolean("EMBALAJESI"))
			addTaxAmount(todascuentas, ivaRow.getInteger("IVAEMBAL"), minivapor, packagingAccount != null ? packagingAccount : ivaRow.getString("CONTRAP"), convertAmount("EMBALAJES"));
		// La diferencia con el total de la factura se asigna a la cuenta con mayor importe absoluto.

		String mayor = null;
		BigDecimal maximp = Amounts.ZERO;
		BigDecimal suma = Amounts.ZERO;
		for (Map.Entry cuenta : (Set<Map.Entry>) todascuentas.entrySet()) {
			BigDecimal d1 = (BigDecimal) cuenta.getValue();
			suma = suma.add(d1);
			d1 = d1.abs();
			// A strict comparison keeps the first account in key order on ties; an empty map or
			// all-zero amounts leave mayor null.
			if (maximp.compareTo(d1) < 0) {
				mayor = (String) cuenta.getKey();
				maximp = d1;
			}
		}
		BigDecimal problema = Amounts.ZERO;
		for (int p = 0; p <= 5; ++p) {
			final Object suffix = (p == 0) ? "X" : p;
			// Per bucket, the expected amount is BRUTO minus IDCOM and IDESP, plus carriage and
			// packaging when they are included and belong to that VAT type. A null type places
			// them in bucket 0.
			BigDecimal d2 = ivaRow.getBigDecimal("BRUTO" + suffix);
			d2 = d2.subtract(ivaRow.getBigDecimal("IDCOM" + suffix));
			d2 = d2.subtract(ivaRow.getBigDecimal("IDESP" + suffix));
			if (ivaRow.getBoolean("PORTESI")) {
				final Integer pde = ivaRow.getInteger("IVAPORTES"); // porte incluido en las líneas de IVA
				if ((pde == null && p == 0) || (pde != null && p == pde))
					d2 = d2.add(ivaRow.getBigDecimal("PORTES"));
			}
			if (ivaRow.getBoolean("EMBALAJESI")) {
				final Integer iva = ivaRow.getInteger("IVAEMBAL");
				if ((iva == null && p == 0) || (iva != null && p == iva))
					d2 = d2.add(ivaRow.getBigDecimal("EMBALAJES"));
			}
			final BigDecimal d3 = convertCurrency(d2);
			problema = problema.add(applySurcharge(p, minivapor, d3));
		}
		// Diferencia entre el total de la factura y la suma de las cuentas
		final BigDecimal deficit = problema.subtract(suma);
		if (deficit.signum() != 0) {
			if (mayor == null)
				mayor = ivaRow.getString("CONTRAP");
			else if (!todascuentas.containsKey(mayor))
				throw new SQLException(); // no deberia producirse
			addToAccount(todascuentas, mayor, deficit);
		}
		// Every returned entry carries the invoice's imputation, and entries come out in account
		// key order.
		final String origen = ivaRow.getString("IMPUTACION");
		final XArray contrapartidas = new XArray(todascuentas.size());
		for (Map.Entry cuenta : (Set<Map.Entry>) todascuentas.entrySet()) {
			final XArray dat = new XArray(3);
			dat.add(cuenta.getKey());
			dat.add(origen);
			dat.add(cuenta.getValue());
			contrapartidas.add(dat);
		}
		return contrapartidas;
	}

	/**
	 * Does nothing here. It is called once per note after its lines are booked, with that note's
	 * account map, before the map is merged.
	 */
	protected void onLineAccounted(Integer proveedor, XDate fecha, String numero, SQLRow iva1, final TreeMap cuentas) {
	}

	/**
	 * Adds the non-deductible share of VAT to an amount. For 100.00 at 21 % with 60 % deductible,
	 * VAT is 21.00, the non-deductible 40 % is 8.40, and the result is 108.40. It applies only to
	 * a supplier with IVA, outside the equivalence regime, for a VAT type from 1 to 5 and a
	 * deductible other than 100.
	 */
	protected BigDecimal applySurcharge(Integer p, BigDecimal minivapor, BigDecimal d) {
		if (supplierIva && !equivalenceRegime && p != null && p.intValue() != 0 && minivapor.compareTo(Amounts.HUNDRED) != 0) {
			d = d.add(d.multiply(ivaRow.getBigDecimal("IVAPOR" + p)).divide(Amounts.HUNDRED, 2, RoundingMode.HALF_UP).multiply(Amounts.HUNDRED.subtract(minivapor)).divide(Amounts.HUNDRED, 2, RoundingMode.HALF_UP));
		}
		return d;
	}

	protected void addTaxAmount(final TreeMap cuentas, Integer p, BigDecimal minivapor, String contra, BigDecimal d) throws SQLException {
		d = applySurcharge(p, minivapor, d);
		addToAccount(cuentas, contra, d);
	}

	/**
	 * A null account throws. A total that reaches zero removes its key, so 50.00 followed by
	 * -50.00 leaves no entry and the maps never hold zero balances.
	 */
	protected void addToAccount(final TreeMap cuentas, String contra, BigDecimal importe) throws SQLException {
		if (contra == null)
			throw new SQLException("No se ha definido la contrapartida.");
		BigDecimal resto = (BigDecimal) cuentas.get(contra);
		resto = (resto == null) ? importe : resto.add(importe);
		if (resto.signum() == 0)
			cuentas.remove(contra);
		else
			cuentas.put(contra, resto);
	}

	private void mergeAccounts(TreeMap todascuentas, TreeMap cuentas) throws SQLException {
		for (Map.Entry cuenta : (Set<Map.Entry>) cuentas.entrySet()) {
			addToAccount(todascuentas, (String) cuenta.getKey(), (BigDecimal) cuenta.getValue());
		}
	}

	/**
	 * The INDEX clause limits the rows to one note, so callers get that note's lines only and must
	 * read them before the next call.
	 */
	private ResultSet queryLines(Integer proveedor, XDate fecha, String numero) throws SQLException {
		if (lineQuery == null)
			lineQuery = prepare("SELECT UNIDADES,PRECIO,DESCUENTO,TIPOIVA," + "A.COMPRAS,A.ABCOMPRAS,F.COMPRAS,F.ABCOMPRAS " + "FROM COMALBLIN,ARTICULOS A,FAMILIAS F " + "WHERE ARTICULO=A.CODIGO AND A.FAMILIA=F.CODIGO " + "ORDER BY PROVEEDOR,FECHA,NUMERO INDEX PROVEEDOR=?,FECHA=?,NUMERO=?");
		int inx = 1;
		lineQuery.setObject(inx++, proveedor);
		lineQuery.setObject(inx++, fecha);
		lineQuery.setObject(inx++, numero);
		return lineQuery.executeQuery();
	}

	/**
	 * The rate is compared by value, so 1.000 also leaves the amount untouched. Otherwise the
	 * product is rounded half-up to two decimals, for example 12.35 × 0.9 = 11.115 becomes 11.12.
	 */
	protected BigDecimal convertCurrency(BigDecimal d2) {
		final BigDecimal cambio = ivaRow.getBigDecimal("CAMBIO");
		if (cambio.compareTo(Amounts.ONE) != 0)
			d2 = d2.multiply(cambio).setScale(2, RoundingMode.HALF_UP);
		return d2;
	}

	private BigDecimal convertAmount(String nombre) {
		final BigDecimal origen = ivaRow.getBigDecimal(nombre);
		return convertCurrency(origen);
	}

	/**
	 * Expects [name, size, stream]. The key comes from the saver row, so this must run after
	 * saveIvaRecord, on either of its paths.
	 */
	private void storeDocument(XArray archivo) throws SQLException {
		if (archivo == null)
			return;
		int inx = 0;
		final String nombre = (String) archivo.get(inx++);
		final int size = (Integer) archivo.get(inx++);
		final InputStream flujo = (InputStream) archivo.get(inx++);
		assert inx == archivo.size();

		final SQLRow iva1 = ivaSaver.getRow();
		final XMap clave = new XMap();
		clave.put("ANYO", iva1.get("ANYO"));
		clave.put("SERIE", iva1.get("SERIE"));
		clave.put("NUMERO", iva1.get("NUMERO"));
		clave.put("FECHA", iva1.get("FECHAREG"));
		clave.put("NOMBRE", nombre);
		if (documentSaver == null) {
			documentSaver = new DocumentStore();
			documentSaver.attach(this);
		}
		documentSaver.setTable("DOCIVASOP", "FILE");
		documentSaver.store(clave, nombre, size, flujo);
	}

	@Override
	public SQLRow nextRow() {
		// Hands out queued rows one per call and null once the queue is empty.
		return rows.isEmpty() ? null : (SQLRow) rows.remove();
	}

	@Override
	public void close() {
		// Each statement is nulled after closing so the next execute prepares it again on first
		// use.
		closeQuietly(supplierQuery);
		supplierQuery = null;
		closeQuietly(ivaSerieQuery);
		ivaSerieQuery = null;
		closeQuietly(deliveryNoteQuery);
		deliveryNoteQuery = null;
		closeQuietly(lineQuery);
		lineQuery = null;
		closeQuietly(paymentQuery);
		paymentQuery = null;
		closeQuietly(accountNameQuery);
		accountNameQuery = null;
		closeQuietly(imputationNameQuery);
		imputationNameQuery = null;
		closeQuietly(invoiceCheckQuery);
		invoiceCheckQuery = null;
		closeQuietly(insertStatement);
		insertStatement = null;
		closeQuietly(ivaSaver);
		closeQuietly(distributionSaver);
		closeQuietly(documentSaver);
		rows.clear();
	}

}
