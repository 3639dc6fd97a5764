/*
 * Connects the manufacturing module and a parameter row to two report outputs: a printable
 * ProductionReport and a row-streaming ManufactureRowReader. Both receive this factory so they can
 * reach the module.
 */
package app.sales;

import java.awt.Rectangle;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.sql.Connection;

import lib.io.OutputChannel;

class ManufactureReportFactory extends JobRunner {

  /**
   * Read by ManufactureRowReader as owner.module to open the query and add extra series columns.
   */
  final ManufactureModule module;

  ManufactureReportFactory(ManufactureModule o, DataRow m) throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, SocketException {
    super(o, m);
    module = o;
  }

  @Override
  public ReportSection2 createPrintable(Rectangle r, Connection c, DataRow m) {
    return new ProductionReport(this, r, c, m);
  }

  @Override
  public RowReader createStreamWriter(OutputChannel in, Connection c, DataRow m) throws IOException {
    return new ManufactureRowReader(this, in, c, m);
  }

  /** Whether the module adds lot columns to series lines (addLotColumns); this program's module adds none. */
  boolean hasLotColumns() {
    return false;
  }
}
