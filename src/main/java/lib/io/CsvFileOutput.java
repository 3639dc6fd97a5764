package lib.io;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.Writer;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;

/** Fichero CSV escrito fila a fila; es la pareja de escritura de CsvFileInput y usa sus mismos
 * valores por defecto: separador ';', textos entre '"', coma decimal y fechas dd/MM/yyyy. */
public class CsvFileOutput implements OutputChannel
{
  private final Writer writer;
  private final String separator;
  private final char quote;
  private final char decimalSeparator;
  private final SimpleDateFormat dateFormat;
  private boolean firstColumn= true;

  public CsvFileOutput(String path) throws IOException
  {
    this(path, ";", '"', ',', "dd/MM/yyyy");
  }

  public CsvFileOutput(String path, String separator, char quote, char decimalSeparator,
    String datePattern) throws IOException
  {
    writer= new BufferedWriter(Files.newBufferedWriter(Paths.get(path), StandardCharsets.UTF_8));
    this.separator= separator;
    this.quote= quote;
    this.decimalSeparator= decimalSeparator;
    this.dateFormat= new SimpleDateFormat(datePattern);
  }

  @Override
  public void addCell(Object value) throws IOException
  {
    if (!firstColumn)
      writer.write(separator);
    firstColumn= false;
    if (value == null)
      return;
    if (value instanceof lib.util.XTime)
      writer.write(value.toString());
    else if (value instanceof Date)
      writer.write(dateFormat.format((Date) value));
    else if (value instanceof Number) {
      String text= value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value.toString();
      writer.write(text.replace('.', decimalSeparator));
    }
    else if (value instanceof Boolean)
      writer.write(value.toString());
    else {
      // Las comillas dentro de un texto se duplican: a"b se escribe "a""b".
      String q= String.valueOf(quote);
      writer.write(q + value.toString().replace(q, q + q) + q);
    }
  }

  @Override
  public void endRow() throws IOException
  {
    writer.write("\r\n");
    firstColumn= true;
  }

  @Override
  public void close() throws IOException
  {
    writer.close();
  }
}
