/*
 * Writes two fixed rows through a RowReader subclass into an xlsx and a CSV output channel, then
 * reads each file back to check how text, decimals, dates, integers and nulls land. The subclass's
 * constructor writes the header row, and each nextRow call writes one DATA row until it returns
 * false.
 */
package app.sales;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.dhatim.fastexcel.reader.ReadableWorkbook;
import org.dhatim.fastexcel.reader.Row;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lib.io.CsvFileOutput;
import lib.io.OutputChannel;
import lib.io.XlsxFileOutput;
import lib.util.XDate;

/** The "Excel" and file destinations: a row writer writes a header in its constructor and one row
 * per nextRow into the output, which is read back. */
class RowExportTest
{
  @TempDir
  Path dir;

  /**
   * The first row has a text with quotes, a decimal of scale 2, a date and an integer; the second
   * has nulls in the name and date columns and a negative decimal.
   */
  static final Object[][] DATA= {
    { "A1", "Tornillo \"largo\"", new BigDecimal("1234.50"), new XDate(20240315), 12 },
    { "A2", null, new BigDecimal("-0.25"), null, 7 },
  };

  /** Writes the header, then one row per data line, as the report row writers do. */
  static class ArticleRows extends RowReader
  {
    /**
     * Index of the next DATA row; once it reaches DATA.length, nextRow writes nothing and returns
     * false, which ends the loop in export.
     */
    private int next;

    ArticleRows(OutputChannel out) throws IOException
    {
      super(out);
      addCell("Artículo");
      addCell("Nombre");
      addCell("Importe");
      addCell("Fecha");
      addCell("Cajas");
      endRow();
    }

    @Override
    public boolean nextRow() throws IOException
    {
      if (next == DATA.length)
        return false;
      for (Object value : DATA[next++])
        addCell(value);
      endRow();
      return true;
    }
  }

  private static void export(OutputChannel out) throws Exception
  {
    // The channel is closed after the last row is written, before either test opens the file.
    try (out) {
      RowReader rows= new ArticleRows(out);
      while (rows.nextRow())
        ;
    }
  }

  @Test
  void rowsIntoXlsxAreTypedCells() throws Exception
  {
    File file= dir.resolve("informe.xlsx").toFile();
    export(new XlsxFileOutput(file));
    try (ReadableWorkbook book= new ReadableWorkbook(file)) {
      List<Row> rows= book.getFirstSheet().read();
      assertEquals(3, rows.size());
      assertEquals("Artículo", rows.get(0).getCellText(0));
      assertEquals("Cajas", rows.get(0).getCellText(4));
      assertEquals("Tornillo \"largo\"", rows.get(1).getCellText(1));
      // compareTo ignores scale, so the 1234.50 written matches the 1234.5 read back.
      assertEquals(0, new BigDecimal("1234.5").compareTo(rows.get(1).getCellAsNumber(2).get()));
      assertEquals(java.time.LocalDate.of(2024, 3, 15), rows.get(1).getCellAsDate(3).get().toLocalDate());
      assertEquals(0, BigDecimal.valueOf(12).compareTo(rows.get(1).getCellAsNumber(4).get()));
      // A null value leaves its cell empty and the following cells in their columns.
      assertTrue(rows.get(2).getOptionalCell(1).map(c -> c.getRawValue() == null).orElse(true));
      assertEquals(0, new BigDecimal("-0.25").compareTo(rows.get(2).getCellAsNumber(2).get()));
      assertEquals(0, BigDecimal.valueOf(7).compareTo(rows.get(2).getCellAsNumber(4).get()));
    }
  }

  @Test
  void rowsIntoCsvUseTheSeparatorQuoteDecimalAndDateSettings() throws Exception
  {
    File file= dir.resolve("informe.csv").toFile();
    export(new CsvFileOutput(file.getPath(), ";", '"', ',', "dd/MM/yyyy"));
    List<String> lines= Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
    // Text cells are quoted with inner quotes doubled, numbers keep their two decimals with a
    // comma, the date takes dd/MM/yyyy and a null leaves its field empty.
    assertEquals(List.of(
      "\"Artículo\";\"Nombre\";\"Importe\";\"Fecha\";\"Cajas\"",
      "\"A1\";\"Tornillo \"\"largo\"\"\";1234,50;15/03/2024;12",
      "\"A2\";;-0,25;;7"), lines);
  }
}
