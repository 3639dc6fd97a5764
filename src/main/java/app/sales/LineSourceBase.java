/*
 * Builds a signed or unsigned Facturae XML invoice from one VAT record and returns it as UTF-8
 * bytes. execute passes the five call parameters to buildXml and keeps a single result row, which
 * nextRow hands out once. buildXml clears the per-invoice lists and then calls loadHeader, which
 * joins the record with its series, customer and contact and lets the subclass extend the query.
 * It then calls loadLines, and reads amounts back through the abstract getters. addLine and
 * applyDiscount collect XML fragments in lines and discounts, and buildXml joins them into the
 * Items and GeneralDiscounts elements.
 */
package app.sales;

import bd4.jdbc.Procedure;
import bd4.jdbc.SQLQuery;
import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import lib.util.XArray;

/**
 * Base of the electronic invoice (Facturae XML) of a sales invoice: reads the VAT record of the
 * invoice with its customer (header) and the lines that the subclass adds, and writes the XML.
 * As the procedure VENFACTURAS_XML (year, series, number, signature, certificate) it returns one
 * row: FACTURA, the XML (with the signature and certificate given by the caller), or ERRORES.
 */
public abstract class LineSourceBase extends Procedure
{
   /**
    * Exactly one column of the row is set per call: FACTURA on success, or ERRORES with the
    * message of the SQLException.
    */
   private static final SQLRowType resultType = new SQLRowType();
   static
   {  resultType.add("FACTURA",Types.BINARY);
      resultType.add("ERRORES",Types.CHAR);
   }

   /** The VAT record of the invoice, its series (S), customer (C) and contact (X). */
   protected SQLQuery header;
   private final List<String> lines = new ArrayList<>();
   private final List<String> discounts = new ArrayList<>();
   private SQLRow result;

   @Override
   public void execute(XArray params) throws SQLException
   {  result = createRow(resultType);
      // Only SQLException becomes an ERRORES row; any other exception leaves execute, so nextRow
      // then returns a row with neither column set.
      try
      {  result.set("FACTURA",buildXml((Integer)params.get(0),(String)params.get(1),(Integer)params.get(2),
            (byte[])params.get(3),(byte[])params.get(4)));
      }
      catch (SQLException e)
      {  result.set("ERRORES",e.getMessage());
      }
   }

   /**
    * Returns the row once and clears it, so the second call returns null and the procedure yields
    * exactly one row.
    */
   @Override
   public SQLRow nextRow()
   {  SQLRow row = result;
      result = null;
      return row;
   }

   protected SQLQuery query(String sql)
   {  return createQuery(sql);
   }

   /**
    * The five VAT slots add 25 columns, IVAPOR1 to RECIMP5, which buildXml and addLine read by
    * name. The hooks write straight after the contact's columns, the table list and the WHERE
    * clause. So anything appendColumns or appendTables adds must start with a comma, and anything
    * appendConditions adds must start with AND. The previous query is closed before it is
    * replaced, and a missing invoice throws rather than leaving header on no row.
    */
   protected void loadHeader(Integer year, String series, Integer number) throws SQLException
   {  StringBuilder sql = new StringBuilder("SELECT ANYO,SERIE,NUMERO,FECHAREG,CONCOD,GASTOSF,BASEEX");
      for (int i = 1; i <= 5; i++)
         sql.append(",IVAPOR"+i+",IVABIM"+i+",IVAIMP"+i+",RECPOR"+i+",RECIMP"+i);
      sql.append(",X.NOMBREF,X.DNICIF,X.DOMICILIO,X.CPOSTAL,X.POBLACION,X.PROVINCIA,X.CODPAIS");
      appendColumns(sql);
      sql.append(" FROM IVAREP,IVASREP S,CLIENTES C,CONTACTOS X");
      appendTables(sql);
      sql.append(" WHERE ANYO=? AND SERIE=? AND NUMERO=? AND SERIE=S.CODIGO AND CONCOD=C.CODIGO AND 'C'=X.TIPO AND CONCOD=X.CODIGO");
      appendConditions(sql);
      closeQuietly(header);
      header = query(sql.toString());
      header.set(1,year);
      header.set(2,series);
      header.set(3,number);
      header.run();
      if (!header.hasNext())
         throw new SQLException("No existe la factura "+year+"-"+series+"."+number+".");
   }

