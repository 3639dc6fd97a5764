/*
 * Lays out the contract pre-invoicing preview: filter lines, column headers, the rows of the
 * CONTRATOS_FACTURAR procedure, then one closing total. Rows that carry CLIENTE are contract
 * headers printed with the clientLines columns, and the rest are item lines printed with lines.
 * Each getPage call resumes at the query's current row. runningTotal sums contract amounts until
 * printTotal writes it and sets it to null.
 */
package app.sales;

import bd4.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.math.BigDecimal;
import java.sql.Connection;
import java.util.ArrayList;

class InvoicePreviewPage extends ReportSection2 {


 @Override
 public ReportPage getPage(int index )
 {
  ReportPage p = newPage();
  TableBuilder t = new TableBuilder( reportBuilder );
  printHeader( t );
  // seed is the space left after the header. The page is returned only if rows or the total used
  // some of it, otherwise null.
  int seed = t.remainingLines();
  p.add( t );
  while ( contractQuery.hasNext() && t.remainingLines() > 0 ) {
   // Rows with a client are contract headers, the rest are their lines
   if ( contractQuery.get( "CLIENTE" ) != null ) {
    // A contract row first takes a spacer line. If that leaves no room, the loop breaks before
    // next(), so that contract opens the following page.
    t.newLine();
    if ( t.remainingLines() < 1 ) break;
    ReportJob.fillQueryParams( contractQuery , clientLines , t );
    // Only contract rows add their IMPORTE to the total; item lines are not summed.
    runningTotal =
        runningTotal.add( contractQuery.getBigDecimal( "IMPORTE" ) );
   } else
    ReportJob.fillQueryParams( contractQuery , lines , t );
   contractQuery.next();
  }
  printTotal( t );
  return t.remainingLines() < seed ? p : null;
 }

 private void printHeader( TableBuilder t )
 {
  // The loop runs until the list is empty, so the filter lines print on the first page only.
  while ( !headerFields.isEmpty() ) {
   t.setValue( "TEXTO" ,
               ( Object )headerFields.nextLine() );
   t.newLine();
  }
  t.setValue( "T.DTOS" , ( Object )"% Descuentos" );
  t.underline( "DTOCOM" , "DTOPPAG" );
  t.printHeaders( clientLines );
  t.printHeaders( lines );
  // A page that resumes inside a contract's item lines gets a spacer after the headers.
  if ( contractQuery.hasNext() && contractQuery.get( "CLIENTE" ) == null )
   t.newLine();
 }

 private void printTotal( TableBuilder t )
 {
  // Printing needs two free lines, one for the spacer and one for the total. Otherwise the total
  // waits for the next getPage call, which finds the query exhausted and prints it after the
  // header. Setting the total to null afterwards stops a second total.
  if ( !contractQuery.hasNext() && runningTotal != null && t.remainingLines() > 1 ) {
   t.newLine();
   t.setValue( "TOTAL" ,
               ( Object )"Total facturación:" );
   t.setValue( "TOTALBARAN" , runningTotal );
   t.setValue( "MONEDA" , ( Object )owner.params.getGeneralParams().getCurrencySymbol() );
   t.underline(
       "TOTALBARAN" ,
       "MONEDA"
   );
   runningTotal = null;
  }
 }

 InvoicePreviewPage( InvoicePreviewReport report , Rectangle rect , Connection conn ,
                     DataRow w )
 {
  super( rect );
  runningTotal = Amounts.ZERO;
  headerFields = new FilterList();
  owner = report;
  // owner is set before buildLayout because the layout reads owner.params for the client and
  // quantity formats.
  buildLayout();
  addHeaderFields( w );
  initQuery( conn , w );
 }

 private void initQuery( Connection conn , DataRow master )
 {
  // The placeholders take CONTRATO, CLIENTE, CFACTURAR, VENSERIE, FECHA and FECHADOC from the
  // master row; the last argument is fixed to FALSE.
  contractQuery = new SQLQuery(
      conn, "CALL " + "CONTRATOS_FACTURAR" +
      " (" + "?,?,?,?,?,?,FALSE" + ")" );
  int i = 1;
  contractQuery.set( i++ , master.getValue( "CONTRATO" ) );
  contractQuery.set( i++ , master.getValue( "CLIENTE" ) );
  contractQuery.set( i++ , master.getValue( "CFACTURAR" ) );
  contractQuery.set( i++ , master.getValue( "VENSERIE" ) );
  contractQuery.set( i++ , master.getValue( "FECHA" ) );
  contractQuery.set( i++ , master.getValue( "FECHADOC" ) );
  contractQuery.run();
 }

