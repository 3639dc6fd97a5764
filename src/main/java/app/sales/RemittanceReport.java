/*
 * Remittance list report. It builds the filtered query shared by the printed page section and the
 * row-by-row export, and it provides the type-label and total helpers that both of them use.
 */
package app.sales;

import bd4.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Connection;

import lib.io.OutputChannel;

/** Informe de listados de remesas. */
public class RemittanceReport extends ReportJob {

  AccountingParams config;

  public RemittanceReport(AppContext2 context, AccountingParams parameters) {
    super(context, "Listado de remesas");
    config = parameters;
    // Builds the parameter dialog for this report; the reference is not kept here.
    new RemittanceParamsDialog(this);
  }

  @Override
  public ReportSection2 createPrintable(Rectangle units,
      Connection transaction, DataRow searchCriteria) {
    return new RemittancePage(this, units, transaction, searchCriteria);
  }

  @Override
  public RowReader createStreamWriter(OutputChannel s,
      Connection transaction, DataRow searchCriteria) throws IOException {
    return new RemittanceRows(this, s, transaction, searchCriteria);
  }

  /** Consulta de las remesas que cumplen los criterios de búsqueda. */
  SQLQuery createQuery3(Connection transaction, DataRow sc) {
    // Filters are written in as literals. BANCO is parsed as a number, so ' 12 ' becomes 12 and a
    // non-numeric value throws NumberFormatException; TIPO goes through quoteLiteral.
    StringBuilder sql = new StringBuilder();
    sql.append("SELECT CODIGO,FECHA,BANCO,B.NOMBREF,");
    sql.append("TIPO,TOTALC,TOTPAG,TOTIMP ");
    sql.append("FROM REMESAS,CONTACTOS B ");
    sql.append("WHERE 'B'=B.TIPO AND BANCO=B.CODIGO ");
    Object filtro;
    if ((filtro = sc.getValue("BANCO")) != null)
      sql.append(" AND " + "BANCO=" +
        new BigDecimal(filtro.toString().trim()).toPlainString());
    if ((filtro = sc.getValue("TIPO")) != null)
      sql.append(" AND " + "TIPO=" + quoteLiteral(filtro));
    sql.append("ORDER BY FECHA,CODIGO");
    // Date bounds go into an INDEX clause after ORDER BY. With both dates it reads INDEX
    // FECHA>'start',FECHA<'end'; with only the end date it reads INDEX FECHA<'end'.
    if ((filtro = sc.getValue("FECHAINI")) != null)
      sql.append(" INDEX " + "FECHA>" + quoteLiteral(filtro));
    if ((filtro = sc.getValue("FECHAFIN")) != null)
      sql.append((sc.isNull("FECHAINI") ? " INDEX " : ",") +
        "FECHA<" + quoteLiteral(filtro));
    SQLQuery st = new SQLQuery(transaction, sql.toString());
    // The query has already run when it is returned; callers read it with hasNext, get and next.
    st.run();
    return st;
  }

  private static String quoteLiteral(Object value) {
    // Wraps the value in single quotes and doubles any embedded ones, so O'Neil becomes 'O''Neil'.
    return "'" + value.toString().replace("'", "''") + "'";
  }

  String describeType(SQLQuery st) {
    // Any code other than C, D or G shows as ?.
    switch (st.getString("TIPO")) {
      case "C":
        return "Al cobro";
      case "D":
        return "Al descuento";
      case "G":
        return "Gestión de cobro";
      default:
        return "?";
    }
  }

  BigDecimal sumTotals(SQLQuery st) {
    // The remittance total is the sum of three columns, for example 100 + 20 + 5 = 125.
    return st.getBigDecimal("TOTALC")
      .add(st.getBigDecimal("TOTPAG"))
      .add(st.getBigDecimal("TOTIMP"));
  }

}
