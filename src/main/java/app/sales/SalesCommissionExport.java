package app.sales;

import java.io.IOException;
import java.sql.Connection;

import lib.io.OutputChannel;

/**
 * Exportación de las comisiones de ventas de los representantes (INF_COMISIONES_VENTAS): sólo se
 * escribe en una hoja, con una fila por representante, factura y porcentaje (SalesCommissionReport).
 */
public class SalesCommissionExport extends ReportJob {

  public SalesCommissionExport(AppContext2 owner) {
    super(owner, "Comisiones de ventas");
    setDestination("Excel");
  }

  @Override
  public RowReader createStreamWriter(OutputChannel stream, Connection connection, DataRow params)
      throws IOException {
    return new SalesCommissionReport(this, stream, connection, params);
  }
}