 private void addHeaderFields( DataRow master )
 {
  headerFields
   .addCode( "Cliente" , master.getValue( "CLIENTE" ) , master.getValue( "C.NOMBRE" ) );
  headerFields.addCode( "Cliente a facturar" , master.getValue( "CFACTURAR" ) ,
                  master.getValue( "F.NOMBRE" ) );
  headerFields.addText( "Hasta fecha" , master
              .getValue( "FECHA" ) );
  headerFields.addCode( "Serie de albarán" , master.getValue( "VENSERIE" ) ,
                  master.getValue( "S.NOMBRE" ) );
  headerFields.addText( "Fecha de albarán" , master
              .getValue( "FECHADOC" ) );
 }

 private void buildLayout()
 {
  FontStyle headerStyle = FontStyle.HEADING;
  DateFormatter dateFormat = new DateFormatter();
  DecimalFormatter percentFormat = new DecimalFormatter( 4 , 2 );
  reportBuilder =
      new TableBuilder( getArea() ,
                        FontStyle.STANDARD );
  TableBuilder tb = reportBuilder;
  tb.addColumn( "TEXTO" , FontStyle.CAPTION , -1 );
  tb.endGroup();
  tb.addColumn( "CONTRATO" , headerStyle , "Contrato" , new TextFormat(
            8 ) );
  tb.addGap();
  tb.addColumn( "CLIENTE" , headerStyle , new IntColumnFormat(
            owner.params.getGeneralIntValue() ) );
  tb.addGap();
  tb.addColumn( "C.NOMBRE" , headerStyle , "Cliente" , -2 );
  tb.addGap();
  tb.addColumn( "SERIE" , headerStyle , "S" , new TextFormat( "WW" ) );
  tb.addGap();
  tb.addColumn( "FORMAPAGO" , headerStyle , new IntColumnFormat( 2 ) );
  tb.addGap();
  tb.addColumn( "F.NOMBRE" , headerStyle , "Forma de pago" , -1 );
  tb.addGap();
  tb.addColumn( "DTOCOM" , headerStyle , "Comercial" , percentFormat );
  tb.addGap();
  tb.addColumn( "DTOESP" , headerStyle , "Especial" , percentFormat );
  tb.addGap();
  tb.addColumn( "DTOPPAG" , headerStyle , "Pronto pago" , percentFormat );
  tb.addGap();
  tb.addColumn( "TOTALBARAN" , headerStyle , "Total albarán" ,
               new DecimalFormatter( 10 , 2 ) );
  tb.addGap();
  tb.addColumn( "MONEDA" , FontStyle.CURRENCY , "" , "WWW" );
  // clientLines and, further down, lines are the column lists that printHeaders and
  // fillQueryParams use for contract rows and item rows.
  clientLines = tb.getColumns();
  tb.endGroup();
  // The caption group starts at DTOCOM's x, so the centered discount label sits over the discount
  // columns. Its spans refer to TOTALBARAN's x, so the total caption lines up with the amount.
  tb.moveTo( tb.getColumnBounds( "DTOCOM" ).x );
  tb.addColumn( "T.DTOS" , -1 , Alignment.CENTER );
  tb.addGap();
  tb.setSpan( 0 , tb.getColumnBounds( "TOTALBARAN" ).x );
  tb.addColumn( "TOTAL" , -1 , Alignment.RIGHT );
  tb.addGap();
  tb.setSpan( 0 , tb.getColumnBounds( "TOTALBARAN" ).x );
  tb.endGroup();
  tb.addGap();
  tb.addColumn( "ARTICULO" , FontStyle.ITEM , "Artículo" , new TextFormat( 15 ) );
  tb.addGap();
  tb.addColumn( "A.NOMBRE" , "Descripción" );
  tb.addGap();
  tb.addColumn( "FECHAINI" , "F.inicio" , dateFormat );
  tb.addGap();
  tb.addColumn( "FECHAFIN" , "F.fin" , dateFormat );
  tb.addGap();
  tb.addColumn( "UNIDADES" , "Unidades" , ArticleCodeField.quantityFormat( 6 , owner.params ) );
  tb.addGap();
  tb.addColumn( "PRECIO" , "Precio" , new DecimalFormatter( 9 , 4 ) );
  tb.addGap();
  tb.addColumn( "DESCUENTO" , "Dto." , percentFormat );
  tb.addGap();
  tb.addColumn( "IMPORTE" , "Importe" , new DecimalFormatter( 8 , 2 ) );
  lines = tb.getColumns();
  tb.endGroup();
 }
 final InvoicePreviewReport owner;
 private SQLQuery contractQuery;
 private TableBuilder reportBuilder;
 private ArrayList clientLines;
 private ArrayList lines;
 private FilterList headerFields;
 private BigDecimal runningTotal;
}
