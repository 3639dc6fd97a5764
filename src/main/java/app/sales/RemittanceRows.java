package app.sales;

import bd4.jdbc.SQLQuery;

import java.io.IOException;
import java.sql.Connection;

import lib.io.RowOutput;

/** Salida fila a fila del listado de remesas. */
class RemittanceRows extends RowReader {

  private SQLQuery query;

  final RemittanceReport report;

  RemittanceRows(RemittanceReport remittance, RowOutput writer,
      Connection transaction, DataRow searchCriteria) throws IOException {
    super(writer);
    report = remittance;
    query = remittance.createQuery3(transaction, searchCriteria);
    // The header row is written once, before the first nextRow.
    write("Número");
    write("Fecha");
    write("Banco");
    write("Nombre del banco");
    write("Tipo");
    write("Total remesa");
    endRow();
  }

  @Override
  public boolean nextRow() throws IOException {
    // The current row is read before advancing, so the query must start positioned on its first
    // row.
    if (!query.hasNext())
      return false;
    write(query.get("CODIGO"));
    write(query.get("FECHA"));
    write(query.get("BANCO"));
    write(query.get("B.NOMBREF"));
    write(report.describeType(query));
    write(report.sumTotals(query));
    endRow();
    query.next();
    return true;
  }
}
