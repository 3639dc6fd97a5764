/*
 * Reads one sales invoice from the joined invoice, series, client and contact tables and turns it
 * into an InvoiceRecord for submission and reporting. process loads the record, optionally submits
 * it, and reports it only when submission succeeded or was not requested; each successful step
 * clears the invoice's pending flag. loadInvoice reads one result row and passes it to helpers
 * that derive totals, tax lines, operation codes, exemptions and regime groups, converting amounts
 * by CAMBIO when it differs from one. Four statements are prepared lazily on first use and
 * released by close.
 */
package app.sales;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lib.util.XDate;
import lib.util.XTime;

public class InvoiceLoader extends TableRecord
{
   /**
    * Each statement is prepared on first use by its method and closed and reset to null by close,
    * so a later call prepares it again.
    */
   private PreparedStatement selectStmt;
   private PreparedStatement clearStmt;
   private PreparedStatement rectifiedStmt;
   private PreparedStatement lastSignedStmt;

   public InvoiceLoader()
   {
      super("TBAIFAC","ENVIO","ANYO","SERIE","NUMERO");
   }

   public void process(Integer envio, boolean enviar, boolean informar, Integer anyo, String serie, Integer numero) throws SQLException
   {  InvoiceRecord invoice;
      boolean invoiceSent;

      assert(enviar || informar);

      invoice = loadInvoice(anyo,serie,numero);

      // Starts true so that, when no submission is asked for, the report still runs.
      invoiceSent = true;

      if (enviar)
      {  invoiceSent = submitInvoice(invoice,envio,anyo,serie,numero);
      }

      if (invoiceSent && informar)
      {  reportInvoice(invoice,envio,anyo,serie,numero);
      }

      closeIfAborted();
   }

   private boolean submitInvoice(InvoiceRecord invoice, Integer envio, Integer anyo, String serie, Integer numero) throws SQLException
   {  String xml;
      boolean isSubmitted;

      // A null reply from sendSubmission counts as not submitted: the pending flag stays set and
      // process skips the report.
      xml = sendSubmission(buildSubmission(invoice),envio,anyo,serie,numero);
      closeIfAborted();
      isSubmitted = xml != null;
      if (isSubmitted)
      {  clearPendingFlag(anyo,serie,numero);
      }
      return isSubmitted;
   }

   private void reportInvoice(InvoiceRecord invoice, Integer envio, Integer anyo, String serie, Integer numero) throws SQLException
   {
      sendReport(buildReport(invoice),envio,anyo,serie,numero);
      closeIfAborted();
      clearPendingFlag(anyo,serie,numero);
   }

   private void clearPendingFlag(Integer anyo, String serie, Integer numero) throws SQLException
   {  int ind;
      int count;

      if (clearStmt==null)
      {  clearStmt = prepare(
         "UPDATE IVAREP SET TRIBPDTENV=FALSE" +
         " WHERE ANYO=? AND SERIE=? AND NUMERO=?");
      }

      ind = 1;
      clearStmt.setObject(ind++,anyo);
      clearStmt.setObject(ind++,serie);
      clearStmt.setObject(ind++,numero);

      // Each call must match an existing IVAREP row; zero updated rows raise AssertionError rather
      // than passing silently.
      count = clearStmt.executeUpdate();
      if (count==0)
      {  throw new AssertionError();
      }
   }

