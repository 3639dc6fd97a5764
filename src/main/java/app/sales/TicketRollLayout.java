/*
 * Runner for the ticket roll. It holds the format row and the formatters shared with
 * TicketRollRows, and builds one TableBuilder template. The template's groups define the roll's
 * line types: bold text, centered text, ticket, total, item line (units, concept, amount) and the
 * three tax columns. createPrintable returns a new TicketRollRows section for each call. That
 * section copies this template for each page and reads data, layout and the formatters directly.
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

class TicketRollLayout extends JobRunner {
  DataRow data;
  TableBuilder layout;
  DateFormatter dateFormat;
  TimeFormatter timeFormat;
  DecimalFormatter quantityFormat,amountFormat,totalFormat;
  /**
   * The owning form; createUnitsFormat reaches its management parameters through app.app.
   */
  final TicketRollForm app;

TicketRollLayout(TicketRollForm owner,DataRow filters,Dimension pagesize,Insets margins,DataRow data) throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, SocketException {
super(owner,filters,pagesize,margins);
app=owner;
this.data=data;
// data is assigned before any format is created, since each format reads COMADECIMAL from it.
dateFormat=new DateFormatter(data.getString("FFECHA"),"es");
timeFormat=new TimeFormatter();
// TicketRollRows also uses quantityFormat for tax percentages.
quantityFormat=createFormat(4,2);
quantityFormat.setMinDecimals(0);
amountFormat=createFormat(7,2);
totalFormat=createFormat(7,2);
buildBody();
}

private void buildBody() {
// The page area comes from the size and margins passed to the superclass constructor.
layout=new TableBuilder(getPageArea(),FontStyle.NORMAL);
layout.addColumn("NEGRITA",FontStyle.BOLD,-1,Alignment.CENTER);
layout.endGroup();
layout.addColumn("TEXTO",-1,Alignment.CENTER);
layout.endGroup();
layout.addColumn("TICKET");
layout.endGroup();
layout.addColumn("TOTAL",-1,Alignment.RIGHT);
layout.endGroup();
layout.addColumn("UNIDADES",FontStyle.DETAIL,createUnitsFormat());
layout.addGap();
layout.addColumn("CONCEPTO",FontStyle.DETAIL);
layout.addGap();
layout.addColumn("IMPORTE",createFormat(7,2));
layout.endGroup();
// Short tax headings are replaced by fixed samples, as in the print layout: a 3-character "IVA"
// becomes "12,34 %".
String ivapor=data.getString("IVAPOR"),ivabim=data.getString("IVABIM"),ivaimp=data.getString("IVAIMP");
if (ivapor.length()<7) ivapor="12,34 %";
if (ivabim.length()<9) ivabim="12.345,67";
if (ivaimp.length()<9) ivaimp="12.345,67";
layout.addGap(-1);
layout.addColumn("IVAPOR",FontStyle.DETAIL,new TextFormat(ivapor),Alignment.RIGHT);
layout.addGap();
layout.addColumn("IVABIM",FontStyle.DETAIL,new TextFormat(ivabim),Alignment.RIGHT);
layout.addGap();
layout.addColumn("IVAIMP",FontStyle.DETAIL,new TextFormat(ivaimp),Alignment.RIGHT);
layout.addGap(-1);
layout.endGroup();
}

private DecimalFormatter createUnitsFormat() {
// Uses 3 positions from ArticleCodeField with the form's management parameters, without grouping.
DecimalFormatter df=ArticleCodeField.quantityFormat(3,app.app);
df.setDecimalComma(data.getBoolean("COMADECIMAL"));
df.setGrouping(false);
return df;
}

private DecimalFormatter createFormat(int intpos,int decpos) {
DecimalFormatter df=new DecimalFormatter(intpos,decpos);
df.setDecimalComma(data.getBoolean("COMADECIMAL"));
return df;
}

@Override
public ReportSection2 createPrintable(Rectangle bounds,Connection con,DataRow filters) {
// Each call returns a new section, which runs the roll query in its constructor.
return new TicketRollRows(this,bounds,con,filters);
}
}
