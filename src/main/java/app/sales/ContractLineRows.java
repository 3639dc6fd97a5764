/*
 * Streams contract records to a text output as flat rows, optionally joined with their lines. The
 * query returns contract records (CONTRATO set) and line records. With DETALLAR on, a contract's
 * row is left open so its first line fills the trailing line columns, and previousWasContract
 * tracks whether a row is still open across nextRow calls.
 */
package app.sales;

import bd4.jdbc.SQLQuery;
import lib.io.OutputChannel;

import java.io.IOException;
import java.sql.Connection;

class ContractLineRows extends RowReader
{
  private boolean detail;
  private boolean previousWasContract;
  private SQLQuery rows;

  final SalesReportModule owner;

  ContractLineRows(SalesReportModule owner, OutputChannel textOutput, Connection connection, DataRow filters)
    throws IOException
  {
    super(textOutput);
    this.owner = owner;
    this.detail = filters.getBoolean("DETALLAR");
    this.previousWasContract = false;
    this.rows = owner.openQuery(connection, filters);
    addCell("Cliente");
    addCell("Nombre");
    addCell("Contrato");
    addCell("Referencia");
    addCell("Fecha inicio");
    addCell("Fecha baja");
    addCell("Facturado hasta");
    addCell("Periodo");
    addCell("Total anual");
    addCell("Fecha firma");
    addCell("Proyecto");
    addCell("Serie albarán");
    addCell("Forma de pago");
    addCell("% Dto. comerial");
    addCell("% Dto. especial");
    addCell("% Dto. pronto pago");
    addCell("Cliente a facturar");
    addCell("Nombre del cliente a facturar");
    addCell("Representante");
    addCell("Nombre del representante");
    addCell("% Comisión");
    addCell("Observaciones");
    addCell("Descripción factura");
    if (this.detail) {
      addCell("Artículo");
      addCell("Descripción");
      addCell("Unidades");
      addCell("Precio");
      addCell("A/M");
      addCell("Descuento");
      addCell("Fecha inicio");
      addCell("Fecha baja");
      addCell("Facturado hasta");
      addCell("Observaciones");
      addCell("Obs. internas");
    }
    endRow();
  }

  @Override
  public boolean nextRow() throws IOException
  {
    int i;
    if (!this.rows.hasNext()) {
      // Closes a row left open when the final record was a contract with no lines after it.
      if ((this.previousWasContract) && (this.detail)) {
        endRow();
        this.previousWasContract = false;
      }
      return false;
    }

    if (this.rows.get("CONTRATO") != null) {
      // A contract directly after another contract closes the earlier row, leaving its line
      // columns empty.
      if ((this.previousWasContract) && (this.detail))
        endRow();
      // Copies the first 23 query columns by position, one for each of the 23 contract headers.
      int nColumns = 23;
      for (i = 1; i <= nColumns; i++)
        addCell(this.rows.get(i));
      if (!this.detail)
        endRow();
      this.previousWasContract = true;
    } else if (this.detail) {
      // Line rows leave the contract columns blank unless they follow their contract row
      if (!this.previousWasContract) {
        int nColumns = 23;
        for (i = 1; i <= nColumns; i++)
          addCell(null);
      }
      // Example: a contract followed by two lines gives one row with the contract and its first
      // line, then a row of 23 blanks plus the second line.
      this.previousWasContract = false;
      addCell(this.rows.getString("ARTICULO"));
      addCell(this.rows.getString("NOMBRE"));
      addCell(this.rows.getBigDecimal("UNIDADES"));
      addCell(this.rows.getBigDecimal("PRECIO"));
      addCell(periodicityLabel());
      addCell(this.rows.getBigDecimal("DESCUENTO"));
      addCell(this.rows.getDate("FECHAINI"));
      addCell(this.rows.getDate("FECHABAJ"));
      addCell(this.rows.getDate("FACHASTA"));
      addCell(this.rows.getString("OBSERV"));
      addCell(this.rows.getString("DESCRIP"));
      endRow();
    }
    // Without DETALLAR, line records write nothing and are only skipped here.
    this.rows.next();
    return true;
  }

  /**
   * Maps the ANUAL code A to Anual and m to Mensual. Any other value fails with an AssertionError,
   * and a null value fails in the switch itself.
   */
  private String periodicityLabel()
  {
    switch (this.rows.getString("ANUAL")) {
    case "A":
      return "Anual";
    case "m":
      return "Mensual";
    default:
      throw new AssertionError();
    }
  }
}