   private InvoiceRecord loadInvoice(Integer anyo, String serie, Integer numero) throws SQLException
   {  ResultSet rslt;
      InvoiceRecord invoice;
      String tipoNIF;
      boolean exportation;

      rslt = queryInvoice(anyo,serie,numero);

      tipoNIF = rslt.getString("X.DNICIF");
      // The flag comes from the tax ID column DNICIF, not TIPONIF: an ID starting with N marks an
      // exportation, which keeps TIPOPER N from making the invoice not subject.
      exportation = (tipoNIF!=null && tipoNIF.startsWith("N"));

      invoice = new InvoiceRecord();

      invoice.invoiceId = buildInvoiceId(anyo,serie);
      invoice.invoiceNumber = numero.toString();
      invoice.issueDate = (XDate)rslt.getObject("FECHAREG");
      invoice.issueTime = (XTime)rslt.getObject("HORAREG");
      invoice.operationDate = (XDate)rslt.getObject("FECHAOPE");

      // Rates for the five VAT levels are stored first because buildTaxLines reads them back
      // through getTaxRate.
      for (int i=1; i<=5; i++)
      {  invoice.setTaxRate(i,rslt.getBigDecimal("IVAPOR"+i));
      }

      invoice.client = readClient(rslt);

      invoice.totalAmount = readTotal(rslt);
      invoice.isSimplified = "T".equals(rslt.getString("S.TIPOFAC"));
      invoice.isNotSubject = "N".equals(rslt.getString("S.TIPOPER")) && !exportation;
      invoice.hasServices = rslt.getBoolean("S.SERVICIOS");
      invoice.clientName = rslt.getString("S.NOMBRE");
      invoice.isRectified = "R".equals(rslt.getString("S.TIPOFAC"));

      // Referenced invoices are queried only when the series type TIPOFAC is R; otherwise
      // rectifications stays null.
      if (invoice.isRectified)
      {  invoice.rectifications = loadRectifications(anyo,serie,numero);
      }

      invoice.taxLines = buildTaxLines(rslt,invoice);
      invoice.operationTypes = readTaxTypes(rslt);
      invoice.exemptions = readExemptions(rslt);
      invoice.taxRegimes = readTaxRegimes(rslt);
      // Looked up by year and series only, independently of the current number.
      invoice.previousSignedInvoice = loadSignedInvoice(anyo,serie);

      return invoice;
   }

   private ResultSet queryInvoice(Integer anyo, String serie, Integer numero) throws SQLException
   {  int ind;
      ResultSet rslt;
      StringBuilder buffer;

      // Per level 1 to 5 the select lists the VAT rate, base and amount and the surcharge rate,
      // base and amount, e.g. IVAPOR1 through RECIMP5, which the reading helpers address by built
      // column names.
      if (selectStmt==null)
      {  buffer = new StringBuilder();
         buffer.append("SELECT CONCOD,FECHAREG,HORAREG,FECHAOPE,");
         buffer.append("S.NOMBRE,S.TIPOFAC,S.TIPOREG,S.TIPOPER,S.INMUEBLE,");
         buffer.append("S.ISP,S.REBU,S.EXENCION,S.SERVICIOS,S.REQUIV,");
         buffer.append("C.REQUIV,X.NOMBREF,X.CPOSTAL,X.DOMICILIO,");
         buffer.append("X.DOMICILIO2,X.CODPAIS,X.TIPONIF,X.DNICIF");
         for (int i=1; i<=5; i++)
         {  buffer.append(",IVAPOR"+i);
            buffer.append(",IVABIM"+i);
            buffer.append(",IVAIMP"+i);
            buffer.append(",RECPOR"+i);
            buffer.append(",RECBIM"+i);
            buffer.append(",RECIMP"+i);
         }
         buffer.append(",BASEEX,GASTOSF,CAMBIO ");
         buffer.append("FROM IVAREP,IVASREP S,CLIENTES C,CONTACTOS X ");
         buffer.append("WHERE ANYO=? AND SERIE=? AND NUMERO=? ");
         // Joins the series through SERIE, the client through CONCOD, and the contact of type C
         // with the same code.
         buffer.append("AND SERIE=S.CODIGO AND CONCOD=C.CODIGO ");
         buffer.append("AND 'C'=X.TIPO AND CONCOD=X.CODIGO");
         selectStmt = prepare(buffer.toString());
      }

      ind = 1;
      selectStmt.setObject(ind++,anyo);
      selectStmt.setObject(ind++,serie);
      selectStmt.setObject(ind++,numero);

      rslt = selectStmt.executeQuery();
      // The cursor is left on the first row and returned open; every column read in loadInvoice
      // and its helpers uses this row.
      rslt.next();

      return rslt;
   }

