/*
 * Streams the invoice listing as rows of cells: the constructor writes a header row sized by the
 * breakdown and rectified flags, and each nextRow writes one data row per call until the query
 * ends. Invoice fields are captured from rows with FACTURA set and repeated on the following
 * delivery-note rows.
 */
package app.sales;

import bd4.jdbc.SQLQuery;

import java.io.IOException;
import java.sql.Connection;

import lib.io.OutputChannel;

class SalesInvoiceRows extends RowReader {

  private SQLQuery query;
  private boolean breakdown;
  private boolean rectified;
  /**
   * Values of the current invoice, kept between calls so delivery-note rows repeat them.
   */
  private Object invoiceNumber;
  private Object invoiceDate;
  private Object clientCode;
  private Object clientName;
  private Object paymentMethod;
  private Object taxBase;
  private Object taxes;
  private Object invoiceTotal;
  private Object vatRep;
  private Object rectifiedInvoice;
  final SalesInvoiceReport report;

  SalesInvoiceRows(SalesInvoiceReport stub, OutputChannel output, Connection con,
      DataRow params) throws IOException {
    super(output);
    this.report = stub;
    breakdown = params.getBoolean("DESGLOSAR");
    rectified = params.getBoolean("RECTIFM");
    query = SalesInvoiceReport.queryFor(stub, con, params);

    addCell("Factura");
    addCell("Fecha");
    addCell("Cliente");
    addCell("Nombre");
    addCell("Forma de pago");
    addCell("Base imponible");
    addCell("Impuestos");
    addCell("Total factura");

    // Header columns: 8 always, 6 more with breakdown, 2 more with rectified; nextRow writes cells
    // in the same order and count.
    if (breakdown) {
      addCell("Albarán");
      addCell("Fecha");
      addCell("Referencia");
      addCell("Portes");
      addCell("Embalajes");
      addCell("Total albarán");
    }

    if (rectified) {
      addCell("Facturas rectificadas");
      addCell("Motivo rectificación");
    }

    endRow();
  }

  @Override
  public boolean nextRow() throws IOException {
    if (!query.hasNext())
      return false;
    Object value = query.get("FACTURA");
    // A row without FACTURA is a delivery-note row: the invoice fields keep their previous values
    // and the row is not consumed here.
    if (value != null) {
      invoiceNumber = value;
      invoiceDate = query.get("FACFECHA");
      clientCode = query.get("CLIENTE");
      clientName = query.get("NOMBRE");
      taxBase = query.get("BASE");
      taxes = query.get("IMPUESTOS");
      invoiceTotal = query.get("TOTAL");
      vatRep = query.get("IVAREPR");
      rectifiedInvoice = query.get("RECTIFM");
      // An invoice flagged IVANUL shows Registro anulado instead of its payment method.
      paymentMethod = query.getBoolean("IVANUL")
          ? "Registro anulado"
          : query.get("FORMAPAGO");
      query.next();
    }

    addCell(invoiceNumber);
    addCell(invoiceDate);
    addCell(clientCode);
    addCell(clientName);
    addCell(paymentMethod);
    addCell(taxBase);
    addCell(taxes);
    addCell(invoiceTotal);
    // The next row's delivery note fields are written. That row is consumed only when ALBARAN is
    // set, so an invoice row is left for the next call. If the query has ended, these six columns
    // are written empty.
    if (breakdown && query.hasNext()) {
      value = query.get("ALBARAN");
      addCell(value);
      addCell(query.get("FECHA"));
      addCell(query.get("REFERENCIA"));
      addCell(query.get("PORTES"));
      addCell(query.get("EMBALAJES"));
      addCell(query.get("TOTALBARAN"));
      if (value != null) {
        query.next();
      }
    } else if (breakdown) {
      // Six empty cells keep the rectified columns aligned with the header.
      for (int i = 0; i < 6; i++) {
        addCell((Object) null);
      }
    }

    if (rectified) {
      addCell(vatRep);
      addCell(rectifiedInvoice);
    }
    endRow();
    return true;
  }
}