   protected abstract void appendColumns(StringBuilder builder);
   protected abstract void appendTables(StringBuilder builder);
   protected abstract void appendConditions(StringBuilder builder);
   protected abstract void loadLines(Integer year, String series, Integer number) throws SQLException;
   protected abstract void appendFooter(StringBuilder builder);
   /** The gross amount of the exempt base (0) and of each VAT type (1 to 5). */
   protected abstract BigDecimal[] getGrossAmounts();
   protected abstract BigDecimal getExpenses();
   protected abstract BigDecimal getGeneralDiscount(BigDecimal[] brutos);
   protected abstract String getObservations();

   /** Builds the invoice's XML; with signature and certificate it carries them as its signature. */
   public byte[] buildXml(Integer year, String series, Integer number, byte[] signature, byte[] certificate) throws SQLException
   {  lines.clear();
      discounts.clear();
      loadHeader(year,series,number);
      loadLines(year,series,number);
      // grossTotal is summed before getGeneralDiscount runs, because that method may call
      // applyDiscount, which overwrites the array in place. TotalGrossAmount therefore stays the
      // amount before the general discount.
      BigDecimal[] gross = getGrossAmounts();
      BigDecimal grossTotal = total(gross);
      BigDecimal discount = getGeneralDiscount(gross);
      BigDecimal expenses = getExpenses();
      BigDecimal taxes = Amounts.ZERO;
      StringBuilder taxXml = new StringBuilder();
      // Slots with a null or zero base produce no Tax element and add nothing to taxes. For
      // example, a base of 100.00 with VAT of 21.00 and a surcharge of 5.20 adds 26.20 to taxes,
      // and a null surcharge counts as zero.
      for (int i = 1; i <= 5; i++)
      {  BigDecimal base = header.getBigDecimal("IVABIM"+i);
         if (base == null || base.signum() == 0)
            continue;
         BigDecimal vat = header.getBigDecimal("IVAIMP"+i), surcharge = header.getBigDecimal("RECIMP"+i);
         taxes = taxes.add(vat).add(surcharge == null ? Amounts.ZERO : surcharge);
         taxXml.append("<Tax><TaxTypeCode>01</TaxTypeCode>").append(tag("TaxRate",header.getBigDecimal("IVAPOR"+i)))
            .append("<TaxableBase>").append(tag("TotalAmount",base)).append("</TaxableBase><TaxAmount>")
            .append(tag("TotalAmount",vat)).append("</TaxAmount>");
         // The surcharge rate and amount are written only when the slot's surcharge is non-zero.
         if (surcharge != null && surcharge.signum() != 0)
            taxXml.append(tag("EquivalenceSurcharge",header.getBigDecimal("RECPOR"+i)))
               .append("<EquivalenceSurchargeAmount>").append(tag("TotalAmount",surcharge)).append("</EquivalenceSurchargeAmount>");
         taxXml.append("</Tax>");
      }
      // With gross 1000.00, discount 50.00 and expenses 20.00, beforeTaxes is 970.00. Taxes of
      // 203.70 then give an invoice total of 1173.70, which is repeated in the batch and in the
      // invoice totals.
      BigDecimal beforeTaxes = grossTotal.subtract(discount).add(expenses);
      BigDecimal invoiceTotal = beforeTaxes.add(taxes);
      // The company's DNICIF is also the start of the batch identifier, followed directly by year,
      // series and number with no separators.
      SQLRow company = AccountingParams.queryRow(this);
      StringBuilder notes = new StringBuilder();
      // The observations come first and are followed by a newline; the footer the subclass appends
      // comes after them. The final trim drops the trailing newline when the footer adds nothing.
      if (getObservations() != null)
         notes.append(getObservations()).append('\n');
      appendFooter(notes);

      StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
      xml.append("<fe:Facturae xmlns:fe=\"http://www.facturae.gob.es/formato/Versiones/Facturaev3_2_2.xml\" xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\">");
      xml.append("<FileHeader><SchemaVersion>3.2.2</SchemaVersion><Modality>I</Modality><InvoiceIssuerType>EM</InvoiceIssuerType><Batch>")
         .append(tag("BatchIdentifier",company.getString("DNICIF")+year+series+number)).append("<InvoicesCount>1</InvoicesCount>")
         .append("<TotalInvoicesAmount>").append(tag("TotalAmount",invoiceTotal)).append("</TotalInvoicesAmount>")
         .append("<TotalOutstandingAmount>").append(tag("TotalAmount",invoiceTotal)).append("</TotalOutstandingAmount>")
         .append("<TotalExecutableAmount>").append(tag("TotalAmount",invoiceTotal)).append("</TotalExecutableAmount>")
         .append("<InvoiceCurrencyCode>EUR</InvoiceCurrencyCode></Batch></FileHeader><Parties><SellerParty>")
         .append(party(company.getString("DNICIF"),company.getString("NOMBRE"),company.getString("DOMICILIO"),
            company.getString("CPOSTAL"),company.getString("POBLACION"),company.getString("PROVINCIA")))
         .append("</SellerParty><BuyerParty>")
         .append(party(header.getString("X.DNICIF"),header.getString("X.NOMBREF"),header.getString("X.DOMICILIO"),
            header.getString("X.CPOSTAL"),header.getString("X.POBLACION"),header.getString("X.PROVINCIA")))
         .append("</BuyerParty></Parties><Invoices><Invoice><InvoiceHeader>").append(tag("InvoiceNumber",number))
         .append(tag("InvoiceSeriesCode",year+"-"+series)).append("<InvoiceDocumentType>FC</InvoiceDocumentType><InvoiceClass>OO</InvoiceClass>")
         .append("</InvoiceHeader><InvoiceIssueData>").append(tag("IssueDate",header.getDate("FECHAREG").getYMD()))
         .append("<InvoiceCurrencyCode>EUR</InvoiceCurrencyCode><TaxCurrencyCode>EUR</TaxCurrencyCode><LanguageName>es</LanguageName>")
         .append("</InvoiceIssueData><TaxesOutputs>").append(taxXml).append("</TaxesOutputs><InvoiceTotals>")
         .append(tag("TotalGrossAmount",grossTotal));
      // The list of discounts appears only if applyDiscount recorded one, while
      // TotalGeneralDiscounts is always written from getGeneralDiscount.
      if (!discounts.isEmpty())
         xml.append("<GeneralDiscounts>").append(String.join("",discounts)).append("</GeneralDiscounts>");
      if (expenses.signum() != 0)
         xml.append("<GeneralSurcharges><Charge><ChargeReason>Gastos</ChargeReason>").append(tag("ChargeAmount",expenses))
            .append("</Charge></GeneralSurcharges>");
      xml.append(tag("TotalGeneralDiscounts",discount)).append(tag("TotalGeneralSurcharges",expenses))
         .append(tag("TotalGrossAmountBeforeTaxes",beforeTaxes)).append(tag("TotalTaxOutputs",taxes))
         .append("<TotalTaxesWithheld>0.00</TotalTaxesWithheld>").append(tag("InvoiceTotal",invoiceTotal))
         .append(tag("TotalOutstandingAmount",invoiceTotal)).append(tag("TotalExecutableAmount",invoiceTotal))
         .append("</InvoiceTotals><Items>").append(String.join("",lines)).append("</Items>");
      if (notes.length() > 0)
         xml.append("<AdditionalData>").append(tag("InvoiceAdditionalInformation",notes.toString().trim())).append("</AdditionalData>");
      xml.append("</Invoice></Invoices>");
      // The signature is written only when both arrays are given. It goes Base64-encoded inside
      // the root element, after Invoices.
      if (signature != null && certificate != null)
         xml.append("<ds:Signature><ds:SignatureValue>").append(Base64.getEncoder().encodeToString(signature))
            .append("</ds:SignatureValue><ds:KeyInfo><ds:X509Data><ds:X509Certificate>")
            .append(Base64.getEncoder().encodeToString(certificate))
            .append("</ds:X509Certificate></ds:X509Data></ds:KeyInfo></ds:Signature>");
      xml.append("</fe:Facturae>");
      // The bytes are encoded as UTF-8, which matches the encoding the XML declaration states.
      return xml.toString().getBytes(StandardCharsets.UTF_8);
   }

