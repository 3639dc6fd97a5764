/*
 * Builds the single-ticket print job. createDocument turns the filter row into a map, and
 * loadTicketData reads the ticket format selected by FORMATO into a DataRow: page measures, tax
 * headings, logo image and letterhead texts. Both are then handed to TicketPrintLayout. The query
 * runs inside the owner's execute callback, so a checked SQLException is rethrown unchecked
 * through sneakyThrow to leave the lambda.
 */
package app.sales;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import lib.util.XMap;

/**
 * Impresión de tickets.
 */
public class TicketPrintForm extends ReportJob {

/**
 * Management parameters passed on to the layout, which takes quantity formats and the mailer from
 * them.
 */
protected ManagementParams app;

  public TicketPrintForm(AppContext2 owner,ManagementParams app) {
this(owner,app,"Impresión de tickets");
}

  protected TicketPrintForm(AppContext2 owner,ManagementParams app,String title) {
super(owner,title);
setThreaded(false);
this.app=app;
resetMargins();
}

/**
 * The result holds one column per selected column, named as the result metadata reports it, and
 * the values of the first matching format row.
 */
public static DataRow loadTicketData(final AppContext2 owner,XMap params) throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, SocketException {
final DataRow data=new DataRow();
owner.execute(() -> {
try (PreparedStatement stmt=owner.getConnection().prepareStatement("SELECT VRFTQR,TICKET,NOTA,CLIENTE,OBSERV,ARTSERIE,PRECIO,DESCUENTO,VENDEDOR,MESA,TOTAL,ACUENTA,PENDIENTE,EFECTIVO,ENTREGADO,BONO,DEVUELTO,TARJETA,TITULAR,NUMAUTORIZ,IVAPOR,IVABIM,IVAIMP,XCAJA,XARTICULO,XARTSERIE,XPRECIO,XDESCUENTO,XVENDEDOR,XMESA,XIVAPOR,FFECHA,COMADECIMAL,PIE,PAGANCHURA,PAGALTURA,PAGMARSUP,PAGMARIZQ,PAGMARINF,PAGMARDER,L.IMAGEN,M.MEMBRETN,M.MEMBRETR FROM FORTICKETS,LOGOTIPOS L,MEMBRETES M WHERE CODIGO=? AND LOGOTIPO=L.CODIGO AND MEMBRETE=M.CODIGO")) {
stmt.setObject(1,params.get("FORMATO"));
// Only the first row is read.
ResultSet rst=stmt.executeQuery(); rst.next();
ResultSetMetaData rsm=rst.getMetaData();
int ncols=rsm.getColumnCount();
// All column names are declared first, then a second pass fills the values by the same 1-based
// position.
for (int i=1;i<=ncols;i++) {
String name=rsm.getColumnName(i);
data.addColumn(name);
}
for (int i=1;i<=ncols;i++) {
data.set(i,rst.getObject(i));
}
} catch (SQLException e) {
// sneakyThrow never returns; writing it as a throw lets the lambda compile without declaring
// SQLException.
throw sneakyThrow(e);
}
});
return data;
}

@Override
public ReportTemplate createDocument(DataRow filters) throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, SocketException {
XMap params=filters.toMap();
DataRow data=loadTicketData(getOwner(),params);
// The layout reads the same params map for options such as VALORAR.
return new TicketPrintLayout(app,params,data);
}

// relanza la excepción sin declararla
@SuppressWarnings("unchecked")
private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
// T is inferred as RuntimeException at the call site, and the cast is erased at runtime, so any
// checked exception passes through undeclared.
throw (T) thrown;
}
}
