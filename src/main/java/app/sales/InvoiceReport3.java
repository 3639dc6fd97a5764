/*
 * Builds printable sales invoices and handles their electronic copies. render creates the
 * management parameters from the report's connection when none were given, then hands this report
 * to an InvoicePrinter, while createSheet pages through the builders stored in lines.
 * invoiceFields holds the current invoice's header values and must be filled before the date
 * checks, canArchive or onSent run. For sending, createAttachment writes the invoice XML from the
 * VENFACTURAS_XML procedure to a temporary file, and onSent stores the sent files through
 * VENFACTURAS_ARCHIVAR.
 */
package app.sales;

import bd4.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import lib.io.BufferedOutput;
import lib.io.FileInput;
import lib.util.SmtpMailer;
import lib.util.XArray;
import lib.util.XMap;

public class InvoiceReport3 extends ReportTemplate
{
   ManagementParams context;
   /**
    * Set once in the constructor; it is null when the public no-argument constructor is used.
    */
   final Set options;
   /**
    * Header columns of one invoice; the constructor adds twenty-five more for the VAT breakdown.
    */
   DataRow invoiceFields =  new DataRow(
      "ANYO", "SERIE", "NUMERO", "FECHA", "FECHAOPE", "PROVEEDOR", "CLIENTE", "NOMBREF", "NOMBREC", "DNICIF",
      "DOMICILIO", "DOMICILIO2", "CPOSTAL", "POBLACION", "PROVINCIA", "PAIS", "TELEFONO", "MONEDA", "FACMAIL", "FARTDESGL",
      "RECTIFD", "RECTIFM", "VENSEGURO", "BRUTO",
      "XDTOCOM", "DTOCOM", "XDTOESP", "DTOESP", "XDTOPPAG", "DTOPPAG", "PORTES", "EMBALAJES",
      "PGASFIN", "GASTOSF", "SUPLIDOS", "RETBASE", "RETPOR", "RETIMP", "BASEEX", "TOTALFMC",
      "FORMAPAGO", "FPOBSERV", "DFPAGO", "BANCO", "REPRESENTANTE", "COMISION", "ATRANSPORTE", "BULTOS",
      "OBSERV", "TRIBPDTENV", "TBAI", "NUMCOPIAS", "IVANUL", "FORMATO" );
   /**Column names for the lines columns */
   ArrayList<String> lineColumnNames = new ArrayList<>( Arrays.asList( new String[]{
            "TIPO", "ARTICULO", "OPERARIO", "NOMBRE", "REFERENCIA", "ARTSERIE", "SUREFERENCIA",
            "GRUPO", "UNIDADES", "MEDIDA", "UNICAJA","CAJAS", "PRECIO", "DESCUENTO", "DTO1", "DTO2", "DTO3", "NETO",
            "IMPORTE", "IVAPOR", "FECHA", "FECHAFIN", "TITULO", "VENCIMIENTO" }));
   /**
    * Built from lineColumnNames; the constructor appends NEGRITA to it.
    */
   DataRow lineColumns = new DataRow( lineColumnNames );
   HashMap fieldMap = new HashMap(), styleMap = new HashMap();
   /**Lineas de factura */
   ArrayList lines = new ArrayList();
   XArray pageList;
   int rowHeight=110;
   
   public InvoiceReport3() {
      // Leaves context null so that render later creates it from the report connection.
      this( null, null );
   }
   
   protected InvoiceReport3( ManagementParams context, Set options )
   {
      resetPageMargins();
      this.context = context;
      this.options = options;
      lineColumns.addColumn("NEGRITA");
      // Adds five VAT slots, so i=2 adds IVABIM2, IVAPOR2, IVAIMP2, RECPOR2 and RECIMP2.
      for( int i=1; i<=5; ++i )
      {
         invoiceFields.addColumn("IVABIM"+i);
         invoiceFields.addColumn("IVAPOR"+i);
         invoiceFields.addColumn("IVAIMP"+i);
         invoiceFields.addColumn("RECPOR"+i);
         invoiceFields.addColumn("RECIMP"+i);
      }
   }
   
   protected String reportCode(){ return "INF_VENFACPRN"; }
   
   @Override
   public ReportSection2 render( Rectangle p, XMap attrs ) throws SQLException
   {
      // Every method that reads context, such as createMailer or canPrint, needs this to have run
      // first unless a context was passed in.
      if( context == null )
         context = new ManagementParams( getConnection() );
      return new InvoicePrinter( this, p, attrs );
   }

   @Override
   public ReportSection2 createSheet( Rectangle p, XMap attrs )
   {
      return new LineReport( this, p );
   }
   
   protected InvoiceLayout createQueryReport( Rectangle p, SQLQuery q, boolean paint, boolean print )
   {
      return new InvoiceLayout( this, p, q, paint, print );
   }
   
   protected Map defaultValues( InvoiceLayout qr )
   {
      Map def = new HashMap();
      // Gives a zero start only for the totals the layout turns on: Integer zero for GRUPO and
      // CAJAS, Amounts.ZERO for UNIDADES.
      if(qr.groupTotal){ def.put("GRUPO", Integer.valueOf(0)); }
      if(qr.boxTotal){ def.put("CAJAS", Integer.valueOf(0)); }
      if( qr.unitsTotal ){ def.put( "UNIDADES", Amounts.ZERO ); }
      return def;
   }


