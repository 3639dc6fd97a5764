package app.sales;

import java.awt.Rectangle;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.sql.Connection;

import lib.io.OutputChannel;

/**
 * Connects the manufacturing module to a report job. Printed output uses ProductionReport, and row
 * export uses ManufactureRowReader.
 */
class ManufactureReportFactory extends JobRunner {

  final ManufactureModule owner;

  ManufactureReportFactory(ManufactureModule o, DataRow m) throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, SocketException {
    super(o, m);
    owner = o;
  }

  @Override
  public ReportSection2 createSection(Rectangle r, Connection c, DataRow m) {
    return new ProductionReport(this, r, c, m);
  }

  @Override
  public RowReader createReader(OutputChannel in, Connection c, DataRow m) throws IOException {
    return new ManufactureRowReader(this, in, c, m);
  }
}
