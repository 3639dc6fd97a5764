/*
 * Writes the VAT book as rows of cells. The constructor writes one header row whose columns depend
 * on whether reportType is IVASOP and on the address option. Each nextRow call skips cursor rows
 * that carry only a series, then writes one record's fields followed by its RESTO tax lines. The
 * header order in the constructor and the cell order in nextRow must match.
 */
package app.sales;

import bd4.jdbc.SQLQuery;

import java.io.IOException;
import java.sql.Connection;

class VatReportRows extends RowReader {

  private SQLQuery     query;

  /**
   * The current series, kept across calls because it arrives on its own cursor row.
   */
  private String      serie;

  private boolean     includeAddress;

  final VatReport2 owner;


  VatReportRows(VatReport2 owner, lib.io.OutputChannel out, Connection con,
      DataRow params) throws IOException {

    super(out);

    this.owner = owner;

    includeAddress = params.getBoolean("DOMICILIO");

    query = owner.createQuery2(con, params);

    boolean p = owner.reportType.equals("IVASOP");
    // For IVASOP without requiv the second tax block is labelled "IVA no deducible"; otherwise it
    // is labelled "recargo".
    String t = p && !owner.company.getIvaParams().isRequiv() ?
        "IVA no deducible" : "recargo";

    addCell("Serie");
    addCell("Número");

    if (p) {
      addCell("Fecha registro");
      addCell("Fecha operación");
      addCell("Fecha factura");
      addCell("Tipo sujeto");
      addCell("Sujeto");
      addCell("Nombre sujeto");
    } else {
      addCell("Fecha");
      addCell("Fecha operación");
      addCell("Cliente");
      addCell("Nombre cliente");
    }

    addCell("NIF");    

    if (includeAddress) {
      addCell("Domicilio");
      addCell("Domicilio 2");
      addCell("C. postal");
      addCell("Población");
      addCell("Provincia");
      addCell("País");
    }

    if (p) {
      addCell("Documento");
    }

    addCell("Referencia");
    addCell("Base imponible IVA");
    addCell("% IVA");
    addCell("Importe IVA");
    addCell("Base imponible " + t);
    addCell("% " + t);
    addCell("Importe " + t);
    addCell("Total");

    endRow();

  }

  @Override
  public boolean nextRow() throws IOException {

    boolean buy = owner.reportType.equals("IVASOP");

    Integer number = null;

    // Salta las filas de cabecera de serie hasta llegar a un registro
    while (number == null) {
      // Returning false ends the output.
      if (!query.hasNext()) return false;

      String series = query.getString("SERIE");
      // A row carrying SERIE updates the current series and is consumed; a row without NUMERO is
      // consumed as well.
      if (series != null) {
        serie = series;
        query.next();
      }

      number = query.getInteger("NUMERO");
      if (number == null) query.next();
    }

    assert serie != null;

    // RESTO is the number of tax lines for this record, starting at the current row.
    int rows = query.getInt("RESTO");
    assert rows >= 1;

    addCell(serie);
    addCell(number);

    addCell(query.get("FECHAREG"));
    addCell(query.get("FECHAOPE"));

    if (buy) {
      addCell(query.get("FECHADOC"));
      addCell(query.get("CONTIP"));
    }

    addCell(query.get("CONCOD"));

    addCell(query.get("NOMBRE"));

    addCell(query.get("DNICIF"));

    if (includeAddress) {

      addCell(query.get("DOMICILIO"));
      addCell(query.get("DOMICILIO2"));

      addCell(query.get("CPOSTAL"));
      addCell(query.get("POBLACION"));
      addCell(query.get("PROVINCIA"));
      addCell(query.get("PAIS"));
    }

    if (buy) {
      addCell(query.get("DOCUMENTO"));
    }

    // Column where the amount cells begin, so later lines can be padded up to it.
    int level = getColumn();
    Object[] a = new Object[8];
    for (int k = 0; k < rows; ++k) {
      int i = 0;

      // La referencia se rellena después de pasar al registro siguiente
      a[i++] = null;

      a[i++] = query.get("IVABIM");
      a[i++] = query.get("IVAPOR");
      a[i++] = query.get("IVAIMP");
      a[i++] = query.get("RECBIM");
      a[i++] = query.get("RECPOR");
      a[i++] = query.get("RECIMP");

      if (query.getBoolean("IVANUL")) {
        a[i++] = "Registro anulado";
      } else a[i++] = query.get("TOTAL");

      assert i == a.length;

      query.next();
      // At the end of the cursor there is no next row, so the reference stays null.
      a[0] = query.hasNext() ? query.get("REFERENCIA") : null;

      // Lines whose eight cells are all null are not written.
      if (hasValues(a)) {

        // Las líneas siguientes se alinean bajo las columnas de importes
        while (k > 0 && getColumn() < level) addEmptyCell();

        for (Object t: a) addCell(t);

        endRow();
      }

    }

    return true;
  }

  private boolean hasValues(Object[] a) {
    // Returns true as soon as one cell is non-null.
    for (Object t: a) {
      if (t != null) return true;
    }
    return false;
  }

}