   private ClientInfo readClient(ResultSet rslt) throws SQLException
   {  Integer cliente;
      ClientInfo client;

      cliente = (Integer)rslt.getObject("CONCOD");

      // A missing tax ID is allowed only for simplified invoices (TIPOFAC T), which get a null
      // client; any other type fails with SQLException.
      if (rslt.getString("X.DNICIF")==null)
      {  if ("T".equals(rslt.getString("S.TIPOFAC")))
         {  client = null;
         }
         else
         {  throw new SQLException("Cliente sin NIF: "+cliente);
         }
      }
      else
      {  client = new ClientInfo();
         client.name = rslt.getString("X.NOMBREF");
         client.postalCode = rslt.getString("X.CPOSTAL");
         client.address = rslt.getString("X.DOMICILIO");
         // Postal code and address are mandatory once a tax ID exists; the second address line is
         // optional and appended after a space.
         if (client.postalCode==null)
         {  throw new SQLException("Cliente sin código postal: "+cliente);
         }
         if (client.address==null)
         {  throw new SQLException("Cliente sin domicilio: "+cliente);
         }
         String domicilio2 = rslt.getString("X.DOMICILIO2");
         if (domicilio2!=null)
         {  client.address += " "+domicilio2;
         }
         client.countryCode = rslt.getString("X.CODPAIS");
         client.taxId = rslt.getString("X.DNICIF");
         // getInt yields 0 for SQL NULL, so a null TIPONIF, like 2 or any value other than 1, 3, 4
         // or 5, maps to 06.
         switch (rslt.getInt("X.TIPONIF"))
         {  case 1  : client.taxIdType = "02"; break;
            case 3  : client.taxIdType = "03"; break;
            case 4  : client.taxIdType = "04"; break;
            case 5  : client.taxIdType = "05"; break;
            default : client.taxIdType = "06"; break;
         }
      }

      return client;
   }

   private BigDecimal readTotal(ResultSet rslt) throws SQLException
   {  BigDecimal total;

      // Exempt base and GASTOSF are converted and rounded separately here, unlike readBaseAmount,
      // which sums before rounding.
      total = readConvertedAmount(rslt,"BASEEX").add(readConvertedAmount(rslt,"GASTOSF"));

      for (int i=1; i<=5; i++)
      {  BigDecimal importe = readConvertedAmount(rslt,"IVABIM"+i);
         // Only levels with a nonzero base add base, VAT and surcharge; e.g. CAMBIO 1, IVABIM2
         // 100, IVAIMP2 21 and RECIMP2 5.20 add 126.20.
         if (importe.signum()!=0)
         {  BigDecimal impuesto = readConvertedTax(rslt,"IVA",i);
            BigDecimal recargo = readConvertedTax(rslt,"REC",i);
            total = total.add(importe).add(impuesto).add(recargo);
         }
      }

      return total;
   }

   private List loadRectifications(Integer anyo, String serie, Integer numero) throws SQLException
   {  int ind;
      RectifiedInvoiceRef ref;
      ResultSet rslt;
      List rectifications = new ArrayList();

      if (rectifiedStmt==null)
      {  rectifiedStmt = prepare(
         "SELECT RANYO,RSERIE,RNUMERO,I.FECHAREG" +
         " FROM IVAREPR,IVAREP I" +
         " WHERE RANYO=I.ANYO AND RSERIE=I.SERIE AND RNUMERO=I.NUMERO" +
         " ORDER BY ANYO,SERIE,NUMERO,RANYO,RSERIE,RNUMERO INDEX ANYO=?,SERIE=?,NUMERO=?");
      }

      // Binds year, series and number of the rectifying invoice; each row yields the rectified
      // invoice's id, unpadded number and its own FECHAREG from the IVAREP join, and no rows give
      // an empty list.
      ind = 1;
      rectifiedStmt.setObject(ind++,anyo);
      rectifiedStmt.setObject(ind++,serie);
      rectifiedStmt.setObject(ind++,numero);

      rslt = rectifiedStmt.executeQuery();

      while (rslt.next())
      {  ref = new RectifiedInvoiceRef();
         ref.invoiceId = buildInvoiceId((Integer)rslt.getObject("RANYO"),rslt.getString("RSERIE"));
         ref.invoiceNumber = rslt.getObject("RNUMERO").toString();
         ref.issueDate = (XDate)rslt.getObject("I.FECHAREG");
         rectifications.add(ref);
      }

      return rectifications;
   }