   /**
    * Seller and buyer are always written as a resident legal entity with a Spanish address. Null
    * fields are dropped by tag.
    */
   private static String party(String taxId, String name, String address, String postalCode, String town, String province)
   {  return "<TaxIdentification><PersonTypeCode>J</PersonTypeCode><ResidenceTypeCode>R</ResidenceTypeCode>"
         +tag("TaxIdentificationNumber",taxId)+"</TaxIdentification><LegalEntity>"+tag("CorporateName",name)
         +"<AddressInSpain>"+tag("Address",address)+tag("PostCode",postalCode)+tag("Town",town)+tag("Province",province)
         +"<CountryCode>ESP</CountryCode></AddressInSpain></LegalEntity>";
   }

   /**
    * Adds an invoice line: the document it comes from (with date and reference), units, price,
    * discount percent, article, text, VAT type and the project's fields for the receiver.
    */
   protected void addLine(String document, String date, String reference, BigDecimal units, BigDecimal price,
      BigDecimal discount, String article, String description, Integer vatType, Map fields)
   {  BigDecimal gross = units.multiply(price).setScale(2,RoundingMode.HALF_UP);
      BigDecimal net = AmountMath.applyDiscountRate(gross,discount).setScale(2,RoundingMode.HALF_UP);
      StringBuilder line = new StringBuilder("<InvoiceLine>");
      if (fields != null)
         for (Object key : fields.keySet())
            line.append(tag(String.valueOf(key),fields.get(key)));
      if (document != null)
         line.append("<DeliveryNotesReferences><DeliveryNote>").append(tag("DeliveryNoteNumber",document))
            .append(tag("DeliveryNoteDate",date)).append("</DeliveryNote></DeliveryNotesReferences>");
      line.append(tag("ReceiverContractReference",reference)).append(tag("ItemDescription",description))
         .append(tag("Quantity",units)).append(tag("UnitPriceWithoutTax",price)).append(tag("TotalCost",gross));
      if (discount != null && discount.signum() != 0)
         line.append("<DiscountsAndRebates><Discount><DiscountReason>Descuento</DiscountReason>").append(tag("DiscountRate",discount))
            .append(tag("DiscountAmount",gross.subtract(net))).append("</Discount></DiscountsAndRebates>");
      line.append(tag("GrossAmount",net)).append("<TaxesOutputs><Tax><TaxTypeCode>01</TaxTypeCode>")
         .append(tag("TaxRate",vatType == null ? Amounts.ZERO : header.getBigDecimal("IVAPOR"+vatType)))
         .append("<TaxableBase>").append(tag("TotalAmount",net)).append("</TaxableBase></Tax></TaxesOutputs>")
         .append(tag("ArticleCode",article)).append("</InvoiceLine>");
      lines.add(line.toString());
   }

