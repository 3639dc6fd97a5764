package app.sales;

import bd4.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;

import lib.util.SmtpMailer;
import lib.util.XArray;
import lib.util.XMap;

class QuoteRenderer extends ReportSection2 {

/**
 *  Controles globales.
 */
   final QuoteCardsReport report;


/**
 *  Datos de ayuda para la creación del informe.
 */
   private int copies;	//Numero de copias a sacar
   private BigDecimal totalMob;	//Importe TOTALMOB del presupuesto (o 0 si no se valora)

   /**
    * The sum of printed article amounts. It feeds the carry-forward and gross lines, and TOTALMOB
    * is added at the end.
    */
   private BigDecimal lineTotal = Amounts.ZERO;	//Suma de los importes impresos; solo si se valora

//Datos para el informe actual:
   private XArray rows = new XArray();	//Lineas del cuerpo: DataRow o String
   private XArray extraLines = new XArray();	//Información para el ultimo pie (Observaciones y modo de pago); String
   private TableBuilder detailBand;	//Para la creación de las lineas de articulos del informe
   /**
    * Starts at 0 for the original and ends at copies after the last copy.
    */
   private int copyIndex;	//Indice de la copia (0 para el original)
   /**
    * Reset to 0 at the start of every copy.
    */
   private int rowIndex;	//Indice de la siguiente linea de articulo que falta por imprimir
   /**
    * Reset to 0 at the start of every copy.
    */
   private int extraIndex;	//Indice del siguiente pie que falta por imprimir
   /**
    * Restarts at 1 for each copy. Value 1 selects originalSection.
    */
   private int pageNumber;	//Numero de pagina dentro de la copia actual
   private int pageCount;	//Numero de paginas por copia
   private boolean valued;	//Si se va a imprimir con precios
   /**
    * Slot 0 is the untaxed base and slots 1 to 5 match IVAPOR1..IVAPOR5. Every tax index used must
    * be in 0..5.
    */
   private BigDecimal[] baseAmounts = new BigDecimal[6];	//Bases imponibles del presupuesto
   private BigDecimal[] surchargeBases = new BigDecimal[6];	//Bases imponibles de recargo de equivalencia


/**
 *  Constructor.
 */
   QuoteRenderer( QuoteCardsReport pt, Rectangle box, XMap xm ) throws SQLException
{
   super( box );
   report = pt;
   Arrays.fill( baseAmounts, Amounts.ZERO );
   Arrays.fill( surchargeBases, Amounts.ZERO );
   Integer codigo = xm.getInteger("FORMATO");
   // loadHeader must run before loadDocument, because loadDocument and buildBody read
   // report.originalSection.
   loadHeader( box, codigo );

   copies = xm.getInteger("NUMCOPIAS");
   valued = xm.getBoolean("VALORAR");
   Integer ejercicio = xm.getInteger("ANYO");
   String serie = xm.getString("SERIE");
   Integer numero = xm.getInteger("NUMERO");
   loadDocument( ejercicio, serie, numero );
   // buildBody needs valued, totalMob and documentData from loadDocument. computePages needs the
   // finished rows and extraLines.
   buildBody( ejercicio, serie, numero );
   computePages();
}


/**
 *  Carga el formato de impresion del presupuesto.
 */
   private void loadHeader( Rectangle box, Integer idFormato ) throws SQLException
{
   StringBuilder sqlb = new StringBuilder();
   sqlb.append("SELECT DIRFISCAL,DOCUMENTO,FECHA,DNICIF,TELEFONO,");
   sqlb.append("PAGINA,ARTICULO,CONCEPTO,CAJAS,UNICAJA,UNIDADES,MEDIDA,");
   sqlb.append("PRECIO,DESCUENTO,NETO,IMPORTE,VENCIMIENTO,SUMAYSIGUE,");
   sqlb.append("CBARRAS,TOTALMOB,BRUTO,DTOCOM,DTOESP,DTOPPAG,");
   sqlb.append("PORTES,EMBALAJES,FORMAPAGO,REFERENCIA,");
   sqlb.append("BASE,IVAPOR,IVAIMP,RECPOR,RECIMP,");
   sqlb.append("TOTAL,RETBASE,RETPOR,RETIMP,TOTPAG,");
   sqlb.append("REPRESENTANTE,ACEPTADO,FIRMA,PAUTADO,AHORRAR,");
   sqlb.append("XDNICIF,XTELEFONO,XARTICULO,XCAJAS,XUNICAJA,");
   sqlb.append("XUNIDADES,XMEDIDA,XPRECIO,XDESCUENTO,XNETO,XIMPORTE,");
   sqlb.append("XIVAPOR,XCBARRAS,XVENCIMIENTO,");
   sqlb.append("XFORMAPAGO,XREFERENCIA,XREPRESENTANTE,");
   sqlb.append("XFIRMA,TITULO,XTITULO,COPIA,ARTIDIOMA,LENGUAJE,");
   sqlb.append("FFECHA,FFECHAVTO,COMADECIMAL,");
   sqlb.append("FONTOBSERV,OBSERV,PIE1,PIE2,");
   sqlb.append("PAGMARSUP,PAGMARIZQ,PAGMARINF,PAGMARDER,DUPLEX,");
   sqlb.append("COLORORG,COLORCOP,L.IMAGEN,M.MEMBRETN,M.MEMBRETR,");
   sqlb.append("IF.IMAGEN ");
   sqlb.append("FROM FORPRESUP,LOGOTIPOS L,MEMBRETES M,LOGOTIPOS IF ");
   sqlb.append("WHERE CODIGO=? AND LOGOTIPO=L.CODIGO ");
   sqlb.append("AND MEMBRETE=M.CODIGO AND IMAGENFONDO=IF.CODIGO");
   String sql = sqlb.toString();

   try (PreparedStatement pstm = report.prepare(sql)) {
      pstm.setObject( 1, idFormato );
      ResultSet rst = pstm.executeQuery();
      rst.next();
      report.originalSection = new QuoteSection(report, box, rst, true);
      // Both sections are built from the same format row, one for the first page and one for later
      // pages.
      report.copySection = new QuoteSection(report, box, rst, false);
   }
}


/**
 *  Carga los datos del presupuesto.
 */
   private void loadDocument( Integer ejercicio, String serie, Integer numero ) throws SQLException
{
   StringBuilder sqlb = new StringBuilder();
   sqlb.append("SELECT FECHA,CLIENTE,NOMBREF,NOMBREC,");
   sqlb.append("DOMICILIO,DOMICILIO2,CPOSTAL,POBLACION,PROVINCIA,");
   sqlb.append("PAIS,DNICIF,TELEFONO,REFERENCIA,Y.NOMBRE,");
   sqlb.append("DTOCOM,DTOESP,DTOPPAG,PORTES,EMBALAJES,");
   sqlb.append("C.ENOMBREF,C.ENOMBREC,C.EDOMICILIO,C.EDOMICILIO2,");
   sqlb.append("C.ECPOSTAL,C.EPOBLACION,C.EPROVINCIA,C.EPAIS,");
   sqlb.append("C.IVA,C.REQUIV,");
   sqlb.append("CX.NOMBREF,CX.NOMBREC,CX.DOMICILIO,CX.DOMICILIO2,");
   sqlb.append("CX.CPOSTAL,CX.POBLACION,CX.PROVINCIA,CX.PAIS,");
   sqlb.append("CX.DNICIF,CX.TELEFONO1,CX.TELEFONO2,");
   sqlb.append("C.VACINID1,C.VACINIM1,C.VACFIND1,C.VACFINM1,");
   sqlb.append("C.VACINID2,C.VACINIM2,C.VACFIND2,C.VACFINM2,");
   sqlb.append("C.DFPAGO1,C.DFPAGO2,");
   sqlb.append("F.NOMBRE,F.OBSERV,F.TIPO,F.DIASVEN,M.SIMBOLO,");
   sqlb.append("TOTALMOB,RETBASE,RETPOR,RETIMP,OBSERV,G.TIPOIVA,");
   for( int ntr = 1; ntr <= 5; ntr++) sqlb.append("I.IVAPOR"+ntr+",");
   sqlb.append("RX.NOMBREF,RX.EMAIL,R.MAILBCC,R.MAILSMTP,R.MAILPORT,");
   sqlb.append("R.MAILSECUR,R.MAILTRUST,R.MAILUSER,R.MAILPASS ");
   sqlb.append("FROM PRESUPUESTOS,PRESUPSERIES S,IVASREP I,");
   sqlb.append("CLIENTES C,CONTACTOS CX,");
   sqlb.append("REPRESENTANTES R,CONTACTOS RX,FORMASPAGO F,");
   sqlb.append("MONEDAS M,PROYECTOS Y,PARGEST G ");
   sqlb.append("WHERE ANYO=? AND SERIE=? AND NUMERO=? ");
   sqlb.append("AND SERIE=S.CODIGO AND S.IVASERIE=I.CODIGO ");
   sqlb.append("AND CLIENTE=C.CODIGO ");
   sqlb.append("AND C.TIPO=CX.TIPO AND C.CODIGO=CX.CODIGO ");
   sqlb.append("AND REPRESENTANTE=R.CODIGO ");
   sqlb.append("AND R.TIPO=RX.TIPO AND R.CODIGO=RX.CODIGO ");
   sqlb.append("AND FORMAPAGO=F.CODIGO AND MONEDA=M.CODIGO ");
   sqlb.append("AND PROYECTO=Y.CODIGO AND 1=G.CODIGO");
   String sql = sqlb.toString();

   try (PreparedStatement pstm = report.prepare(sql)) {
      int ndx = 1;
      pstm.setObject( ndx++, ejercicio );
      pstm.setObject( ndx++, serie );
      pstm.setObject( ndx++, numero );
      ResultSet rst = pstm.executeQuery();
      if( rst.next() == false ) throw new SQLException("No se ha encontrado el registro.");

      Integer clienteEscogido = (Integer)rst.getObject("CLIENTE");
      // The document number is ANYO-SERIE.NUMERO. Year 5, series B, number 12 gives "5-B.12".
      report.documentData.put( "DOCUMENTO", String.valueOf(ejercicio)+"-"+serie+"."+numero );
      report.documentData.put( "FECHA", rst.getObject("FECHA") );
//--
      report.documentData.put( "CLIENTE", clienteEscogido );
      // Column prefix for the address fields. An empty prefix reads the quote's own columns when
      // there is no client. "CX." reads the client's contact, and "C.E" reads C.ENOMBREF,
      // C.EDOMICILIO and so on. loadHeader must already have set originalSection.
      String letraCampo = ( clienteEscogido == null ) ? "" : report.originalSection.useContactAddress ? "CX." : "C.E";
      report.documentData.put( "NOMBREF", rst.getString(letraCampo+"NOMBREF") );
      report.documentData.put( "NOMBREC", rst.getString(letraCampo+"NOMBREC") );
      report.documentData.put( "DOMICILIO", rst.getString(letraCampo+"DOMICILIO") );
      report.documentData.put( "DOMICILIO2", rst.getString(letraCampo+"DOMICILIO2") );
      report.documentData.put( "CPOSTAL", rst.getString(letraCampo+"CPOSTAL") );
      report.documentData.put( "POBLACION", rst.getString(letraCampo+"POBLACION") );
      report.documentData.put( "PROVINCIA", rst.getString(letraCampo+"PROVINCIA") );
      report.documentData.put( "PAIS", rst.getString(letraCampo+"PAIS") );
      report.documentData.put( "TELEFONO", buildPhone(rst) );
      // Without a client the quote's own DNICIF is used. Otherwise the contact's DNICIF is used,
      // whichever address was chosen.
      report.documentData.put( "DNICIF", rst.getString((clienteEscogido == null) ? "DNICIF" : "CX.DNICIF") );
//--
      report.documentData.put( "REFERENCIA", buildReference(rst) );
      report.documentData.put( "FORMAPAGO", rst.getString("F.NOMBRE") );
      report.documentData.put( "FPOBSERV", rst.getString("F.OBSERV") );

      report.documentData.put( "F.TIPO", rst.getObject("F.TIPO") );
      report.documentData.put( "F.DIASVEN", rst.getString("F.DIASVEN") );

      report.documentData.put( "VACINID1", rst.getObject("C.VACINID1") );
      report.documentData.put( "VACINIM1", rst.getObject("C.VACINIM1") );
      report.documentData.put( "VACFIND1", rst.getObject("C.VACFIND1") );
      report.documentData.put( "VACFINM1", rst.getObject("C.VACFINM1") );
      report.documentData.put( "VACINID2", rst.getObject("C.VACINID2") );
      report.documentData.put( "VACINIM2", rst.getObject("C.VACINIM2") );
      report.documentData.put( "VACFIND2", rst.getObject("C.VACFIND2") );
      report.documentData.put( "VACFINM2", rst.getObject("C.VACFINM2") );
      report.documentData.put( "DFPAGO1", rst.getObject("C.DFPAGO1") );
      report.documentData.put( "DFPAGO2", rst.getObject("C.DFPAGO2") );

      report.documentData.put( "DTOCOM", rst.getObject("DTOCOM") );
      report.documentData.put( "DTOESP", rst.getObject("DTOESP") );
      report.documentData.put( "DTOPPAG", rst.getObject("DTOPPAG") );
      report.documentData.put( "PORTES", rst.getObject("PORTES") );
      report.documentData.put( "EMBALAJES", rst.getObject("EMBALAJES") );
      report.documentData.put( "MONEDA", rst.getString("M.SIMBOLO") );
      // Without a client, VAT applies and surcharge does not.
      if (clienteEscogido == null) {
         report.documentData.put("IVA", true);
         report.documentData.put("REQUIV", false);
      } else {
         report.documentData.put("IVA", rst.getObject("C.IVA"));
         report.documentData.put("REQUIV", rst.getObject("C.REQUIV"));
      }
      // Retention fields are stored only when valued.
      if (valued) {
         report.documentData.put("RETBASE", rst.getObject("RETBASE"));
         report.documentData.put("RETPOR", rst.getObject("RETPOR"));
         report.documentData.put("RETIMP", rst.getObject("RETIMP"));
      }
      report.documentData.put( "REPRESENTANTE", rst.getString("RX.NOMBREF") );
      report.documentData.put( "OBSERV", rst.getString("OBSERV") );
//---
      totalMob = valued ? rst.getBigDecimal("TOTALMOB") : Amounts.ZERO;
      if (totalMob.signum() != 0) {
         // Same slot rule as article lines. The general tax type from G.TIPOIVA is used, or 0 when
         // the client has no IVA.
         int posicion = report.documentData.getBoolean("IVA") ? rst.getInt("G.TIPOIVA") : 0;
         baseAmounts[posicion] = baseAmounts[posicion].add(totalMob);
         if (posicion != 0 && report.documentData.getBoolean("REQUIV"))
            surchargeBases[posicion] = surchargeBases[posicion].add(totalMob);
      }
      // Series-specific rates. ivaRate falls back to report.ivaRates when one is null.
      for( int ntr = 1; ntr <= 5; ntr++) report.documentData.put( "IVAPOR"+ntr, rst.getBigDecimal("I.IVAPOR"+ntr) );

//---
      loadMailSettings(rst);
   }
}


/**
 *  Construye el campo TELEFONO: el del documento si no hay cliente,
 *  o los telefonos del contacto del cliente.
 */
   protected String buildPhone(ResultSet rst) throws SQLException
{
   if (rst.getObject("CLIENTE") == null)
      return rst.getString("TELEFONO");

   StringBuilder phone = new StringBuilder();
   String telf = rst.getString("CX.TELEFONO1");
   if (telf != null)
      phone.append(telf);

   telf = rst.getString("CX.TELEFONO2");
   if (telf != null) {
      // The two phones are joined by ", ".
      if (phone.length() > 0)
         phone.append(", ");
      phone.append(telf);
   }
   // null rather than an empty string when the contact has neither phone.
   if (phone.length() == 0)
      return null;
   return phone.toString();
}


/**
 *  Informacion suministrada por el representante para enviar el email.
 */
   private void loadMailSettings( ResultSet rs ) throws SQLException
{
   String clientMail = rs.getString("RX.EMAIL");
   String mailBcc = rs.getString("R.MAILBCC");
   String mailSmtp = rs.getString("R.MAILSMTP");
   Integer mailPort = (Integer)rs.getObject("R.MAILPORT");
   String mailSecur = rs.getString("R.MAILSECUR");
   boolean mailTrust = rs.getBoolean("R.MAILTRUST");
   String mailUser = rs.getString("R.MAILUSER");
   byte[] passCrypt = rs.getBytes("R.MAILPASS");

   // A mailer is created only when both the email and the SMTP host are non-blank. Otherwise
   // report.mailer is left as it was.
   if (clientMail != null && mailSmtp != null && !clientMail.trim().isEmpty() && !mailSmtp.trim().isEmpty())
      report.mailer = new SmtpMailer(mailSmtp, mailPort, mailUser, passCrypt, mailSecur, mailTrust,
         clientMail, mailBcc);
}


/**
 *  Construye el campo REF. presupuesto - proyecto al que pertenece
 */
   private String buildReference( ResultSet rst )  throws SQLException
{
   String numeroRef = rst.getString("REFERENCIA");
   String proyecto = rst.getString("Y.NOMBRE");
   if( numeroRef == null ) return( proyecto );
   // Both present gives "R1 - Project". Otherwise whichever one exists, or null.
   return( (proyecto == null) ? numeroRef : (numeroRef+" - "+proyecto) );
}


/**
 *  Crea las lineas del cuerpo del informe.
 */
   private void buildBody( Integer ejercicio, String serie, Integer numero ) throws SQLException
{
    // Lineas de articulos o conceptos (ordenados por ANYO, SERIE, NUMERO, LINEA)
   loadArticles( ejercicio, serie, numero );

    // Observaciones
   addObservation( report.documentData.getString("OBSERV") );

    // Ultimo pie
   addFooterNote( report.originalSection.footerNote );
   // Payment notes go after the fixed footer note, in that order.
   if( report.originalSection.showPaymentNotes ) {
      addFooterNote( report.documentData.getString("FPOBSERV") );
   }
   fillTotals();
}


/**
 *  Crea las lineas de los articulos del presupuesto.
 */
   private void loadArticles( Integer ejercicio, String serie, Integer numero )
{
   StringBuilder sqlb = new StringBuilder();
   sqlb.append("SELECT ARTICULO,NOMBRE,UNIDADES,CAJAS,PRECIO,");
   sqlb.append("DESCUENTO,DTO1,DTO2,DTO3,TIPOIVA,OBSERV,");
   sqlb.append("A.NOMBRE,A.DESCRIP,A.CBARRAS,A.MEDIDA,A.UNICAJA,A.REQUIV,");
   sqlb.append("I.DESCRIP ");
   sqlb.append("FROM PRESUPLIN,ARTICULOS A,ARTIDIOMAS I WHERE ARTICULO=A.CODIGO AND ARTICULO*=I.ARTICULO AND ?*=I.IDIOMA AND NOT INVISIBLE ");
   sqlb.append("ORDER BY ANYO,SERIE,NUMERO,LINEA INDEX ANYO=?,SERIE=?,NUMERO=?");
   String sql = sqlb.toString();

   try (SQLQuery sq = report.createQuery(sql)){
      int ndx = 1;
      // Parameters follow placeholder order: the language first, then the three INDEX keys.
      sq.set(ndx++, report.originalSection.language);
      sq.set(ndx++, ejercicio);
      sq.set(ndx++, serie);
      sq.set(ndx++, numero);
      sq.run();

      while( sq.hasNext() ) {
         DataRow row = buildArticleRow(sq);
         LinkedList l = report.originalSection.itemsTable.splitLines("NOMBRE", row.getString("NOMBRE"));
         // When lines are not compact, a multi-line description gets a trailing null, which prints
         // as a blank separator row.
         if( !report.originalSection.compactLines && l.size() > 1 ) l.add( null );
         // Two or fewer rows left means the article starts on the next page. padRow runs before
         // accumulateTotal, so the carry-forward line shows only the amounts already printed.
         if (rowsRemaining() <= 2) padRow();
         accumulateTotal(row);
         row.set("NOMBRE", l.removeFirst());
         rows.add( row );
//---
         boolean primeraLinea = true;
         while( !l.isEmpty() ) {
            if (rowsRemaining() <= 2) {
               padRow();
               // After a page break, blank or empty continuation lines are dropped until a
               // non-empty one is printed. That non-empty line sets primeraLinea back to true.
               primeraLinea = false;  //Tras el salto se omiten las lineas en blanco
               continue;
            }

//--- Tras un salto de pagina no se anyaden las lineas en blanco del articulo

            String campo = (String)l.removeFirst();
            if( primeraLinea || (campo!=null && campo.length()>0) ) {
               rows.add( campo );
               primeraLinea = true;
            }
         }
         sq.next();
      }
   }
}


/**
 *  Crea la fila con los datos de la linea actual de la consulta.
 */
   private DataRow buildArticleRow( SQLQuery sq )
{
   Object idArticulo = sq.get("ARTICULO");
   Object observ = sq.get("OBSERV");
   StringBuilder articulo = new StringBuilder();

   // Free concept lines have no ARTICULO and print NOMBRE. Articles use the language description,
   // then A.DESCRIP, then A.NOMBRE.
   if( idArticulo == null ) {
      articulo.append( sq.get("NOMBRE") );
   } else {
      String idioma = sq.getString("I.DESCRIP");
      if( idioma == null ) {
         idioma = sq.getString("A.DESCRIP");
         if( idioma == null ) idioma = sq.getString("A.NOMBRE");
      }
      articulo.append( idioma );
   }
   if (observ != null)
      articulo.append(" ").append(observ);

   if( report.originalSection.barcodeLabel != null && sq.get("A.CBARRAS") != null ) {
      articulo.append("\n" + report.originalSection.barcodeLabel + ": " + sq.get("A.CBARRAS"));
   }
   String nota = DiscountCalculator.formatDiscount(sq, report.originalSection.discountFormat);
   // A discount text too wide for its column moves into the description, and the column shows
   // "..." instead.
   if( report.originalSection.discountLabel != null && nota != null && !report.originalSection.itemsTable.fits("DESCUENTO",nota) ) {
      articulo.append("\n" + report.originalSection.discountLabel + ":  " + nota);
      nota = "...";
   }
   BigDecimal unidades = sq.getBigDecimal("UNIDADES");
   BigDecimal unicaja = sq.getBigDecimal("A.UNICAJA");
   Integer cajas = (Integer)sq.get("CAJAS");
   BigDecimal precio = sq.getBigDecimal("PRECIO");
   BigDecimal descuento = sq.getBigDecimal("DESCUENTO");
   BigDecimal impavance = AmountMath.applyDiscount(unidades, precio, descuento);

   DataRow row = report.rowFactory.createRow();
   row.set("ARTICULO", idArticulo);
   row.set("NOMBRE", articulo.toString());
   row.set("CAJAS", BoxCalculator.computeBoxes(unidades, unicaja, cajas));
   // Box size is shown only when non-zero, and always without sign.
   if( unicaja != null && unicaja.signum() != 0 ) row.set("UNICAJA", unicaja.abs());
   row.set("UNIDADES", unidades);
   row.set("MEDIDA", sq.get("A.MEDIDA"));
   row.set("PRECIO", precio);
   row.set("DESCUENTO", nota);
   // Net price is the amount for a single unit.
   row.set("NETO", AmountMath.applyDiscount(Amounts.ONE, precio, descuento));
   row.set("IMPORTE", impavance);

   // A client without IVA puts every line in slot 0, whatever TIPOIVA says.
   int indice = report.documentData.getBoolean("IVA") ? sq.getInt("TIPOIVA") : 0;
   baseAmounts[indice] = baseAmounts[indice].add(impavance);
   if( indice > 0 ) {	//Se ha especificado un tipo de IVA distinto de 0
      row.set("IVAPOR", ivaRate(indice));
      boolean applyEquivalence = report.documentData.getBoolean("REQUIV");
      Boolean articuloRequiv = (Boolean)sq.get("A.REQUIV");
      // Surcharge needs the client's REQUIV, and an article REQUIV that is either null or true.
      if (applyEquivalence && (articuloRequiv == null || articuloRequiv))
         surchargeBases[indice] = surchargeBases[indice].add(impavance);
   }
   return( row );
}


/**
 *  Devuelve el tipo de IVA al que corresponde el indice indicado.
 */
   private BigDecimal ivaRate( int indice )
{
   BigDecimal impor = report.documentData.getBigDecimal("IVAPOR"+indice);
   if( impor == null ) impor = report.ivaRates.get(indice).getRate();
   return( impor );
}


/**
 *  Devuelve el tipo de recargo de equivalencia al
 *  que corresponde el indice indicado.
 */
   private BigDecimal surchargeRate(int indice)
{
   return report.ivaRates.get(indice).getSurcharge();
}


/**
 *  Acumula el importe de la linea cuando se imprime con precios.
 */
   private void accumulateTotal( DataRow row )
{
   if (valued)
      lineTotal = lineTotal.add(row.getDecimal("IMPORTE"));
}


/**
 *  Anyade a ROWS las lineas de las observaciones.
 */
   private void addObservation( String notas )
{
   ReportJob.addLines(report.originalSection.itemsTable, report.copySection.itemsTable, "NOMBRE", rows, notas, true);
}


/**
 *  Anyade las lineas de la nota a EXTRALINES.
 */
   private void addFooterNote(String nota)
{
   // A null note adds nothing.
   if (nota != null)
      extraLines.addAll( ReportJob.getFormats(report.originalSection.itemsTable, nota) );
}


/**
 *  Devuelve el espacio libre del vector ROWS teniendo en cuenta
 *  el tamanyo de otros campos.
 */
   private int rowsRemaining()
{
   return( ReportJob.countPagesBetween(report.originalSection.itemsTable, report.copySection.itemsTable, rows) );
}


/**
 *  Rellena el hueco que queda en la pagina y anyade la linea de suma y sigue.
 */
   private void padRow()
{
   int holes = rowsRemaining();
   // Starts at 1 so the last free row is left for the carry-forward line. With 3 holes you get 2
   // blank rows and then the "suma y sigue" line.
   for( int ndx = 1 ; ndx < holes ; ndx++ ) {
      rows.add( null );	//Rellenar el hueco que queda con espacios
   }
   rows.add( createLine(report.originalSection.carryForwardLabel, lineTotal) );
}


/**
 *  Carga los totales de los articulos.
 */
private void fillTotals() throws SQLException
{
   XArray totals = new XArray();
   XArray dueDates = new XArray();
   addTotalLine(totals);
   totals.add(createLine(report.originalSection.grossLabel, lineTotal));
   addDiscount(totals, report.originalSection.commercialDiscountLabel, "DTOCOM");
   addDiscount(totals, report.originalSection.specialDiscountLabel, "DTOESP");
   addDiscount(totals, report.originalSection.earlyPaymentDiscountLabel, "DTOPPAG");
   SalesParams ps = report.context.getSalesParams();
   addTax(totals, report.originalSection.shippingLabel, report.documentData.getBigDecimal("PORTES"), ps.getIvaPortes());
   addTax(totals, report.originalSection.packagingLabel, report.documentData.getBigDecimal("EMBALAJES"), ps.getIvaPackaging());
   addTaxRows(dueDates);
   totals.addAll(0, dueDates);
   // Clearing only hides the lines. baseAmounts and surchargeBases keep the discount and charge
   // changes used by writeTotals.
   if( valued == false || report.originalSection.itemsTable.hasField("IMPORTE") == false ) totals.clear();
   ReportJob.layoutRows(report.originalSection.itemsTable, report.copySection.itemsTable, rows, totals, extraLines, 110);
}


/**
 *  Lineas de vencimientos del Presupuesto
 */
   private void addTaxRows( XArray keys ) throws SQLException
{
   if (report.originalSection.showDueDates == false) return;
   // Due dates are computed from the bases as they stand here. addDiscount and addTax have
   // already changed them.
   XArray fechas = InvoiceCalculator.computeDueDates(report.documentData.getDate("FECHA"), computeTotal(),
      report.documentData.getInteger("F.TIPO").intValue(), report.documentData.getString("F.DIASVEN"),
      report.documentData.getInteger("VACINID1"), report.documentData.getInteger("VACINIM1"),
      report.documentData.getInteger("VACFIND1"), report.documentData.getInteger("VACFINM1"),
      report.documentData.getInteger("VACINID2"), report.documentData.getInteger("VACINIM2"),
      report.documentData.getInteger("VACFIND2"), report.documentData.getInteger("VACFINM2"),
      report.documentData.getInteger("DFPAGO1"), report.documentData.getInteger("DFPAGO2") );
   for( Iterator it = fechas.iterator() ; it.hasNext() ; ) {
      XArray duo = (XArray)it.next();
      assert duo.size() == 2;

      DataRow cs = report.rowFactory.createRow();
      cs.set("FECHA", duo.get(0));
      cs.set("IMPORTE", duo.get(1));
      keys.add(cs);
   }
   // The null after the due dates prints as a blank separator row.
   keys.add( null );
}


/**
 *  Devuelve el total del presupuesto: bases mas IVA y recargo, menos la retencion.
 */
   private BigDecimal computeTotal()
{
   boolean requiv = report.documentData.getBoolean("REQUIV");
   BigDecimal retiva = report.documentData.getBigDecimal("RETIMP");
   if( retiva == null ) retiva = Amounts.ZERO;
   // Index 0 is the untaxed base. The retention is subtracted once. Each taxed base adds its VAT
   // rounded to 2 decimals HALF_UP: 100.00 at 21 gives 21.00, so 121.00.
   BigDecimal total = baseAmounts[0].subtract( retiva );
   for( int ndx = 1 ; ndx < baseAmounts.length ; ndx++ ) {
      if( baseAmounts[ndx].signum() != 0 ) {
         total = total.add(baseAmounts[ndx])
            .add( baseAmounts[ndx].multiply(ivaRate(ndx)).divide(Amounts.HUNDRED,2,RoundingMode.HALF_UP) );
         if( requiv ) {
            // Surcharge uses its own bases, which can be smaller than baseAmounts. Lines whose
            // article has REQUIV false are left out of them.
            total = total.add( surchargeBases[ndx].multiply(surchargeRate(ndx))
               .divide(Amounts.HUNDRED,2,RoundingMode.HALF_UP) );
         }
     }
   }
   return( total );
}


/**
 *  Anyade la linea con el importe TOTALMOB y lo suma al total.
 */
   private void addTotalLine( XArray list )
{
   if( valued && totalMob.signum() != 0 ) {
      list.add(createLine(report.originalSection.totalMobLabel, totalMob));
      // Adds TOTALMOB after the carry-forward lines were built, so only the gross line below
      // includes it.
      lineTotal = lineTotal.add( totalMob );
   }
}


/** 
 *  Crea una linea con el TITULO del apartado y el valor IMPORTE.
 */
   private DataRow createLine( String titulo, BigDecimal impor )
{
   DataRow cs = report.rowFactory.createRow();
   cs.set("TITULO", titulo+":");
   cs.set("IMPORTE", impor);
   return( cs );
}


/**
 *  Aplica a las bases imponibles el descuento del campo indicado y
 *  anyade una linea con el importe descontado en negativo.
 */
   private void addDiscount( XArray list, String titulo, String campo )
{
   BigDecimal impor = report.documentData.getBigDecimal(campo);
   // With no label configured, the discount is neither printed nor applied to the bases.
   if( titulo == null || impor.signum() == 0  ) return;

//--- Aplicar el descuento a las bases y acumular el importe descontado
   BigDecimal total = Amounts.ZERO;
   // Discounts apply in turn to bases already reduced by the earlier ones, so they compound. A
   // base of 100.00 with 10 then 5 gives 10.00 and 4.50 off, leaving 85.50. Each base is rounded
   // on its own.
   for( int ndx = 0; ndx < baseAmounts.length; ndx++ ) {
      BigDecimal dto = baseAmounts[ndx].multiply(impor)
         .divide(Amounts.HUNDRED, 2, RoundingMode.HALF_UP);
      baseAmounts[ndx] = baseAmounts[ndx].subtract( dto );
      total = total.add( dto );
   }
   // Index 0 never holds surcharge, so the loop starts at 1.
   for( int ndx = 1; ndx < surchargeBases.length; ndx++ ) {
      BigDecimal dto = surchargeBases[ndx].multiply(impor)
         .divide(Amounts.HUNDRED, 2, RoundingMode.HALF_UP);
      surchargeBases[ndx] = surchargeBases[ndx].subtract( dto );
   }

//--- Imprimir la linea
   DataRow cs = report.rowFactory.createRow();
   list.add( cs );
   cs.set("TITULO", titulo + "  " + report.originalSection.percentFormat.format(impor) + " %:");
   cs.set("IMPORTE", total.negate());
}


/**
 *  Suma un cargo (portes o embalajes) a la base de su tipo de IVA y, si se
 *  imprimen importes, anyade su linea.
 */
   private void addTax( XArray list, String titulo,
      BigDecimal impor, Integer generalizado )
{
   if( impor.signum() == 0  ) return;

//--- Sin IVA, o sin tipo indicado, el cargo va a la base exenta
   int posicion = generalizado!=null && report.documentData.getBoolean("IVA") ? generalizado : 0;
   baseAmounts[posicion] = baseAmounts[posicion].add(impor);
   if( posicion > 0 && report.documentData.getBoolean("REQUIV") )
      surchargeBases[posicion] = surchargeBases[posicion].add(impor);

//--- Imprimir la linea
   if( report.originalSection.itemsTable.hasField("IMPORTE") ) {
      DataRow cs = report.rowFactory.createRow();
      list.add( cs );
      cs.set("TITULO", titulo + ":");
      cs.set("IMPORTE", impor);
   }
}


/**
 *  Prepara la impresion de ROWS.
 */
   private void computePages()
{
   pageCount = ReportJob.countRowPages(report.originalSection.itemsTable, report.copySection.itemsTable, rows, extraLines, 110);
   pageNumber = 0;
}


/**
 *  Devuelve SI se han terminado de generar todas las paginas de todas
 *  las copias del informe.
 */
   private boolean isFinished()
{
   return( hasPendingContent() == false && hasMoreCopies() == false );
}


/**
 *  Devuelve SI hay que imprimir todavia elementos de la copia actual.
 */
   private boolean hasPendingContent()
{
   return( rowIndex < rows.size() ||
      extraIndex < extraLines.size() || ReportJob.hasSpace(detailBand, 110) == false );
}


/**
 *  Devuelve SI aun se deben imprimir mas copias.
 */
   private boolean hasMoreCopies()
{
   // copyIndex 0 is the original, so NUMCOPIAS counts extra copies. With copies = 2 you get the
   // original plus two copies, three sets in all.
   return( copyIndex < copies );
}


/**
 *  Avanza a la siguiente pagina de la copia actual o, si esta ha
 *  terminado, a la primera pagina de la siguiente copia.
 */
   private void advancePage(int pageIndex)
{
// --- Si queda una pagina de la copia actual, se imprime
   if (hasPendingContent()) {
      // Still inside the current copy, so only the page number moves.
      pageNumber++;

// --- La copia acaba de terminar -> iniciar la siguiente
   } else {
      if (!hasMoreCopies()) throw new AssertionError();
      // A new copy restarts rows and footers from the beginning on page 1.
      extraIndex = rowIndex = 0;
      pageNumber = 1;
      copyIndex++;
   }

// --- Se guarda la primera pagina de las copias
   if (copyIndex > 0 && report.firstBreakPage == Integer.MAX_VALUE) {
      report.firstBreakPage = pageIndex;
   }
}


/**
 *  Imprime la direccion del cliente en la pagina actual.
 */
   private void writeHeader( ReportPage pg )
{
   TextCell txc = report.originalSection.addressCell.createCell();
   String str;
   if( (str=report.documentData.getString("NOMBREF")) != null ) txc.addLine( str );
   if( (str=report.documentData.getString("NOMBREC")) != null ) txc.addLine( str );
   if( (str=report.documentData.getString("DOMICILIO")) != null ) txc.addLine( str );
   if( (str=report.documentData.getString("DOMICILIO2")) != null ) txc.addLine( str );
	// Postcode and town share one line, joined by two spaces. The line is written when either one
	// is present.
	if( report.documentData.isNull("CPOSTAL") == false || report.documentData.isNull("POBLACION") == false ) {
      if( (str=report.documentData.getString("CPOSTAL")) != null ) txc.append( str+"  " );
      if( (str=report.documentData.getString("POBLACION")) != null ) txc.append( str );
      txc.endLine();
   }
   if( (str=report.documentData.getString("PROVINCIA")) != null ) txc.addLine( str );
   if( (str=report.documentData.getString("PAIS")) != null ) txc.addLine( str );
   pg.add( txc );

	Integer clienteUnico = (Integer)report.documentData.get("CLIENTE");
	// The client code appears only for quotes that have a client.
	if( clienteUnico != null ) {
		TextCell codeCell = new TextCell( txc.getBounds() );
		codeCell.setAlignment( Alignment.RIGHT, VerticalAlignment.BOTTOM );
		codeCell.addLine( "Cód: "+clienteUnico+" " );
		pg.add( codeCell );
	}
}


/**
 *  Imprime los datos del documento (numero, fecha, pagina, etc) en la pagina actual.
 */
   private void writeInfo( ReportPage pg )
{
   TableBuilder mr = currentSection().infoTable.createTable();
   mr.setValue("DOCUMENTO", report.documentData.get("DOCUMENTO") );
   mr.setValue("FECHA", report.documentData.get("FECHA") );
   // With pageNumber 2 and pageCount 3, this prints "2  /  3".
   mr.setValue("PAGINA", (Object)(pageNumber+"  /  "+pageCount) );
   mr.setIfPresent("DNICIF", report.documentData.get("DNICIF") );
   mr.setIfPresent("TELEFONO", report.documentData.get("TELEFONO") );
   pg.add( mr );
}


/**
 *  Lineas de articulos a insertar en la pagina actual.
 */
   private void writeBody( ReportPage pg )
{
   // detailBand is replaced every page. hasPendingContent checks the latest one.
   detailBand = currentSection().itemsTable.createTable();  //Prepara el apartado para imprimir
   pg.add( detailBand );
   fillDetailRows();	//Lineas de articulos
   updateExtraIndex();	//Pies que caben en la pagina actual
}


/**
 *  Rellena las lineas del cuerpo en la pagina actual.
 */
   private void fillDetailRows()
{
   BigDecimal impor, cant;

	Rectangle zRec = detailBand.getColumnBounds("NOMBRE");
	detailBand.addColumn("TITULO", FontStyle.TITLE, zRec.x, zRec.width, Alignment.RIGHT);
	detailBand.addColumn("VENCIMIENTO", FontStyle.DUE_DATE, -1, Alignment.RIGHT);
	detailBand.addColumn("XVENCIMIENTO", FontStyle.DUE_DATE, report.originalSection.amountFormat);
	detailBand.setSpan( zRec );

   // rowIndex persists across pages. Each page takes rows until the band has no free rows.
   while( rowIndex < rows.size() && detailBand.remainingLines() > 0 ) {
      Object aux = rows.get(rowIndex++);
      // Row kinds: a DataRow with TITULO is a total line and one with FECHA is a due date. Any
      // other DataRow is an article. Strings and nulls are description continuations or blank
      // rows.
      if( aux instanceof DataRow ) {	//Linea de tabla del documento
         DataRow cs = (DataRow)aux;
         if(cs.isNull("TITULO") == false) {
            detailBand.setValue("TITULO", cs.getValue("TITULO") );
            if( valued )
               detailBand.setIfPresent("IMPORTE", cs.getValue("IMPORTE") );
            detailBand.newLine();
            String[] aux2 = new String[] {"CAJAS","UNICAJA","UNIDADES","MEDIDA","PRECIO","DESCUENTO","NETO","IMPORTE"};
            for( int ndx=0 ; ndx<aux2.length ; ndx++ )
	            if( detailBand.hasColumn(aux2[ndx]) )
	               detailBand.underline( aux2[ndx], aux2[ndx] );
         }
         else if(!cs.isNull("FECHA"))
         {
            String cadena = report.originalSection.dueDateLabel+"  "+report.originalSection.dateFormat.format(cs.getValue("FECHA"))+":  ";
            detailBand.setValue("VENCIMIENTO", (Object)cadena );
            detailBand.setValue("XVENCIMIENTO", cs.getValue("IMPORTE") );
            detailBand.underline("XVENCIMIENTO", "XVENCIMIENTO" );
         }
         else
         {
            detailBand.setIfPresent("ARTICULO", cs.getValue("ARTICULO") );
            detailBand.setValue("NOMBRE", cs.getValue("NOMBRE") );
            cant = cs.getDecimal("UNIDADES");
            impor = cs.getDecimal("PRECIO");
            // A zero quantity hides quantity and amount fields. The price is still shown when it
            // is non-zero.
            if( cant.signum() != 0 ) {
               detailBand.setIfPresent("CAJAS", cs.getValue("CAJAS") );
               detailBand.setIfPresent("UNICAJA", cs.getValue("UNICAJA") );
               detailBand.setIfPresent("UNIDADES", cant );
               detailBand.setIfPresent("MEDIDA", cs.getValue("MEDIDA") );
               if( valued && impor.signum() != 0 ) {
                  detailBand.setIfPresent("IMPORTE", cs.getValue("IMPORTE") );
                  detailBand.setIfPresent("IVAPOR", cs.getValue("IVAPOR") );
               }
            }
            if( valued && impor.signum() != 0 ) {
               detailBand.setIfPresent("PRECIO", impor );
               detailBand.setIfPresent("DESCUENTO", cs.getValue("DESCUENTO") );
               detailBand.setIfPresent("NETO", cs.getValue("NETO") );
            }
            detailBand.newLine();
         }
      } else {	//Los item de los conceptos
         detailBand.setValue("NOMBRE", (Object)(String)aux );
         detailBand.newLine();
      }
   }
}


/**
 *  Actualiza el indice del siguiente pie pendiente tras rellenar
 *  la pagina actual.
 */
   private void updateExtraIndex()
{
   extraIndex = ReportJob.printRows(detailBand, rows, rowIndex, extraLines, extraIndex);
}


/**
 *  Imprime totales, impuestos, etc
 */
   private void writeTotals( ReportPage pg )
{
   String aux;
   // Without prices, only the plain footer is printed and no tax table.
   if( valued == false ) {
      pg.add( report.originalSection.plainFooter );
      return;
   }
   // The total is the sum of all bases plus VAT plus surcharge, rounded per slot as in
   // computeTotal.
   boolean requiv = report.documentData.getBoolean("REQUIV");
   TableBuilder mr = report.originalSection.taxTable.createTable();
   BigDecimal base = Amounts.ZERO;
   if (baseAmounts[0].signum() != 0) {
      base = base.add(baseAmounts[0]);
      mr.setValue("BASE", baseAmounts[0]);
      mr.newLine();
   }
   for( int ndx = 1 ; ndx < baseAmounts.length ; ndx++ ) {
      if( baseAmounts[ndx].signum() != 0 ) {
         mr.setValue("BASE", baseAmounts[ndx]);
         base = base.add(baseAmounts[ndx]);
         BigDecimal rate = ivaRate(ndx);
         BigDecimal cuota = baseAmounts[ndx].multiply(rate)
            .divide( Amounts.HUNDRED, 2, RoundingMode.HALF_UP );
         mr.setValue("IVAPOR", rate);
         mr.setValue("IVAIMP", cuota );
         base = base.add(cuota);
         if( requiv ) {
            BigDecimal recarg = surchargeRate(ndx);
            cuota = surchargeBases[ndx].multiply(recarg)
               .divide( Amounts.HUNDRED, 2, RoundingMode.HALF_UP );
            mr.setValue("RECPOR", recarg);
            mr.setValue("RECIMP", cuota);
            base = base.add(cuota);
         }
         mr.newLine();
      }
   }
   pg.add( mr );
   aux = report.originalSection.amountFormat.format(base)+"  "+report.documentData.get("MONEDA");
   BigDecimal retirpf = report.documentData.getBigDecimal("RETIMP");
   if( retirpf.signum() == 0 ) {
      pg.add( report.originalSection.plainFooter );
      pg.add( new TextBlock(report.originalSection.totalBox," "+aux+" ",FontStyle.TOTAL) );
   } else {
      pg.add( report.originalSection.retentionFooter );
      mr = report.originalSection.retentionBaseTable.createTable();
      mr.setValue("RETBASE", report.documentData.getBigDecimal("RETBASE") );
      pg.add( mr );
      mr = report.originalSection.retentionRateTable.createTable();
      mr.setValue("RETPOR", report.documentData.get("RETPOR") );
      pg.add( mr );
      mr = report.originalSection.retentionAmountTable.createTable();
      mr.setValue("RETIMP", retirpf );
      pg.add( mr );
      // With retention, both gross and net are printed. Net is the gross minus RETIMP, so 121.00
      // with 15.00 retained gives 106.00.
      BigDecimal neto = base.subtract(retirpf);
      String aux2 = report.originalSection.amountFormat.format(neto)+" "+report.documentData.get("MONEDA");
      aux = report.originalSection.amountFormat.format(base)+" "+report.documentData.get("MONEDA");
      pg.add( new TextBlock(report.originalSection.grossTotalBox," "+aux+" ",	FontStyle.SUBTOTAL) );
      pg.add( new TextBlock(report.originalSection.netTotalBox," "+aux2+" ",	FontStyle.SUBTOTAL) );
   }
}


/**
 *  Campos adicionales del pie, rellenados con los datos del documento.
 */
   private void writeExtraFields( ReportPage pg )
{
   FieldList mr = report.originalSection.extraFields.createList();
   pg.add( mr );
   String campo, valor;
   for( Iterator it = mr.fieldNames() ; it.hasNext() ; ) {
      campo = (String)it.next();
      if( (valor=report.documentData.getString(campo)) != null ) mr.set(campo, (Object)valor);
   }
}


/**
 *  Marca la pagina como saltada y devuelve la pagina en blanco.
 */
   private ReportPage skipPage(int pageIndex)
{
   report.skipMarks.set(pageIndex);
   return( report.originalSection.blankPage );
}


/**
 *  Devuelve la seccion correspondiente a la pagina actual.
 */
   private QuoteSection currentSection()
{
   // The first page of each copy uses originalSection and every later page uses copySection.
   return (pageNumber==1 ? report.originalSection : report.copySection);
}


/**
 *  Devuelve la pagina PAGEINDEX, o null si ya no quedan paginas.
 */
   @Override
   public ReportPage getPage(int pageIndex )
{
   // Returning null ends the report. isFinished also guarantees advancePage will find something to
   // print.
   if( isFinished() ) return( null );

//-- Acabada la copia actual, si hay pagina en blanco se usa en las paginas pares
   if( hasPendingContent() == false && report.originalSection.blankPage != null && pageIndex%2 == 0 )
      return( skipPage(pageIndex) );
   advancePage(pageIndex);

   ReportPage pg = currentSection().newPage();
   if( pageNumber == 1 ) {
      // Marks the first page of each copy. Only that page carries the client address.
      report.pageMarks.set(pageIndex);
      writeHeader( pg );
   }
   writeInfo( pg );
   writeBody( pg );

//Si no queda nada pendiente es la ultima pagina de la copia: totales y pie
   if( hasPendingContent() == false ) {
      pg.add( report.originalSection.closingBand );
      writeTotals( pg );
      writeExtraFields( pg );
   }

//Lineas de corte
   if( copyIndex > 0 && pageIndex >= copyIndex )
      ReportJob.printFooter(detailBand, 110, report.originalSection.cutMarks);
   return( pg );
}


} //class QuoteRenderer
