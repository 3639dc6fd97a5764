/*
 * Streams a report as rows of cells. The constructor writes one header row, and each nextRow call
 * writes one data row from the current query record and then advances. The columns are fixed at
 * construction from the parameter row built by ManufactureReportDialog. The header and data code
 * test the flags in the same order, so each value falls under its heading.
 */
package app.sales;

import bd4.jdbc.SQLQuery;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;

import lib.io.OutputChannel;

class ManufactureRowReader extends RowReader {

  private SQLQuery query;
  /**
   * Read once from the parameters and used for both the header and every data row, keeping the
   * columns aligned.
   */
  private boolean hasValuation, withDetail, withSeries, withLocation, summaryOnly, withStudyUnits;
  final ManufactureReportFactory owner;

  ManufactureRowReader(ManufactureReportFactory o, OutputChannel in, Connection c, DataRow m) throws IOException {
    super(in);
    owner = o;
    query = o.module.openQuery(c, m);
    hasValuation = m.getValue("ENTVAL") != null;
    withDetail = m.getBoolean("DETENT") || m.getBoolean("DETSAL");
    withSeries = m.getBoolean("ARTSERIES");
    withLocation = m.getBoolean("UBICACION");
    summaryOnly = m.getBoolean("RESUMIDO");
    withStudyUnits = m.getBoolean("UNIESTUDIO");
    // Summary mode omits the eleven order columns.
    if (!summaryOnly) {
      addCell("A\u00f1o");
      addCell("Serie");
      addCell("N\u00ba fabricaci\u00f3n");
      addCell("Fecha");
      addCell("Hora");
      addCell("Situaci\u00f3n");
      addCell("Fecha fin");
      addCell("Hora fin");
      addCell("Operario");
      addCell("Nombre operario");
      addCell("Observaciones");
    }
    if (withDetail) {
      addCell("Acabado");
      addCell("Materia prima");
      addCell("Descripci\u00f3n");
      if (withSeries)
        addCell("N\u00ba serie");

      if (withLocation)
        addCell("Ubicaci\u00f3n");

      // Series detail lets the module append its own header cells, which addExtraValues fills in
      // nextRow.
      if (withSeries) {
        addCell("Fecha movimiento");
        o.module.addExtraColumns(this);
      }
      addCell("Unidades");
      // Valuation is tested first, so price and amount take precedence if both flags are set.
      if (hasValuation) {
        addCell("Precio");
        addCell("Importe");
      }
      else if (withStudyUnits) {
        addCell("En estudio");
        addCell("Merma");
      }
    }
    endRow();
  }

  @Override
  public boolean nextRow() throws IOException {
    // Returns false once the query is exhausted, without writing a row.
    if (!query.hasNext()) {
      return false;
    }
    if (!summaryOnly) {
      addCell(query.get("ANYO"));
      addCell(query.get("SERIE"));
      addCell(query.get("NUMERO"));
      addCell(query.get("FECHA"));
      addCell(query.get("HORA"));
      addCell(query.get("SITUACION"));
      addCell(query.get("FECHAFIN"));
      addCell(query.get("HORAFIN"));
      addCell(query.get("OPERARIO"));
      addCell(query.get("NOMBRE"));
      addCell(query.get("OBSERV"));
    }
    if (withDetail) {
      addCell(query.get("FABRICENT"));
      addCell(query.get("FABRICSAL"));
      addCell(query.get("DESCRIP"));
      if (withSeries)
        addCell(query.get("ARTSERIE"));

      if (withLocation)
        addCell(query.get("UBICACION"));

      if (withSeries) {
        addCell(query.get("FECHALIN"));
        owner.module.addExtraValues(this, query);
      }
      BigDecimal units = query.getBigDecimal("UNIDADES");
      addCell(units);
      if (hasValuation) {
        BigDecimal amount = query.getBigDecimal("IMPORTE");
        BigDecimal price = null;
        // Unit price derived from the amount
        if (amount != null && units != null && units.signum() != 0)
          price = amount.divide(units, 2, RoundingMode.HALF_UP);

        addCell(price);
        addCell(amount);
      }
      else if (withStudyUnits) {
        BigDecimal units2 = query.getBigDecimal("UNIESTUDIO");
        BigDecimal variance = null;
        // Example: 10 units with 8 in study gives a "Merma" of 2. It stays empty if either value
        // is missing.
        if (units != null && units2 != null)
          variance = units.subtract(units2);
        addCell(units2);
        addCell(variance);
      }
    }
    endRow();
    // The query advances only after the row is ended, so each call writes the record that was
    // current on entry.
    query.next();
    return true;
  }
}