   private List buildTaxLines(ResultSet rslt, InvoiceRecord invoice) throws SQLException
   {  BigDecimal importe;
      BigDecimal impuesto;
      TaxBreakdownLine line;
      List taxLines = new ArrayList();

      importe = readBaseAmount(rslt);

      // The exempt line's taxAmount equals its base because taxAmount means base plus tax and the
      // rate is zero.
      if (importe.signum()!=0)
      {  line = new TaxBreakdownLine();
         line.description = "EXENTO";
         line.exchangeRate = Amounts.ONE;
         line.taxAmount = importe;
         line.baseAmount = importe;
         line.taxRate = Amounts.ZERO;
         taxLines.add(line);
      }

      for (int i=1; i<=5; i++)
      {  importe = readConvertedAmount(rslt,"IVABIM"+i);
         if (importe.signum()!=0)
         {  line = new TaxBreakdownLine();
            line.description = "IVA "+i;
            line.exchangeRate = Amounts.ONE;
            line.baseAmount = importe;
            line.taxRate = invoice.getTaxRate(i);
            // readVatAmount returns base plus VAT, not the VAT alone, matching the tax-included
            // meaning of taxAmount.
            impuesto = readVatAmount(rslt,i);
            line.taxAmount = impuesto;
            taxLines.add(line);
         }
      }

      // With no exempt base and no level bases, one zero line with the level-1 rate stands for the
      // free invoice, so the list is never empty.
      if (taxLines.isEmpty())
      {  // Factura gratuita
         line = new TaxBreakdownLine();
         line.description = "Factura a 0€";
         line.exchangeRate = Amounts.ONE;
         line.baseAmount = Amounts.ZERO;
         line.taxRate = invoice.getTaxRate(1);
         line.taxAmount = Amounts.ZERO;
         taxLines.add(line);
      }

      return taxLines;
   }

   private List readTaxTypes(ResultSet rslt) throws SQLException
   {  ArrayList descripciones = new ArrayList();

      if ("X".equals(rslt.getString("S.TIPOPER")))
      {  // Exportacion
         descripciones.add("02");
      }
      if (rslt.getBoolean("S.REBU"))
      {  // Bienes usados, objetos de arte y colección, antigüedades
         descripciones.add("03");
      }
      if ("A".equals(rslt.getString("S.INMUEBLE")))
      {  // Arrendamiento de inmueble
         descripciones.add("13");
      }
      if (isSpecialType(rslt))
      {  // Régimen especial de IVA
         descripciones.add("51");
      }
      // 01 is added only when none of the codes above applied; the others can accumulate together.
      if (descripciones.isEmpty())
      {  // Régimen general
         descripciones.add("01");
      }

      return descripciones;
   }

   private List readExemptions(ResultSet rslt) throws SQLException
   {  List exemptions;
      TaxExemption exemption;

      // No exemption entry when the exempt base is zero or the series is ISP;
      // Collections.EMPTY_LIST is immutable, so callers cannot add to it.
      if (readBaseAmount(rslt).signum()==0 || rslt.getBoolean("S.ISP"))
      {  exemptions = Collections.EMPTY_LIST;
      }
      else
      {  exemptions = new ArrayList();
         exemption = new TaxExemption();
         exemption.baseAmount = readBaseAmount(rslt);
         exemption.exemptionCode = rslt.getString("S.EXENCION");
         exemptions.add(exemption);
      }

      return exemptions;
   }

