package app.sales;

import bd4.jdbc.Procedure;
import bd4.jdbc.SQLRow;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Base of the TicketBAI senders: builds and signs the document of an invoice or ticket, keeps it
 * in its table (TBAI, XMLENV, XMLRES under the table's key columns) and submits it to the URL that
 * the company's settings give (EMPRESAS.TBAIALTA, TBAIBAJA).
 */
public abstract class TableRecord extends Procedure
{
   private static final String ENVELOPE = "<Envelope><Body>", ENVELOPE_END = "</Body></Envelope>";

   private final String table;
   private final String[] keys;
   private QueryCursor cursor;
   private PreparedStatement updateStmt;
   private PreparedStatement insertStmt;

   protected TableRecord(String table, String... keys)
   {  this.table = table;
      this.keys = keys;
   }

   /** Runs the sender inside the session parent; the cursor is the one the queue keeps for it. */
   public void bind(Procedure parent, QueryCursor cursor)
   {  attach(parent);
      this.cursor = cursor;
   }

   /** Runs the sender on its own connection, with the cursor the queue keeps for the session. */
   public void init(Connection connection, QueryCursor cursor)
   {  setConnection(connection);
      this.cursor = cursor;
   }

   private SQLRow company()
   {  return AccountingParams.queryRow(cursor != null ? cursor : this);
   }

   protected SignedInvoiceDoc createDocument(InvoiceRecord invoice)
   {  SQLRow company = company();
      return new SignedInvoiceDoc(company.getString("DNICIF"),company.getString("NOMBRE"),invoice,
         CertificateLoader.loadSealCertificate(this));
   }

   protected byte[] toXml(SignedInvoiceDoc doc)
   {  return doc.xml.getBytes(StandardCharsets.UTF_8);
   }

   protected byte[] buildEnvelope(byte[] xml)
   {  return (ENVELOPE+new String(xml,StandardCharsets.UTF_8)+ENVELOPE_END).getBytes(StandardCharsets.UTF_8);
   }

   protected byte[] parseEnvelope(byte[] envelope)
   {  String text = new String(envelope,StandardCharsets.UTF_8);
      if (text.startsWith(ENVELOPE) && text.endsWith(ENVELOPE_END))
         text = text.substring(ENVELOPE.length(),text.length()-ENVELOPE_END.length());
      return text.getBytes(StandardCharsets.UTF_8);
   }

   /** The TicketBAI code of a document: TBAI-NIF-DDMMYY-first 13 signature characters-CRC-8. */
   protected String tbaiIdentifier(byte[] xml)
   {  String text = decodeXml(xml);
      String date = SignedInvoiceDoc.value(text,"FechaExpedicionFactura");
      String id = "TBAI-"+SignedInvoiceDoc.value(text,"NIF")+"-"+date.substring(0,2)+date.substring(3,5)+date.substring(8)
         +"-"+SignedInvoiceDoc.value(text,"SignatureValue").substring(0,13)+"-";
      return id+String.format("%03d",QueryCursor2.crc8(id.getBytes(StandardCharsets.UTF_8)));
   }

   protected String decodeXml(byte[] xml)
   {  return xml == null ? null : new String(xml,StandardCharsets.UTF_8);
   }

   /** Whether the series is under the equivalence surcharge (key 51 of the VAT regime). */
   protected boolean isSpecialType(ResultSet rset) throws SQLException
   {  return rset.getBoolean("S.REQUIV");
   }

   protected int updateRow(String tbai, byte[] xmlEnv, byte[] xmlRes, Object... key) throws SQLException
   {  if (updateStmt == null)
         updateStmt = prepare("UPDATE "+table+" SET TBAI=?,XMLENV=?,XMLRES=? WHERE "+String.join("=? AND ",keys)+"=?");
      return execute(updateStmt,tbai,xmlEnv,xmlRes,key);
   }

   protected void insertRow(String tbai, byte[] xmlEnv, byte[] xmlRes, Object... key) throws SQLException
   {  if (insertStmt == null)
         insertStmt = prepareInsert(table,(String.join(",",keys)+",TBAI,XMLENV,XMLRES").split(","));
      Object[] values = new Object[key.length+3];
      System.arraycopy(key,0,values,0,key.length);
      values[key.length] = tbai;
      values[key.length+1] = xmlEnv;
      values[key.length+2] = xmlRes;
      for (int i = 0; i < values.length; i++)
         insertStmt.setObject(i+1,values[i]);
      insertStmt.executeUpdate();
   }

   private static int execute(PreparedStatement stmt, String tbai, byte[] xmlEnv, byte[] xmlRes, Object[] key) throws SQLException
   {  int i = 1;
      stmt.setObject(i++,tbai);
      stmt.setObject(i++,xmlEnv);
      stmt.setObject(i++,xmlRes);
      for (Object value : key)
         stmt.setObject(i++,value);
      return stmt.executeUpdate();
   }

   /** Posts a document to the company's TicketBAI address, of registration or of cancellation. */
   protected byte[] submit(byte[] xml, boolean registration) throws SQLException
   {  String url = company().getString(registration ? "TBAIALTA" : "TBAIBAJA");
      if (url == null)
         throw new SQLException("No se ha indicado la URL de "+(registration ? "alta" : "anulación")+" en TicketBAI.");
      try
      {  HttpResponse<byte[]> res = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url.trim()))
            .header("Content-Type","application/xml;charset=UTF-8")
            .POST(HttpRequest.BodyPublishers.ofByteArray(xml)).build(),HttpResponse.BodyHandlers.ofByteArray());
         if (res.statusCode() != 200)
            throw new SQLException("TicketBAI ha respondido con el código "+res.statusCode()+".");
         return res.body();
      }
      catch (IOException e)
      {  throw new SQLException("No se ha podido conectar con TicketBAI: "+e.getMessage(),e);
      }
      catch (InterruptedException e)
      {  Thread.currentThread().interrupt();
         throw new SQLException("Envío a TicketBAI interrumpido.",e);
      }
   }

   /** The TicketBAI code when the answer accepts the document (Estado 00), else null. */
   protected String resolveTbai(String tbai, byte[] response)
   {  return "00".equals(SignedInvoiceDoc.value(decodeXml(response),"Estado")) ? tbai : null;
   }

   protected SignedInvoiceDoc buildSubmission(InvoiceRecord invoice)
   {  return createDocument(invoice);
   }

   /** Stores and submits an invoice's document; its XML if accepted, else null. */
   protected String sendSubmission(SignedInvoiceDoc doc, Object... key) throws SQLException
   {  byte[] xmlEnv = buildEnvelope(toXml(doc));
      String tbai = tbaiIdentifier(xmlEnv);
      if (updateRow(tbai,xmlEnv,null,key) == 0)
         insertRow(tbai,xmlEnv,null,key);
      byte[] xmlRes = submit(parseEnvelope(xmlEnv),true);
      tbai = resolveTbai(tbai,xmlRes);
      updateRow(tbai,xmlEnv,xmlRes,key);
      return tbai == null ? null : decodeXml(xmlEnv);
   }

   /** The record of an invoice for the LROE book, under the company's epigraph. */
   protected byte[] buildReport(InvoiceRecord invoice)
   {  String epigraph = company().getString("TBAIEPILROE");
      return ("<LROE><Epigrafe>"+(epigraph == null ? "" : epigraph.trim())+"</Epigrafe>"
         +createDocument(invoice).xml+"</LROE>").getBytes(StandardCharsets.UTF_8);
   }

   protected void sendReport(byte[] report, Object... key) throws SQLException
   {  byte[] xmlRes = submit(report,true);
      if (resolveTbai("",xmlRes) == null)
         throw new SQLException("TicketBAI ha rechazado el registro del libro LROE.");
   }

   /** Gives up, closing the sender, once its connection has been closed under it. */
   protected void closeIfAborted() throws SQLException
   {  if (!isOpen())
      {  close();
         throw new SQLException("Se ha interrumpido el envío a TicketBAI.");
      }
   }

   @Override
   public void close()
   {  closeQuietly(updateStmt);
      updateStmt = null;
      closeQuietly(insertStmt);
      insertStmt = null;
   }
}
