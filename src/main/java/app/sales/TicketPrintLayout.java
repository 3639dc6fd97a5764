/*
 * Lays out a printed ticket from the format row. The constructor sets the page size and margins
 * from the row's measures, converted by FontFactory.toPoints, and creates the date and time
 * formatters. It then scales the logo and defines one TableBuilder template. Each template group
 * describes a line type: letterhead, title, centered text and item line, plus price/total and tax
 * lines when prices are shown. render gives the template to a new ReceiptReport that fills the
 * pages. All decimal formats follow the row's COMADECIMAL flag.
 */
package app.sales;

import java.awt.Rectangle;

import lib.util.SmtpMailer;
import lib.util.XMap;

/**
 * Impresión de ticket(s).
 */
public class TicketPrintLayout extends ReportTemplate {
  ManagementParams app;
  protected DataRow data;
  boolean valued;
  protected DateFormatter dateFormat;
  TimeFormatter timeFormat;
  DecimalFormatter priceFormat,quantityFormat,totalFormat;
  ImageBox logo;
  TableBuilder layout;


protected TicketPrintLayout(ManagementParams app,XMap params,DataRow data) {
this.app=app;
this.data=data;
Boolean valorar=params.getBoolean("VALORAR");
// A missing VALORAR counts as true, so only an explicit false drops the price, total and tax
// columns.
valued=(valorar==null || valorar);
setPageSize(FontFactory.toPoints(data.getInteger("PAGANCHURA")),FontFactory.toPoints(data.getInteger("PAGALTURA")));
setPageMargins(FontFactory.toPoints(data.getInteger("PAGMARSUP")),FontFactory.toPoints(data.getInteger("PAGMARIZQ")),FontFactory.toPoints(data.getInteger("PAGMARINF")),FontFactory.toPoints(data.getInteger("PAGMARDER")));
setFitToPage(false);
dateFormat=new DateFormatter(data.getString("FFECHA"),"es");
timeFormat=new TimeFormatter();
// Both helpers read getPrintableArea, so they run after the page size and margins are set.
loadLogo();
buildLayout();
}

private void loadLogo() { // CREA LA INSTANCIA DE IMAGEBOX
byte[] src=data.getBytes("L.IMAGEN");
// A null image column leaves logo null.
if (src!=null) {
logo=new ImageBox(new ByteSource(src));
Rectangle frame=logo.getBounds();
// The ratio is printable width over image width: a printable width of 200 with a 400-wide image
// gives 0.5.
double ratio=1.0d*(double)getPrintableArea().width/(double)frame.width;
// Compound assignment on the int fields truncates; a height of 151 times 0.5 becomes 75.
frame.width *= ratio;
frame.height*= ratio;
}
}

private void buildLayout() { // CREA LA INSTANCIA DE TABLEBUILDER
// Prices use at most 5 integer and 2 decimal positions, with a minimum of 0 decimals.
priceFormat=createDecimalFormat(5,2);
priceFormat.setMinDecimals(0);
quantityFormat=createDecimalFormat(4,2);
quantityFormat.setMinDecimals(0);
totalFormat=createDecimalFormat(7,2);
layout=new TableBuilder(getPrintableArea(),FontStyle.NORMAL);
layout.addColumn("MEMBRETE",FontStyle.LETTERHEAD,-1,Alignment.CENTER); // Datos del Membrete
// Each endGroup closes the set of columns added since the previous one.
layout.endGroup();
layout.addColumn("NEGRITA",FontStyle.TITLE,-1,Alignment.CENTER);
layout.endGroup();
layout.addColumn("TEXTO",-1,Alignment.CENTER);
layout.endGroup();
layout.addColumn("UNIDADES",FontStyle.DETAIL,createUnitsFormat());
layout.addGap();
layout.addColumn("CONCEPTO",FontStyle.DETAIL);
// The VALOR column exists only when prices are shown; the block below reads its bounds.
if (valued) {
layout.addGap(4);
layout.addColumn("VALOR",createDecimalFormat(7,2));
}  
layout.endGroup();
if (valued) {
// PRECIO and TITULO are placed from CONCEPTO's bounds, and TOTAL from VALOR's, so they line up
// under the item line columns.
Rectangle bounds=layout.getColumnBounds("CONCEPTO");
layout.addColumn("PRECIO",FontStyle.DETAIL,bounds.x,bounds.width,Alignment.RIGHT);
layout.addColumn("TITULO",0,bounds.x+bounds.width,Alignment.RIGHT);
bounds=layout.getColumnBounds("VALOR");
layout.addColumn("TOTAL",FontStyle.BOLD,bounds.x,bounds.width,Alignment.RIGHT);
layout.setFormat("TOTAL",createDecimalFormat(7,2));
   // Each tax heading becomes a TextFormat sample. One shorter than 7 or 9 characters is replaced
   // by a fixed sample of that length, so a 3-character IVAPOR such as "IVA" becomes "12,34 %".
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
}

private DecimalFormatter createDecimalFormat(int intpos,int decpos) {
DecimalFormatter df=new DecimalFormatter(intpos,decpos);
df.setDecimalComma(data.getBoolean("COMADECIMAL"));
return df;
}

private DecimalFormatter createUnitsFormat() {
// The units format takes 3 positions from ArticleCodeField for these management parameters;
// grouping is turned off.
DecimalFormatter df=ArticleCodeField.quantityFormat(3,app);
df.setDecimalComma(data.getBoolean("COMADECIMAL"));
df.setGrouping(false);
return df;
}

@Override
public ReportSection2 render(Rectangle bounds,XMap params) { 
// Each call builds a new ReceiptReport over this template and loads it with params.
ReceiptReport report=new ReceiptReport(this,bounds);
report.load(params);
return report;
}

@Override
public ReportSection2 createSheet(Rectangle bounds,XMap params) {
return null;
}


final boolean usesPrinterSettings() {
 // Returns the test-mode flag of the general parameters.
 return app.getGeneralParams().isTestMode();
}

@Override
public SmtpMailer createMailer() {
 // The mailer comes from the sales parameters.
 return app.getSalesParams().getMailer();
}
}