   private List readTaxRegimes(ResultSet rslt) throws SQLException
   {  List details;
      List groups;
      TaxRegimeGroup group;

      details = new ArrayList();

      boolean recargo = rslt.getBoolean("C.REQUIV");

      boolean isp = rslt.getBoolean("S.ISP");

      BigDecimal importe = readBaseAmount(rslt);
      // Under ISP the exempt base is listed here as a zero-rate, zero-tax detail instead of as an
      // exemption.
      if (isp && importe.signum()!=0)
      {  TaxRateDetail detail = new TaxRateDetail();
         detail.baseAmount = importe;
         detail.taxRate = Amounts.ZERO;
         detail.taxAmount = Amounts.ZERO;
         details.add(detail);
      }

      for (int i=1; i<=5; i++)
      {  BigDecimal base = readConvertedAmount(rslt,"IVABIM"+i);
         if (base.signum()!=0)
         {  TaxRateDetail detail = new TaxRateDetail();
            detail.baseAmount = base;
            detail.taxRate = rslt.getBigDecimal("IVAPOR"+i);
            detail.taxAmount = readConvertedTax(rslt,"IVA",i);
            // Surcharge fields are filled only when the client's REQUIV flag is set; otherwise
            // they stay null.
            if (recargo)
            {
              detail.surchargeRate = rslt.getBigDecimal("RECPOR"+i);
              detail.surchargeAmount = readConvertedTax(rslt,"REC",i);
            }
            details.add(detail);
         }
      }

      // An exempt-only invoice returns no group at all, while a fully zero invoice gets one zero
      // detail at the IVAPOR1 rate.
      if (details.isEmpty())
      {  if (importe.signum()!=0)
         {  // Factura solo con base exenta
            return Collections.EMPTY_LIST;
         }
         // Factura de 0€ sin bases imponibles
         TaxRateDetail detail = new TaxRateDetail();
         detail.baseAmount = Amounts.ZERO;
         detail.taxRate = rslt.getBigDecimal("IVAPOR1");
         detail.taxAmount = Amounts.ZERO;
         details.add(detail);
      }

      groups = new ArrayList();

      group = new TaxRegimeGroup();
      // Otherwise exactly one group is returned: S2 when the series is ISP, S1 when not.
      group.regimeCode = isp? "S2":"S1";
      group.details = details;
      groups.add(group);

      return groups;
   }

   private BigDecimal readBaseAmount(ResultSet rslt) throws SQLException
   {  BigDecimal cambio;
      BigDecimal importe;

      cambio = rslt.getBigDecimal("CAMBIO");

      importe = rslt.getBigDecimal("BASEEX")
         .add(rslt.getBigDecimal("GASTOSF"));

      // compareTo ignores scale, so a rate of 1.00 skips conversion; e.g. BASEEX 10.00 plus
      // GASTOSF 5.00 at CAMBIO 1.5 gives 22.50.
      if (cambio.compareTo(Amounts.ONE)!=0)
      {  importe = importe.multiply(cambio).setScale(2,RoundingMode.HALF_UP);
      }

      return importe;
   }

   private BigDecimal readConvertedAmount(ResultSet rslt, String nombre) throws SQLException
   {  BigDecimal cambio;

      cambio = rslt.getBigDecimal("CAMBIO");
      // At rate one the stored value is returned unrounded; otherwise e.g. 33.33 × 1.1 = 36.663
      // rounds HALF_UP to 36.66.
      if (cambio.compareTo(Amounts.ONE)==0)
      {  return rslt.getBigDecimal(nombre);
      }

      return rslt.getBigDecimal(nombre)
         .multiply(cambio).setScale(2,RoundingMode.HALF_UP);
   }