   /** Takes a general discount off each amount, in place, and keeps it for the XML. */
   protected void applyDiscount(BigDecimal[] amounts, BigDecimal percent, String reason)
   {  if (percent == null || percent.signum() == 0)
         return;
      BigDecimal before = total(amounts);
      for (int i = 0; i < amounts.length; i++)
         if (amounts[i] != null)
            amounts[i] = AmountMath.applyDiscountRate(amounts[i],percent).setScale(2,RoundingMode.HALF_UP);
      discounts.add("<Discount>"+tag("DiscountReason",reason)+tag("DiscountRate",percent)
         +tag("DiscountAmount",before.subtract(total(amounts)))+"</Discount>");
   }

   /**
    * Null entries are skipped, and an empty array gives Amounts.ZERO.
    */
   protected BigDecimal total(BigDecimal[] amounts)
   {  BigDecimal sum = Amounts.ZERO;
      for (BigDecimal amount : amounts)
         if (amount != null)
            sum = sum.add(amount);
      return sum;
   }

   /**
    * For example, 1E+3 becomes "1000.00", and 2.005 becomes "2.01".
    */
   protected String formatAmount(BigDecimal amount)
   {  return amount.setScale(2,RoundingMode.HALF_UP).toPlainString();
   }

   /**
    * A null value gives an empty string, so optional elements disappear from the XML. BigDecimal
    * values use plain notation, so no exponent appears. The ampersand is replaced first so that
    * the entities made for the angle brackets are not escaped again.
    */
   private static String tag(String name, Object value)
   {  if (value == null)
         return "";
      String text = value instanceof BigDecimal ? ((BigDecimal)value).toPlainString() : value.toString();
      return "<"+name+">"+text.replace("&","&amp;").replace("<","&lt;").replace(">","&gt;")+"</"+name+">";
   }

   /**
    * Only the header query is released; the line and discount lists are cleared by the next
    * buildXml call.
    */
   @Override
   public void close()
   {  closeQuietly(header);
      header = null;
   }
}
