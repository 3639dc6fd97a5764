/*
 * Deletes old purchase documents in up to five groups chosen by flags: invoiced delivery notes
 * with their invoices and VAT records, delivery notes still pending invoicing after posting their
 * line amounts against the supplier's PDTFACT balance, delivered orders, pending orders, and
 * offers. Each group runs between its own begin and commit calls. Every select and delete is
 * prepared on first use and kept in a field for reuse across rows and groups, and each helper
 * object is created and attached to this task on first use. An optional supplier code narrows
 * every query and puts the supplier first in its index.
 */
package app.sales;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;

import lib.util.XArray;
import lib.util.XDate;

// Mantenimiento de los documentos de compra: depurar albaranes y facturas
// antiguas, pendientes de facturar antiguos, y pedidos servidos y pendientes
// anteriores a un cierre; y depurar ofertas emitidas antes de un cierre

public class PurgeDocuments extends MaintenanceTask

  {
  /**
   * Null means every supplier. Each query is built in one of two shapes from this value on first
   * use and then cached, so a run with the other choice needs close first to drop the cached
   * statements.
   */
  private Integer supplierCode;

  /**
   * The three deletes are prepared together when deleteDeliveryNotes is null, and both the
   * invoiced and the pending delivery-note purges use them.
   */
  private PreparedStatement selectDeliveryNotes;
  private PreparedStatement deleteDeliveryNotes;
  private PreparedStatement deleteDeliveryNoteLines;
  private PreparedStatement deleteDeliveryNoteDocs;

  private PreparedStatement selectInvoices;
  private PreparedStatement deleteInvoices;

  private PreparedStatement selectPendingDeliveryNotes;
  private PreparedStatement selectPendingLines;

  private PreparedStatement selectOrders;
  private PreparedStatement selectOrderLines;
  private PreparedStatement deleteOrderLines;
  private PreparedStatement deleteOrders;
  private PreparedStatement deleteOrderDocs;

  private PreparedStatement selectOffers;
  private PreparedStatement deleteOffers;
  private PreparedStatement deleteOfferLines;
  private PreparedStatement deleteOfferDocs;

  /**
   * Each helper is created and attached to this task on the first row that needs it and kept for
   * later rows.
   */
  private VatRecordRemover invoiceTaxCleaner;
  private AccountBalanceUpdater journalWriter;
  private LineEditor orderLineLogger;

  /**
   * Reads, in order, the year, an optional supplier code and five flags choosing the groups to
   * purge; a group whose flag is false is skipped.
   */
  @Override
  public void execute (XArray values) throws SQLException
    {
    Iterator it=values.iterator();
    // The year is stored before any purge because the order and offer queries read it back through
    // getYear.
    setYear(((Integer)it.next()).intValue());
    supplierCode=(Integer)it.next();
    boolean deliveryNotes=(Boolean)it.next();
    boolean pendingDeliveryNotes=(Boolean)it.next();
    boolean orders=(Boolean)it.next();
    boolean pendingOrders=(Boolean)it.next();
    boolean offers=(Boolean)it.next();
    assert !it.hasNext();
    if (deliveryNotes)
      {
      // Invoiced delivery notes and their invoices share one transaction, and only this group
      // calls flush before its commit.
      begin();
      purgeDeliveryNotes();
      purgeInvoices();
      flush();
      commit();
      }
    // Runs after the invoiced group, so notes that group deleted are no longer selected here.
    if (pendingDeliveryNotes)
      {
      begin();
      purgePendingDeliveryNotes();
      commit();
      }
    if (orders)
      {
      begin();
      purgeOrders (true);
      commit();
      }
    if (pendingOrders)
      {
      begin();
      purgeOrders (false);
      commit();
      }
    if (offers)
      {
      begin();
      purgeOffers();
      commit();
      }
    }

  private void purgeDeliveryNotes() throws SQLException
    {
    if (selectDeliveryNotes==null)
      {
      StringBuilder query=new StringBuilder();
      query.append("SELECT PROVEEDOR,FECHA,NUMERO FROM COMALBARANES ");
      query.append("ORDER BY ");
      // Without a supplier the query ranges over invoice date alone; with one, the supplier code
      // leads the index and is bound as the first parameter.
      if (supplierCode==null)
        {
        query.append("FACFECHA,PROVEEDOR,FECHA,NUMERO ");
        query.append("INDEX ");
        }
      else
        {
        query.append("PROVEEDOR,FACFECHA,FACNUMERO,FECHA,NUMERO ");
        query.append("INDEX PROVEEDOR=?,");
        }
      // Both shapes end with the same range, invoice dates after 01-01-1900 and before the limit
      // date, which is bound last.
      query.append("FACFECHA>'01-01-1900',FACFECHA<?");
      selectDeliveryNotes=prepare (query.toString());
      }
    int nParam=1;
    if (supplierCode!=null) selectDeliveryNotes.setObject (nParam++,supplierCode);
    selectDeliveryNotes.setObject (nParam++,getLimitDate());
    ResultSet rsDeliveryNotes=selectDeliveryNotes.executeQuery();
    int count=1;
    while (rsDeliveryNotes.next())
      {
      progress("Depurando albaranes",count++);
      // Each selected note is removed with its lines and documents; the purchase invoice row is
      // deleted later by purgeInvoices.
      deleteDeliveryNote ((Integer)rsDeliveryNotes.getObject("PROVEEDOR"),(XDate)rsDeliveryNotes.getObject("FECHA"),rsDeliveryNotes.getString("NUMERO"));
      }
    }

  /**
   * The parameter supplierCode shadows the field and comes from the row. Documents and lines are
   * deleted before the note header, and any of the three deletes may remove zero rows without
   * error.
   */
  private void deleteDeliveryNote (Integer supplierCode,XDate date,String number) throws SQLException
    {
    if (deleteDeliveryNotes==null)
      {
      deleteDeliveryNoteDocs=prepare("DELETE FROM DOCCOMALBARANES WHERE PROVEEDOR=? AND ALBFECHA=? AND NUMERO=?");
      deleteDeliveryNoteLines=prepare("DELETE FROM COMALBLIN WHERE PROVEEDOR=? AND FECHA=? AND NUMERO=?");
      deleteDeliveryNotes=prepare("DELETE FROM COMALBARANES WHERE PROVEEDOR=? AND FECHA=? AND NUMERO=?");
      }
    update(deleteDeliveryNoteDocs,supplierCode,date,number);
    update(deleteDeliveryNoteLines,supplierCode,date,number);
    update(deleteDeliveryNotes,supplierCode,date,number);
    }

  private void purgeInvoices() throws SQLException
    {
    if (selectInvoices==null)
      {
      // Joins each IVASOP record to the COMFACTURAS invoice whose IVAANYO, IVASERIE and IVANUMERO
      // match it, selecting by registration date before the limit; with a supplier it also
      // requires CONTIP 'P' and CONCOD equal to that supplier.
      StringBuilder query=new StringBuilder();
      query.append("SELECT ANYO,SERIE,NUMERO,");
      query.append("F.PROVEEDOR,F.FECHA,F.NUMERO ");
      query.append("FROM IVASOP,COMFACTURAS F ");
      query.append("WHERE ANYO=F.IVAANYO AND SERIE=F.IVASERIE ");
      query.append("AND NUMERO=F.IVANUMERO ");
      query.append("ORDER BY ");
      if (supplierCode==null)
        {
        query.append("FECHAREG,ANYO,SERIE,NUMERO INDEX FECHAREG<?");
        }
      else
        {
        query.append("CONTIP,CONCOD,FECHAREG,ANYO,SERIE,NUMERO ");
        query.append("INDEX CONTIP='P',CONCOD=?,FECHAREG<?");
        }
      selectInvoices=prepare (query.toString());
      }
    int nParam=1;
    if (supplierCode!=null) selectInvoices.setObject (nParam++,supplierCode);
    selectInvoices.setObject (nParam++,getLimitDate());
    ResultSet rsInvoices=selectInvoices.executeQuery();
    int count=1;
    while (rsInvoices.next())
      {
      progress("Depurando facturas",count++);
      // Columns with the F. prefix are the invoice keys, kept apart from the VAT record's own
      // NUMERO.
      deleteInvoice ((Integer)rsInvoices.getObject("F.PROVEEDOR"),
        (XDate)rsInvoices.getObject("F.FECHA"),rsInvoices.getString("F.NUMERO"),
        (Integer)rsInvoices.getObject("ANYO"),rsInvoices.getString("SERIE"),
        (Integer)rsInvoices.getObject("NUMERO"));
      }
    }

  private void deleteInvoice (Integer supplierCode,XDate date,String number,Integer year,String series,Integer invoiceNumber) throws SQLException
    {
    if (deleteInvoices==null) deleteInvoices=prepare("DELETE FROM COMFACTURAS WHERE PROVEEDOR=? AND FECHA=? AND NUMERO=?");
    // The purchase invoice row goes first, then its VAT record is removed by year, series and
    // number.
    update(deleteInvoices,supplierCode,date,number);
    deleteInvoiceTaxLines (year,series,invoiceNumber);
    }

  private void deleteInvoiceTaxLines (Integer year,String series,Integer invoiceNumber) throws SQLException
    {
    if (invoiceTaxCleaner==null)
      {
      invoiceTaxCleaner=new VatRecordRemover();
      invoiceTaxCleaner.attach(this);
      }
    invoiceTaxCleaner.remove(year,series,invoiceNumber);
    }

  private void purgePendingDeliveryNotes() throws SQLException
    {
    if (selectPendingDeliveryNotes==null)
      {
      // Selects every delivery note dated before the limit, invoiced or not, optionally for one
      // supplier; CAMBIO is passed on with each line's amount.
      StringBuilder query=new StringBuilder();
      query.append("SELECT PROVEEDOR,FECHA,NUMERO,CAMBIO ");
      query.append("FROM COMALBARANES ");
      if (supplierCode==null)
        {
        query.append("ORDER BY FECHA,PROVEEDOR,NUMERO ");
        query.append("INDEX FECHA<?");
        }
      else
        {
        query.append("ORDER BY PROVEEDOR,FECHA,NUMERO ");
        query.append("INDEX PROVEEDOR=?,FECHA<?");
        }
      selectPendingDeliveryNotes=prepare (query.toString());
      }
    // Lines of one note, bound by supplier, date and number for each note in turn.
    if (selectPendingLines==null) selectPendingLines=prepare("SELECT UNIDADES,PRECIO,DESCUENTO FROM COMALBLIN ORDER BY PROVEEDOR,FECHA,NUMERO,LINEA INDEX PROVEEDOR=?,FECHA=?,NUMERO=?");
    int nParam=1;
    if (supplierCode!=null) selectPendingDeliveryNotes.setObject (nParam++,supplierCode);
    selectPendingDeliveryNotes.setObject (nParam++,getLimitDate());
    ResultSet rsPendingDeliveryNotes=selectPendingDeliveryNotes.executeQuery();
    int count=1;
    while (rsPendingDeliveryNotes.next())
      {
      progress("Depurando albaranes pendientes",count++);
      Integer supplierCode=(Integer)rsPendingDeliveryNotes.getObject("PROVEEDOR");
      XDate date=(XDate)rsPendingDeliveryNotes.getObject("FECHA");
      String number=rsPendingDeliveryNotes.getString("NUMERO");
      BigDecimal currencyExchangeRate=rsPendingDeliveryNotes.getBigDecimal("CAMBIO");
      nParam=1;
      selectPendingLines.setObject (nParam++,supplierCode);
      selectPendingLines.setObject (nParam++,date);
      selectPendingLines.setObject (nParam++,number);
      ResultSet rsPendingLines=selectPendingLines.executeQuery();
      // Every line is posted while it still exists, and only then are the note, its lines and its
      // documents deleted.
      while (rsPendingLines.next())
        {
        postPendingLine (supplierCode,currencyExchangeRate,rsPendingLines.getBigDecimal("UNIDADES"),rsPendingLines.getBigDecimal("PRECIO"),rsPendingLines.getBigDecimal("DESCUENTO"));
        }
      deleteDeliveryNote (supplierCode,date,number);
      }
    }

  /**
   * The line amount, computed from units, price and discount by AmountMath, is posted negated to
   * PDTFACT with "P", the supplier code and the note's exchange rate.
   */
  private void postPendingLine (Integer supplierCode,BigDecimal currencyExchangeRate,BigDecimal units,BigDecimal price,BigDecimal discount) throws SQLException
    {
    if (journalWriter==null)
      {
      journalWriter=new AccountBalanceUpdater();
      journalWriter.attach(this);
      }
    BigDecimal amount=AmountMath.applyDiscount (units,price,discount);
    journalWriter.updateBalance ("P",supplierCode,"PDTFACT",currencyExchangeRate,amount.negate());
    }

  /**
   * delivered picks served (true) or pending (false) orders. The statement is prepared once and
   * reused by both calls because SERVIDO is a parameter; it is bound first, then the supplier if
   * any, then the year, and only orders from earlier years are selected.
   */
  private void purgeOrders (boolean delivered) throws SQLException
    {
    if (selectOrders==null)
      {
      StringBuilder query=new StringBuilder();
      query.append("SELECT ANYO,SERIE,NUMERO ");
      query.append("FROM COMPEDIDOS ");
      if (supplierCode==null)
        {
        query.append("WHERE SERVIDO=? ");
        query.append("ORDER BY ANYO,SERIE,NUMERO ");
        query.append("INDEX ANYO<?");
        }
      else
        {
        query.append("ORDER BY ");
        query.append("SERVIDO,PROVEEDOR,ANYO,SERIE,NUMERO ");
        query.append("INDEX SERVIDO=?,PROVEEDOR=?,ANYO<?");
        }
      selectOrders=prepare (query.toString());
      }
    // Lines are read from the highest line number down.
    if (selectOrderLines==null) selectOrderLines=prepare("SELECT LINEA,SERVIDO FROM COMPEDLIN ORDER BY ANYO DESC,SERIE DESC,NUMERO DESC,LINEA DESC INDEX ANYO=?,SERIE=?,NUMERO=?");
    int nParam=1;
    selectOrders.setObject (nParam++,delivered);
    if (supplierCode!=null) selectOrders.setObject (nParam++,supplierCode);
    selectOrders.setObject (nParam++,getYear());
    ResultSet rsOrders=selectOrders.executeQuery();
    String deliveryStatus=delivered? "servidos": "pendientes";
    int count=1;
    String title="Depurando pedidos "+deliveryStatus;
    while (rsOrders.next())
      {
      progress(title,count++);
      Integer year=(Integer)rsOrders.getObject("ANYO");
      String series=rsOrders.getString("SERIE");
      Integer number=(Integer)rsOrders.getObject("NUMERO");
      nParam=1;
      selectOrderLines.setObject (nParam++,year);
      selectOrderLines.setObject (nParam++,series);
      selectOrderLines.setObject (nParam++,number);
      ResultSet rsLines=selectOrderLines.executeQuery();
      while (rsLines.next())
        {
        // Each line's own SERVIDO flag, not the order's, decides whether it is deleted directly or
        // through the line editor.
        deleteOrderLine (year,series,number,(Integer)rsLines.getObject("LINEA"),rsLines.getBoolean("SERVIDO"));
        }
      // The order and its documents are deleted only after all its lines.
      deleteOrder (year,series,number);
      }
    }

  /**
   * A delivered line is deleted and must exist; if zero rows are deleted an SQLException is
   * thrown. A pending line is handed to the queue for COMPEDLIN and flushed at once, one line at a
   * time.
   * Its order's totals then follow the lines left, so that its pending leaves the supplier's PDTSERV.
   */
  private void deleteOrderLine (Integer year,String series,Integer number,Integer line,boolean delivered) throws SQLException
    {
    if (delivered)
      {
      if (deleteOrderLines==null) deleteOrderLines=prepare("DELETE FROM COMPEDLIN WHERE ANYO=? AND SERIE=? AND NUMERO=? AND LINEA=?");
      if (update(deleteOrderLines,year,series,number,line)==0) throw new SQLException();
      }
    else
      {
      if (orderLineLogger==null)
        {
        orderLineLogger=new LineEditor();
        orderLineLogger.attach(this);
        }
      // COMPEDLIN is opened again for every pending line before find, delete and updateTotals run
      // in that order.
      orderLineLogger.open("COMPEDLIN");
      orderLineLogger.find(year,series,number,line);
      orderLineLogger.delete();
      orderLineLogger.updateTotals();
      }
    }

  private void deleteOrder (Integer year,String series,Integer number) throws SQLException
    {
    if (deleteOrders==null)
      {
      deleteOrders=prepareDelete("COMPEDIDOS");
      deleteOrderDocs=prepareDelete("DOCCOMPEDIDOS");
      }
    // Documents may be absent, so their count is ignored; the order header itself must delete a
    // row, or an SQLException stops the group before its commit.
    update(deleteOrderDocs,year,series,number);
    if (update(deleteOrders,year,series,number)==0) throw new SQLException();
    }

  private void purgeOffers() throws SQLException
    {
    if (selectOffers==null)
      {
      StringBuilder query=new StringBuilder();
      query.append("SELECT ANYO,NUMERO FROM COMOFERTAS ");
      // Without a supplier, offers are selected by year before the current one; with a supplier,
      // by offer date before the limit date.
      if (supplierCode==null) query.append("ORDER BY ANYO,NUMERO INDEX ANYO<?");
      else
        {
        query.append("ORDER BY PROVEEDOR,FECHA,ANYO,NUMERO ");
        query.append("INDEX PROVEEDOR=?,FECHA<?");
        }
      selectOffers=prepare (query.toString());
      }
    // Parameters are bound by fixed position, matching the two query shapes above.
    if (supplierCode==null)
      selectOffers.setObject (1,getYear());
    else
      {
      selectOffers.setObject (1,supplierCode);
      selectOffers.setObject (2,getLimitDate());
      }
    ResultSet rsOffers=selectOffers.executeQuery();
    int count=1;
    while (rsOffers.next())
      {
      progress("Depurando ofertas",count++);
      deleteOffer ((Integer)rsOffers.getObject("ANYO"),(Integer)rsOffers.getObject("NUMERO"));
      }
    }

  private void deleteOffer (Integer year,Integer number) throws SQLException
    {
    if (deleteOffers==null)
      {
      deleteOfferDocs=prepare("DELETE FROM DOCCOMOFERTAS WHERE ANYO=? AND NUMERO=?");
      deleteOfferLines=prepare("DELETE FROM COMOFERLIN WHERE ANYO=? AND NUMERO=?");
      deleteOffers=prepare("DELETE FROM COMOFERTAS WHERE ANYO=? AND NUMERO=?");
      }
    // Documents, then lines, then the offer header are deleted, with zero-row results ignored.
    update(deleteOfferDocs,year,number);
    update(deleteOfferLines,year,number);
    update(deleteOffers,year,number);
    }

  @Override
  public void close()
    {
    // Every prepared statement is closed and its field set to null, so a later execute prepares
    // fresh ones in the shape its supplier choice needs.
    super.close();

    closeQuietly(selectDeliveryNotes);
    selectDeliveryNotes=null;
    closeQuietly(deleteDeliveryNotes);
    deleteDeliveryNotes=null;
    closeQuietly(deleteDeliveryNoteLines);
    deleteDeliveryNoteLines=null;

    closeQuietly(selectInvoices);
    selectInvoices=null;
    closeQuietly(deleteInvoices);
    deleteInvoices=null;

    closeQuietly(selectPendingDeliveryNotes);
    selectPendingDeliveryNotes=null;
    closeQuietly(selectPendingLines);
    selectPendingLines=null;

    closeQuietly(selectOrders);
    selectOrders=null;
    closeQuietly(selectOrderLines);
    selectOrderLines=null;
    closeQuietly(deleteOrderLines);
    deleteOrderLines=null;
    closeQuietly(deleteOrders);
    deleteOrders=null;
    closeQuietly(selectOffers);
    selectOffers=null;
    closeQuietly(deleteOffers);
    deleteOffers=null;
    closeQuietly(deleteOfferLines);
    deleteOfferLines=null;

    closeQuietly(deleteDeliveryNoteDocs);
    deleteDeliveryNoteDocs=null;
    closeQuietly(deleteOrderDocs);
    deleteOrderDocs=null;
    closeQuietly(deleteOfferDocs);
    deleteOfferDocs=null;

    closeQuietly((AutoCloseable)invoiceTaxCleaner);
    closeQuietly((AutoCloseable)journalWriter);
    closeQuietly((AutoCloseable)orderLineLogger);
    }
  }
