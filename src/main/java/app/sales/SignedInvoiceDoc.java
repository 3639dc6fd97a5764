/*
 * Builds the TicketBAI XML of one invoice as text, signs it and keeps the result. The constructor
 * appends elements in a fixed order through tag, which escapes each value and drops null ones. It
 * then passes the finished text to sign, which parses it, adds an enveloped XML signature and
 * serializes it again. value reads an element's text back out: it takes the SignatureValue of this
 * document and of the previous one, whose first 100 characters go into the chain block. Any
 * signing failure is thrown unchecked from the constructor.
 */
package app.sales;

import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.util.List;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import lib.io.Pkcs12KeyStore;
import lib.util.Errors;

/**
 * The TicketBAI document of one invoice or ticket: issuer, recipient, lines, tax breakdown and the
 * chain to the previous signed document, signed with the company's certificate (PARKEYSTORE) in an
 * enveloped XML signature that carries the certificate in its KeyInfo.
 */
public class SignedInvoiceDoc
{
   final String issuerTaxId;
   /**
    * The signed text, with no XML declaration and with the Signature element as the last child of
    * TicketBai.
    */
   final String xml;
   /**
    * This document's SignatureValue, read back from xml by value after its whitespace was removed
    * in sign.
    */
   final String signature;

   SignedInvoiceDoc(String issuerTaxId, String issuerName, InvoiceRecord inv, Pkcs12KeyStore certificate)
   {
      this.issuerTaxId = issuerTaxId;
      StringBuilder sb = new StringBuilder("<TicketBai><Cabecera><IDVersionTBAI>1.2</IDVersionTBAI></Cabecera>");
      sb.append("<Sujetos><Emisor>").append(tag("NIF",issuerTaxId)).append(tag("ApellidosNombreRazonSocial",issuerName)).append("</Emisor>");
      // The Destinatarios block is written only when the invoice has a client, and each of its
      // fields is left out when null.
      if (inv.client != null)
      {  sb.append("<Destinatarios><IDDestinatario>").append(tag("NIF",inv.client.taxId))
            .append(tag("IDType",inv.client.taxIdType)).append(tag("CodigoPais",inv.client.countryCode))
            .append(tag("ApellidosNombreRazonSocial",inv.client.name)).append(tag("CodigoPostal",inv.client.postalCode))
            .append(tag("Direccion",inv.client.address)).append("</IDDestinatario></Destinatarios>");
      }
      sb.append("</Sujetos><Factura><CabeceraFactura>").append(tag("SerieFactura",inv.invoiceId))
         .append(tag("NumFactura",inv.invoiceNumber)).append(tag("FechaExpedicionFactura",inv.issueDate.getDMY()))
         .append(tag("HoraExpedicionFactura",String.valueOf(inv.issueTime)))
         .append(tag("FacturaSimplificada",inv.isSimplified ? "S" : "N"));
      // Rectified references are written only when the invoice is rectifying and its list is
      // non-null; the raw list is cast, so an element of another type throws ClassCastException
      // here.
      if (inv.isRectified && inv.rectifications != null)
         for (RectifiedInvoiceRef ref : (List<RectifiedInvoiceRef>)inv.rectifications)
            sb.append("<IDFacturaRectificadaSustituida>").append(tag("SerieFactura",ref.invoiceId))
               .append(tag("NumFactura",ref.invoiceNumber)).append(tag("FechaExpedicionFactura",ref.issueDate.getDMY()))
               .append("</IDFacturaRectificadaSustituida>");
      sb.append("</CabeceraFactura><DatosFactura>").append(tag("DescripcionFactura",inv.clientName)).append("<DetallesFactura>");
      // Each tax line gives one IDDetalleFactura, and its BigDecimal amounts are written in plain
      // notation by tag.
      for (TaxBreakdownLine line : inv.taxLines)
         sb.append("<IDDetalleFactura>").append(tag("DescripcionDetalle",line.description))
            .append(tag("Cantidad",line.exchangeRate)).append(tag("ImporteUnitario",line.baseAmount))
            .append(tag("ImporteTotal",line.taxAmount)).append("</IDDetalleFactura>");
      sb.append("</DetallesFactura>").append(tag("ImporteTotalFactura",inv.totalAmount)).append("<Claves>");
      for (String key : (List<String>)inv.operationTypes)
         sb.append("<IDClave>").append(tag("ClaveRegimenIvaOpTrascendencia",key)).append("</IDClave>");
      sb.append("</Claves></DatosFactura><TipoDesglose>");
      // Exempt details come before the non-exempt groups, and each group holds one DetalleIVA per
      // rate; this list, taxRegimes, taxLines and operationTypes must be non-null or their loops
      // throw NullPointerException.
      for (TaxExemption ex : (List<TaxExemption>)inv.exemptions)
         sb.append("<DetalleExenta>").append(tag("CausaExencion",ex.exemptionCode)).append(tag("BaseImponible",ex.baseAmount)).append("</DetalleExenta>");
      for (TaxRegimeGroup group : (List<TaxRegimeGroup>)inv.taxRegimes)
      {  sb.append("<NoExenta>").append(tag("TipoNoExenta",group.regimeCode));
         for (TaxRateDetail det : (List<TaxRateDetail>)group.details)
            sb.append("<DetalleIVA>").append(tag("BaseImponible",det.baseAmount)).append(tag("TipoImpositivo",det.taxRate))
               .append(tag("CuotaImpuesto",det.taxAmount)).append(tag("TipoRecargoEquivalencia",det.surchargeRate))
               .append(tag("CuotaRecargoEquivalencia",det.surchargeAmount)).append("</DetalleIVA>");
         sb.append("</NoExenta>");
      }
      sb.append("</TipoDesglose></Factura><HuellaTBAI>");
      // With no previous signed document, the chain block is left out.
      String previous = "";
      InvoiceXmlRecord prev = inv.previousSignedInvoice;
      if (prev != null)
      {  previous = value(prev.xmlContent,"SignatureValue");
         sb.append("<EncadenamientoFacturaAnterior>").append(tag("SerieFacturaAnterior",prev.invoiceId))
            .append(tag("NumFacturaAnterior",prev.invoiceNumber)).append(tag("FechaExpedicionFacturaAnterior",prev.issueDate.getDMY()))
            .append(tag("SignatureValueFirmaFacturaAnterior",previous.length() > 100 ? previous.substring(0,100) : previous))
            .append("</EncadenamientoFacturaAnterior>");
      }
      // The closing tags are appended before signing, because sign parses the whole text as one
      // document.
      this.xml = sign(sb.append("</HuellaTBAI></TicketBai>").toString(),certificate);
      this.signature = value(xml,"SignatureValue");
   }