   protected void finishTitleRow( TableBuilder table )
   {
      // Prints the title row, then underlines the columns of its subtotals that the table has.
      table.newLine();
      String[] toDecimal = { "ARTSERIE", "SUREFERENCIA", "GRUPO", "CAJAS", "UNICAJA", "UNIDADES", "MEDIDA",
          "PRECIO", "DESCUENTO", "NETO", "IMPORTE" };
      for (String column: toDecimal)
         if( table.hasColumn(column) )
            table.underline( column, column );
   }

   @Override
   public SmtpMailer createMailer()
   {
      // The mailer comes from the sales parameters, so context must already be set.
      return context.getSalesParams().getMailer();
   }

   @Override
   public File createAttachment( XMap cfg, byte[] signature, byte[] digest ) throws IOException, SQLException
   {
      // The invoice key is read from cfg as ANYO, SERIE and NUMERO.
      return loadInvoiceXml( cfg.getInteger("ANYO"), cfg.getString("SERIE"), cfg.getInteger("NUMERO"), signature, digest );
   }

   /** Writes the invoice XML returned by the database to a temporary file, or returns null if there is none */
   File loadInvoiceXml(Integer year, String series, Integer number, byte[] signature, byte[] digest) throws IOException, SQLException {
      try ( PreparedStatement select = prepare( "CALL VENFACTURAS_XML (?,?,?,?,?)" ) ) {
         // The counter keeps the bind order: year, series, number, signature, digest.
         int i=1;
         select.setObject(i++, year);
         select.setObject(i++, series);
         select.setObject(i++, number);
         select.setObject(i++, signature);
         select.setObject(i++, digest);
         ResultSet r = select.executeQuery();
         // The result of next() is not checked; FACTURA is read from the first row.
         r.next();
         byte[] data = r.getBytes("FACTURA");
         if( data == null )
            return null;
         boolean ok = false;
         // The extension is .xsig only when both signature and digest are given, otherwise .xml.
         File attm = File.createTempFile("Factura_",
            signature != null && digest != null ? ".xsig" : ".xml");
         // The ok flag makes the finally block delete the temporary file if the write throws, so a
         // partly written file is never returned.
         try( OutputStream out = new BufferedOutput(attm) ) {
            out.write(data);
            ok = true;
         } finally {
            if( !ok )
               attm.delete();
         }
         return attm;
      }
   }

   final boolean canPrint() {
      VatConfig config = context.getGeneralParams().getIvaParams();
      // Printing needs VeriFactu mode and a FECHA the VAT settings accept; canSend needs TicketBai
      // mode instead.
      return config.isVeriFactu() && isDateAllowed(config);
   }
   final boolean canSend() {
      VatConfig config = context.getGeneralParams().getIvaParams();
      return config.isTicketBai() && isDateAllowed(config);
   }

   private boolean isDateAllowed(VatConfig config) {
      // Reads FECHA from invoiceFields, so the invoice must be loaded.
      return config.isTaxDateNotAfter(invoiceFields.getDate("FECHA"));
   }

   final boolean isProforma() {
      return context.getGeneralParams().needsSetup();
   }

   /** True when the invoice files must not be archived */
   final boolean canArchive() {
      // && binds tighter than ||, so a proforma alone gives true; otherwise TRIBPDTENV and the
      // date check must both hold.
      return isProforma() || invoiceFields.getBoolean("TRIBPDTENV") && isDateAllowed(context.getGeneralParams().getIvaParams());
   }

   void storeInvoiceFiles(Integer year, String series, Integer number, File xml, File signature) throws IOException, SQLException {
      // When canArchive() is true nothing is stored.
      if( canArchive() )
         return;
      String ext = null;
      if( signature != null ) {
         String name = signature.getName();
         // Takes the text after the last dot, so Factura_1.xsig gives xsig; any other result,
         // including a whole name without a dot, becomes xml. ext stays null without a signature.
         ext = name.substring(name.lastIndexOf('.')+1);
         if( !ext.equals("xml") && !ext.equals("xsig") )
            ext = "xml";
      }
      try( PreparedStatement sp = prepare( "CALL VENFACTURAS_ARCHIVAR (?,?,?,?,?,?,?,?)" ) ) {
         try( InputStream xmlStream = new FileInput(xml) ) {
            // try-with-resources accepts a null resource, so no signature stream is opened when
            // signature is null.
            try( InputStream sigStream = signature == null ? null : new FileInput(signature) ) {
               int i=1;
               sp.setObject(i++, year);
               sp.setObject(i++, series);
               sp.setObject(i++, number);
               // Bind order is key, signature stream and its length (0 when absent), extension,
               // then XML stream and its length.
               sp.setObject(i++, sigStream);
               sp.setObject(i++, signature == null ? 0 : (int)signature.length());
               sp.setObject(i++, ext);
               sp.setObject(i++, xmlStream);
               sp.setObject(i++, (int)xml.length());
               sp.executeUpdate();
            }
         }
      }
   }

   @Override
   public void onSent( File xml, File signature ) throws IOException, SQLException {
      // The key comes from invoiceFields, so it archives under whatever invoice is currently
      // loaded.
      Integer year = invoiceFields.getInteger("ANYO");
      String series = invoiceFields.getString("SERIE");
      Integer number = invoiceFields.getInteger("NUMERO");
      storeInvoiceFiles(year, series, number, xml, signature);
   }

   /** Hook for subclasses; returns no text by default */
   protected String extraText( DataRow table ){ return null; }

   /** Hook for subclasses; does nothing by default */
   protected void customizeRow( DataRow row ) {}

   /** Hook for subclasses; does nothing by default */
   protected void configureColumns( TableBuilder builder, DataRow row ) {}
}
