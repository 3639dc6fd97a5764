/*
 * Sets up the ticket roll listing job. The constructor defaults the destination to the printer and
 * creates the TicketRollParams form for this job. createRunner loads the format chosen by FORMATO
 * into a DataRow: letterhead texts, tax headings, printer, and page measures. It sets the printer
 * mode from that row, converts the page size and margins to points, and returns a TicketRollLayout
 * that does the printing.
 */
package app.sales;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Rectangle;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

public class TicketRollForm extends ReportJob {

ManagementParams app;

  public TicketRollForm(AppContext2 owner, ManagementParams app) {
super(owner,"Listado de Rollo de Tickets");
setDestination("Impresora");
this.app=app;
// The parameter form is built with this job as owner; no reference to it is kept here.
new TicketRollParams(this);
}

@Override
public ReportSection2 createDefaultPage(Rectangle bounds,Connection con,DataRow filters) {
return null;
}

@Override
public JobRunner createRunner(DataRow filters) throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, SocketException {
final DataRow data=new DataRow();
getOwner().execute(() -> {
try (PreparedStatement stmt=getOwner().getConnection().prepareStatement("SELECT TICKET,TOTAL,IVAPOR,XIVAPOR,IVABIM,IVAIMP,XCAJA,FFECHA,COMADECIMAL,PIE,M.MEMBRETN,M.MEMBRETR,IMPRESORA,PAGANCHURA,PAGALTURA,PAGMARSUP,PAGMARIZQ,PAGMARINF,PAGMARDER FROM FORTICKETS,MEMBRETES M WHERE CODIGO=? AND MEMBRETE=M.CODIGO")) {
// FORMATO is filled in the parameter form by the register lookup.
stmt.setObject(1,filters.getValue("FORMATO"));
// Only the first format row is read.
ResultSet rst=stmt.executeQuery(); rst.next();
ResultSetMetaData rsm=rst.getMetaData();
int ncols=rsm.getColumnCount();
for (int i=1;i<=ncols;i++) {
String name=rsm.getColumnName(i);
data.addColumn(name);
}
for (int i=1;i<=ncols;i++) {
Object value=rst.getObject(i);
data.set(i,value);
}
} catch (SQLException e) {
// Rethrown unchecked so the checked SQLException can leave the lambda.
throw sneakyThrow(e);
}
});
// The row is filled only once execute has run, so IMPRESORA and the measures are read afterwards.
setMode(data.getString("IMPRESORA"));
Dimension size=new Dimension(FontFactory.toPoints(data.getInteger("PAGANCHURA")),FontFactory.toPoints(data.getInteger("PAGALTURA")));
// Insets take top, left, bottom, right, matching PAGMARSUP, PAGMARIZQ, PAGMARINF, PAGMARDER.
Insets margins=new Insets(FontFactory.toPoints(data.getInteger("PAGMARSUP")),FontFactory.toPoints(data.getInteger("PAGMARIZQ")),FontFactory.toPoints(data.getInteger("PAGMARINF")),FontFactory.toPoints(data.getInteger("PAGMARDER")));
return new TicketRollLayout(this,filters,size,margins,data);
}

// relanza la excepción sin declararla
@SuppressWarnings("unchecked")
private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
// The cast is erased at runtime, so the checked exception is thrown without being declared.
throw (T) thrown;
}
}
