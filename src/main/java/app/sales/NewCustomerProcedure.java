/*
 * Registers a customer from a map of fields and returns the new customer code as a single row with
 * one column. execute reads the map and fills in defaults, then calls a CustomerCreate created
 * once and attached to this procedure. The returned code goes into resultRow, which nextRow
 * returns once after each successful execute. close releases the creator.
 */
package app.sales;

import bd4.jdbc.Procedure;
import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;

import java.sql.SQLException;
import java.sql.Types;

import lib.util.XArray;
import lib.util.XDate;
import lib.util.XMap;

/**
 * Procedimiento almacenado para dar de alta un nuevo cliente.
 */
public class NewCustomerProcedure extends Procedure {
    private CustomerCreate customerInserter;
    private boolean ready;
    private final SQLRow resultRow = createRow(customerRowType);
    private static final SQLRowType customerRowType;

    static {
	customerRowType = new SQLRowType();
	customerRowType.add("CODIGO", Types.INTEGER);
    }

    public NewCustomerProcedure () {}

    @Override
    public void execute (XArray parameters) throws SQLException {
	if (parameters.size() != 1)
	    throw new SQLException("XNEW_CLIENTE sólo admite un parámetro "+
				   "de tipo 'Map' con los datos del nuevo "+
				   "cliente.");
	XMap xmap = (XMap) parameters.get(0);
	// TIPOG, TIPONIF and MONEDA default to 1 when absent. FALTA defaults to the current date, and
	// CODPAIS is upper-cased when present.
	Integer tipoG = xmap.getInteger("TIPOG"),
	    tipoNif = xmap.getInteger("TIPONIF");
	XDate falta = XDate.get(xmap.get("FALTA"));
	Integer moneda = xmap.getInteger("MONEDA");
	String codpais = xmap.getString("CODPAIS");
	if (customerInserter == null) {
	    customerInserter = new CustomerCreate();
	    customerInserter.attach(this);
	}
	// The leading null and the trailing null, false and "P" are fixed here and can't come from the
	// map. Every other field is passed straight from the map without defaults.
	Integer result = customerInserter.createCustomer
	    (null, tipoG == null ? Integer.valueOf(1) : tipoG,
	     xmap.getString("NOMBREF"),
	     xmap.getString("NOMBREC"),
	     xmap.getString("DOMICILIO"),
	     xmap.getString("DOMICILIO2"),
	     xmap.getString("CPOSTAL"),
	     xmap.getString("POBLACION"),
	     xmap.getString("PROVINCIA"),
	     xmap.getString("PAIS"),
	     xmap.getString("DNICIF"),
	     codpais == null ? null : codpais.toUpperCase(),
	     tipoNif == null ? Integer.valueOf(1) : tipoNif,
	     xmap.getString("TELEFONO1"),
	     xmap.getString("TELEFONO2"),
	     xmap.getString("FAX"),
	     xmap.getString("EMAIL"),
	     xmap.getString("WEB"),
	     xmap.getString("CONTACTO"),
	     falta == null ? new XDate() : falta,
	     xmap.getString("OBSERV"),
	     moneda == null ? Integer.valueOf(1) : moneda,
	     xmap.getInteger("FORMAPAGO"),
	     xmap.getInteger("REPRESENTANTE"),
	     xmap.getInteger("ATRANSPORTE"),
	     xmap.getString("FACMAIL"), null, false, "P");
	// The code is stored exactly as createCustomer returns it and is not checked here.
	resultRow.set("CODIGO", result);
	ready = true;
    }

    @Override
    public SQLRow nextRow () {
	boolean wasReady = ready;
	ready = false;
	return wasReady ? resultRow : null;
    }

    @Override
    public void close () {
	closeQuietly(customerInserter);
    }
}