   /** The text of the first element named tag in xml, or null if there is none. */
   static String value(String xml, String tag)
   {  int start = xml == null ? -1 : xml.indexOf("<"+tag+">");
      // The closing tag is searched for from start; a missing opening or closing tag gives null.
      int end = start < 0 ? -1 : xml.indexOf("</"+tag+">",start);
      // Skips '<', the name and '>' to reach the text, then undoes tag's escapes with &amp; last,
      // so text written as &amp;lt; comes back as &lt; and not as <.
      return end < 0 ? null : xml.substring(start+tag.length()+2,end)
         .replace("&lt;","<").replace("&gt;",">").replace("&amp;","&");
   }

   private static String tag(String name, Object value)
   {  if (value == null)
         return "";
      // toPlainString keeps amounts out of exponent form, so 1E+3 is written as 1000; other values
      // use toString.
      String text = value instanceof BigDecimal ? ((BigDecimal)value).toPlainString() : value.toString();
      // & is escaped first, so the & of the later &lt; and &gt; is not escaped again: A<B&C
      // becomes A&lt;B&amp;C.
      return "<"+name+">"+text.replace("&","&amp;").replace("<","&lt;").replace(">","&gt;")+"</"+name+">";
   }

   /** The document with an enveloped signature (SHA-256, the certificate in KeyInfo) as its last element. */
   private static String sign(String text, Pkcs12KeyStore certificate)
   {  try
      {  DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
         // Namespace awareness lets the signature code work on the DOM and lets
         // getElementsByTagNameNS below find the signature's elements.
         dbf.setNamespaceAware(true);
         Document doc = dbf.newDocumentBuilder().parse(new InputSource(new StringReader(text)));
         XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");
         // The empty URI refers to the whole document, and the enveloped transform leaves the
         // signature itself out of the digest.
         Reference ref = fac.newReference("",fac.newDigestMethod(DigestMethod.SHA256,null),
            List.of(fac.newTransform(Transform.ENVELOPED,(TransformParameterSpec)null)),null,null);
         // An EC private key signs with ECDSA over SHA-256; a key of any other algorithm uses RSA
         // over SHA-256.
         SignedInfo info = fac.newSignedInfo(fac.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE,(C14NMethodParameterSpec)null),
            fac.newSignatureMethod("EC".equals(certificate.getPrivateKey().getAlgorithm()) ? SignatureMethod.ECDSA_SHA256 : SignatureMethod.RSA_SHA256,null),
            List.of(ref));
         KeyInfoFactory kif = fac.getKeyInfoFactory();
         // The signature is appended as the last child of the document element, with the
         // certificate in an X509Data KeyInfo.
         fac.newXMLSignature(info,kif.newKeyInfo(List.of(kif.newX509Data(List.of(certificate.getCertificate())))))
            .sign(new DOMSignContext(certificate.getPrivateKey(),doc.getDocumentElement()));
         // Both elements lie outside SignedInfo, so removing their whitespace leaves what was
         // signed unchanged.
         for (String name : new String[] {"SignatureValue","X509Certificate"})
         {  Node node = doc.getElementsByTagNameNS(XMLSignature.XMLNS,name).item(0);
            node.setTextContent(node.getTextContent().replaceAll("\\s",""));   // base64 in one line, as the chain quotes it
         }
         // An identity transformer writes the DOM back to text, without the XML declaration.
         Transformer out = TransformerFactory.newInstance().newTransformer();
         out.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION,"yes");
         StringWriter writer = new StringWriter();
         out.transform(new DOMSource(doc),new StreamResult(writer));
         return writer.toString();
      }
      catch (Exception e)
      {  throw Errors.unchecked(e);
      }
   }
}
