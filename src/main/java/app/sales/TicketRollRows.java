/*
 * Produces the roll's pages from the INF_TPVROLLO procedure result. The constructor runs the call
 * with warehouse, register, dates and starting point. getPage turns records into a queue of
 * display rows, one record at a time, and writes them into a copy of the layout template until the
 * page is full. Rows left in the queue carry over to the next page, and a null entry marks an
 * underline. Records are classified by null columns: no NUMERO closes a day, FECHA opens a ticket,
 * TOTAL closes a ticket, otherwise it is an item line.
 */
package app.sales;

import bd4.jdbc.SQLQuery;
import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;

import java.awt.Rectangle;
import java.sql.Connection;
import java.util.Iterator;
import java.util.LinkedList;

class TicketRollRows extends ReportSection2 {
  private Integer register;
  private SQLQuery query;
  /**
   * Column names of each display row, in the order that getPage copies them by position.
   */
  private SQLRowType rowType=new SQLRowType();
  /**
   * Pending rows; a null entry means underline instead of printing a line.
   */
  private LinkedList rows=new LinkedList();
  final TicketRollLayout layout;

TicketRollRows(TicketRollLayout owner,Rectangle bounds,Connection con,DataRow filters) {
super(bounds);
layout=owner;
register=(Integer)filters.getValue("CAJA");
query=new SQLQuery(con,"CALL INF_TPVROLLO (?,?,?,?,?)");
// The five arguments are set in the order of the call's placeholders.
int param=1;
query.set(param++,filters.getValue("ALMACEN"));
query.set(param++,register);
query.set(param++,filters.getValue("FECHAINI"));
query.set(param++,filters.getValue("FECHAFIN"));
query.set(param++,filters.getValue("INICIO"));
query.run();
addColumns();
}

private void addColumns() {
rowType.add("NEGRITA");
rowType.add("TEXTO");
rowType.add("TICKET");
rowType.add("TOTAL");
rowType.add("UNIDADES");
rowType.add("CONCEPTO");
rowType.add("IMPORTE");
rowType.add("IVAPOR");
rowType.add("IVABIM");
rowType.add("IVAIMP");
}

private void addTaxRows() {
// Steps past the current total record to the tax records, which run while IVAPOR is non-null.
query.next();
boolean xivapor=layout.data.getBoolean("XIVAPOR");
SQLRow row=new SQLRow(rowType);
// With XIVAPOR off, the tax records are still consumed but no rows are added.
if (xivapor) {
row.set("IVAPOR",layout.data.getString("IVAPOR"));
row.set("IVABIM",layout.data.getString("IVABIM"));
row.set("IVAIMP",layout.data.getString("IVAIMP"));
rows.add(row);
} 
while (query.hasNext() && query.get("IVAPOR")!=null) {
if (xivapor) {
row=new SQLRow(rowType);
row.set("IVAPOR",layout.quantityFormat.format(query.get("IVAPOR")));
row.set("IVABIM",layout.amountFormat.format(query.get("IVABIM")));
row.set("IVAIMP",layout.amountFormat.format(query.get("IVAIMP")));
rows.add(row);
}
query.next();
}
}

private void addDayTotal() {
// Nulls before and after the day total underline the day block on both sides.
rows.add(null);
SQLRow row=new SQLRow(rowType);
rows.add(row);
row.set("NEGRITA",layout.dateFormat.format(query.get("FECHA"))+"    "+
  layout.data.getValue("TOTAL")+":  "+layout.totalFormat.format(query.get("TOTAL")));
addTaxRows();
rows.add(null);
// A blank separator row is added only when more records follow.
if (query.hasNext()) rows.add(new SQLRow(rowType));
}

private void addTotalRow() {
SQLRow row=new SQLRow(rowType);
rows.add(row); // una única línea de datos para el total
// For example, a TOTAL heading of "Total" yields "Total:  " followed by the formatted amount.
row.set("TOTAL",layout.data.getValue("TOTAL")+":  "+layout.totalFormat.format(query.get("TOTAL")));
addTaxRows();
}

private void addMembreteLines(TableBuilder layout,String source,String column) {
String membrete=this.layout.data.getString(source);
if (membrete!=null) {
// this.layout is the runner; the parameter layout is the page's TableBuilder, which splits the
// text for the column, one row per line.
LinkedList lines=layout.splitLines(column,membrete);
for (Iterator it=lines.iterator(); it.hasNext(); ) {
SQLRow row=new SQLRow(rowType);
row.set(column,(String)it.next());
rows.add(row);
}
}
}

private void addTicketHeader() {
SQLRow row;
rows.add(row=new SQLRow(rowType)); // línea ticket-caja-número
// For example, heading "Ticket", register 2 and number 145 give "Ticket  2 . 145".
row.set("TEXTO",layout.data.getValue("TICKET")+"  "+register+" . "+query.get("NUMERO"));
rows.add(row=new SQLRow(rowType)); // línea fecha-hora
row.set("TEXTO",layout.dateFormat.format(query.get("FECHA"))+"    "+layout.timeFormat.format(query.get("HORA")));
query.next();
}

private void addRecord(TableBuilder layout) {
// Each branch advances the query, through addTaxRows, addTicketHeader or the next() below, and
// each queues at least one row.
if (query.get("NUMERO")==null) addDayTotal(); // fin de día: total de día y tax-rows
else if (query.get("FECHA")!=null) { // inicio de ticket: cabecera (y membrete)
addMembreteLines(layout,"M.MEMBRETN","NEGRITA");
addMembreteLines(layout,"M.MEMBRETR","TEXTO");
addTicketHeader();
}
else if (query.get("TOTAL")!=null) { // fin de ticket: pie, totales y tax-rows
addTotalRow();
addMembreteLines(layout,"PIE","TEXTO");
rows.add(new SQLRow(rowType));
}
else { // línea de concepto: recorrer una a una las filas de artículos
SQLRow row=new SQLRow(rowType);
row.set(query);
rows.add(row);
query.next();
}
}

@Override
public ReportPage getPage(int pageno) {
ReportPage page=newPage();
// Each page gets a fresh copy of the template, so the line count starts again.
TableBuilder dest=new TableBuilder(layout.layout);
int y=dest.remainingLines();
page.add(dest);
// Stops when the page is full or both the queue and the query are exhausted.
while (dest.remainingLines()>0 && (!rows.isEmpty() || query.hasNext())) {
// addRecord always queues a row, so removeFirst has an entry.
if (rows.isEmpty()) addRecord(dest);
SQLRow src=(SQLRow)rows.removeFirst();
if (src==null) { // fin de día
dest.underline("TEXTO","TEXTO"); // cerrar bloque de filas
// continue skips newLine for this entry.
continue;
}
for (int col=1;col<=rowType.getColumnCount();col++) {
String column=rowType.getName(col);
Object value=src.get(col);
dest.setValue(column,value);
}
dest.newLine();
}
// Returns null when no line was written, e.g. remainingLines still 60 after the loop.
return (y==dest.remainingLines() ? null : page);
}
}