   private BigDecimal readConvertedTax(ResultSet rslt, String tipo, int nivel) throws SQLException
   {  String nombre;
      BigDecimal importe;

      // At rate one the stored amount column, e.g. IVAIMP3, is used; otherwise the tax is
      // recomputed from the converted base: 120.00 × 21 / 100 = 25.20.
      if (rslt.getBigDecimal("CAMBIO").compareTo(Amounts.ONE)==0)
      {  nombre = tipo+"IMP"+nivel;
         return rslt.getBigDecimal(nombre);
      }

      nombre = tipo+"BIM"+nivel;
      importe = readConvertedAmount(rslt,nombre)
         .multiply(rslt.getBigDecimal(tipo+"POR"+nivel));
      return importe.divide(Amounts.HUNDRED,2,RoundingMode.HALF_UP);
   }

   private BigDecimal readVatAmount(ResultSet rslt, int nivel) throws SQLException
   {  BigDecimal importe;
      BigDecimal impuesto;

      importe = readConvertedAmount(rslt,"IVABIM"+nivel);

      // Returns base plus VAT: at rate one base + IVAIMPn, otherwise converted base × (100 + rate)
      // / 100, e.g. 120.00 × 121 / 100 = 145.20.
      if (rslt.getBigDecimal("CAMBIO").compareTo(Amounts.ONE)==0)
      {  impuesto = rslt.getBigDecimal("IVAIMP"+nivel);
         return importe.add(impuesto);
      }

      importe = importe.multiply(Amounts.HUNDRED.add(rslt.getBigDecimal("IVAPOR"+nivel)));

      return importe.divide(Amounts.HUNDRED,2,RoundingMode.HALF_UP);
   }

   private InvoiceXmlRecord loadSignedInvoice(Integer anyo, String serie) throws SQLException
   {  int ind;
      ResultSet rslt;
      InvoiceXmlRecord invoice;

      if (lastSignedStmt==null)
      {  lastSignedStmt = prepare(
         "SELECT ANYO,SERIE,NUMERO,XMLENV,F.FECHAREG" +
         " FROM TBAIFAC,IVAREP F" +
         " WHERE ANYO=F.ANYO AND SERIE=F.SERIE AND NUMERO=F.NUMERO" +
         " AND TBAI<>NULL AND SERIE=?ORDER BY ANYO DESC,SERIE DESC,NUMERO DESC INDEX ANYO>?,SERIE>?");
         // Only the first row is read, so a fetch size of 1 is enough.
         lastSignedStmt.setFetchSize(1);
      }

      ind = 1;
      // Values bind in placeholder order: series, year, series.
      lastSignedStmt.setObject(ind++,serie);
      lastSignedStmt.setObject(ind++,anyo);
      lastSignedStmt.setObject(ind++,serie);
      rslt = lastSignedStmt.executeQuery();
      // Returns null when the series has no row with TBAI set.
      if (!rslt.next())
      {  return null;
      }

      invoice = new InvoiceXmlRecord();
      // The id uses the row's year but the requested series.
      invoice.invoiceId = buildInvoiceId((Integer)rslt.getObject("ANYO"),serie);
      invoice.invoiceNumber = rslt.getObject("NUMERO").toString();
      invoice.issueDate = (XDate)rslt.getObject("F.FECHAREG");
      invoice.xmlContent = decodeXml(rslt.getBytes("XMLENV"));
      return invoice;
   }

   /**
    * E.g. year 5 and series AB give 5-AB.; a null series becomes the text null through string
    * concatenation.
    */
   private String buildInvoiceId(Integer anyo, String serie)
   {  return anyo+"-"+serie+".";
   }

   @Override
   public void close()
   {  super.close();
      // Each statement is closed and set to null so the lazy checks prepare it again on next use.
      closeQuietly(selectStmt);
      selectStmt = null;
      closeQuietly(clearStmt);
      clearStmt = null;
      closeQuietly(rectifiedStmt);
      rectifiedStmt = null;
      closeQuietly(lastSignedStmt);
      lastSignedStmt = null;
   }
}
