/*
 * Writes the remittance list as rows of cells. The constructor runs the report query and writes a
 * header row. Each nextRow call writes one remittance and advances the query, returning false once
 * none remain.
 */
package app.sales;

import bd4.jdbc.SQLQuery;

import java.io.IOException;
import java.sql.Connection;

import lib.io.OutputChannel;

/** Salida fila a fila del listado de remesas. */
class RemittanceRows extends RowReader {

  private SQLQuery query;

  final RemittanceReport report;

  RemittanceRows(RemittanceReport remittance, OutputChannel writer,
      Connection transaction, DataRow searchCriteria) throws IOException {
    super(writer);
    report = remittance;
    query = remittance.createQuery3(transaction, searchCriteria);
    addCell("Número");
    addCell("Fecha");
    addCell("Banco");
    addCell("Nombre del banco");
    addCell("Tipo");
    addCell("Total remesa");
    endRow();
  }

  @Override
  public boolean nextRow() throws IOException {
    if (!query.hasNext())
      return false;
    addCell(query.get("CODIGO"));
    addCell(query.get("FECHA"));
    addCell(query.get("BANCO"));
    addCell(query.get("B.NOMBREF"));
    // Type label and total come from the same helpers the printed page uses, so both outputs
    // agree.
    addCell(report.describeType(query));
    addCell(report.sumTotals(query));
    endRow();
    query.next();
    return true;
  }
}
