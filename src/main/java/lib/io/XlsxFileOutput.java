/*
 * Writes a report as a one-sheet XLSX workbook through fastexcel: addCell puts each value at the
 * current row and column and steps one column right, and endRow moves to column 0 of the next row.
 * close finishes the workbook, then closes the file stream.
 */
package lib.io;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.util.Date;

import org.dhatim.fastexcel.Workbook;
import org.dhatim.fastexcel.Worksheet;

/** Hoja de cálculo XLSX escrita fila a fila. */
public class XlsxFileOutput implements OutputChannel
{
  private final OutputStream stream;
  private final Workbook workbook;
  private final Worksheet sheet;
  private int row;
  private int column;

  public XlsxFileOutput(File file) throws IOException
  {
    stream= new BufferedOutputStream(new FileOutputStream(file));
    workbook= new Workbook(stream, "Security", "1.0");
    sheet= workbook.newWorksheet("Hoja1");
  }

  @Override
  public void addCell(Object value)
  {
    if (value instanceof Date) {
      // Las fechas del programa (java.sql.Date) no dan un Instant: se pasan como java.util.Date.
      sheet.value(row, column, new Date(((Date) value).getTime()));
      // An XTime shows as hours, minutes and seconds, any other date as day, month and year.
      sheet.style(row, column).format(value instanceof lib.util.XTime ? "hh:mm:ss" : "dd/mm/yyyy").set();
    }
    else if (value instanceof BigDecimal || value instanceof Double || value instanceof Float)
      sheet.value(row, column, (Number) value);
    else if (value instanceof Number)
      sheet.value(row, column, (Number) value);
    else if (value instanceof Boolean)
      sheet.value(row, column, (Boolean) value);
    else if (value != null)
      sheet.value(row, column, value.toString());
    // A null value still uses up its column, so that cell stays empty.
    column++;
  }

  @Override
  public void endRow()
  {
    row++;
    column= 0;
  }

  @Override
  public void close() throws IOException
  {
    try {
      workbook.finish();
    }
    finally {
      // The file is closed even when finishing the workbook fails.
      stream.close();
    }
  }
}
