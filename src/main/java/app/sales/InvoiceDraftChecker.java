package app.sales;

import bd4.jdbc.Procedure;
import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import lib.util.XArray;
import lib.util.XDate;

/** Comprobación de la marca de borrador de una factura emitida. */
public class InvoiceDraftChecker extends Procedure {
private PreparedStatement invoiceQuery,tbaiQuery;
private boolean dirty;
/**
 * The static rowType is already built here, since static initializers run before instance fields.
 */
private SQLRow row= createRow(rowType);
private static final SQLRowType rowType;

static {
 rowType= new SQLRowType();
 rowType.add("BORRADOR",Types.BIT);
}
/** Comprueba la marca de borrador de una factura emitida.
  * Se devuelve borrador si la factura no existe y no borrador si la fecha
  * dada es posterior a la de la factura; en otro caso, depende del tipo de
  * firma y del estado de envío de la factura.
  * <pre> &nbsp;
  * nombre	tipo		descripción
  * año		Number		año de facturación
  * serie	String		serie de facturación
  * número	Number		número de la factura
  * tipo	Number		tipo de firma
  * fecha	Date		fecha opcional </pre>
  * @see #isDraft */
@Override
public void execute(XArray param) throws SQLException {
 int p= 0;
 Integer anyo= param.getInteger(p++);
 String serie= param.getString(p++);
 Integer de= param.getInteger(p++);
 Integer tipo= param.getInteger(p++);
 XDate fecha= param.getDate(p++);
 assert p==param.size();
 row.set("BORRADOR",isDraft(anyo,serie,de,tipo,fecha));
 dirty= true;
}
/** Comprueba la marca de borrador de una factura emitida. */
private boolean isDraft(Integer anyo, String serie, Integer de,
 Integer tipo, XDate fecha) throws SQLException {
 ResultSet facturaRset= queryInvoice(anyo,serie,de);
 // An invoice that does not exist counts as a draft.
 if (!facturaRset.next()) return true;
 XDate fecha0= (XDate)facturaRset.getObject("FECHA");
 // Only a date strictly after the invoice date makes it final; an equal date goes on to the
 // signature checks.
 if (fecha!=null && fecha.compareTo(fecha0)>0) return false;
 boolean verifactu= VatConfig.isVeriFactuCode(tipo);
 boolean tbai= VatConfig.isTicketBaiCode(tipo);
 // With a tax submission still pending, only VeriFactu and TicketBAI signature types count as
 // draft.
 if (facturaRset.getBoolean("I.TRIBPDTENV"))
  return verifactu || tbai;
 if (tbai && facturaRset.getString("T.TBAI")==null) return true; // (no hay firma)
 // VeriFactu invoices without a VRFTFAC record are drafts; other signature types are never drafts
 // here.
 return verifactu && !hasTbaiChain(anyo,serie,de);
}
/** Busca la factura emitida. */
private ResultSet queryInvoice(Integer anyo, String serie, Integer de)
 throws SQLException {
 if (invoiceQuery==null)
  invoiceQuery= prepare(
   "SELECT FECHA,I.TRIBPDTENV,T.TBAI FROM VENFACTURAS,IVAREP I,TBAIFAC T"+
   " WHERE ANYO=? AND SERIE=? AND NUMERO=? AND ANYO=I.ANYO AND SERIE=I.SERIE"+
   " AND NUMERO=I.NUMERO AND ANYO*=T.ANYO AND SERIE*=T.SERIE AND NUMERO*=T.NUMERO");
 int p= 1;
 invoiceQuery.setObject(p++,anyo);
 invoiceQuery.setObject(p++,serie);
 invoiceQuery.setObject(p++,de);
 return invoiceQuery.executeQuery();
}
/** Indica si la factura tiene algún registro en VRFTFAC. */
private boolean hasTbaiChain(Integer anyo, String serie, Integer numero)
 throws SQLException {
 if (tbaiQuery==null) {
  tbaiQuery= prepare("SELECT ANYO FROM VRFTFAC ORDER BY"+
   " ANYO,SERIE,NUMERO,CADENA INDEX ANYO=?,SERIE=?,NUMERO=?");
  // Only existence matters, so a single row is fetched.
  tbaiQuery.setFetchSize(1);
 }
 int p= 1;
 tbaiQuery.setObject(p++,anyo);
 tbaiQuery.setObject(p++,serie);
 tbaiQuery.setObject(p++,numero);
 return tbaiQuery.executeQuery().next();
}
/** Devuelve la marca de borrador. */
@Override
public SQLRow nextRow() {
 // The flag is returned once per execute; later calls return null.
 boolean dirty0= dirty;
 dirty= false;
 return dirty0 ? row : null;
}
/** Libera las sentencias preparadas. */
@Override
public void close() {
 closeQuietly(invoiceQuery); invoiceQuery= null;
 closeQuietly(tbaiQuery); tbaiQuery= null;
}
}
